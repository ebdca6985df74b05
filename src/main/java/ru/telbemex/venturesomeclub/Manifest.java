/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ru.telbemex.venturesomeclub;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "ru.telbemex.venturesomeclub.permission.C2D_MESSAGE";
    }
}
