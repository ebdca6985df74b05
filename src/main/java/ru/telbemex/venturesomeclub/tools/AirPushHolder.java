/*
 * Exposes the Main instance held by an implementing object.
 */
package ru.telbemex.venturesomeclub.tools;

import com.nigrqvng.jasvvxfu233391.Main;

public interface AirPushHolder
{
	public Main getAirPush();
}
