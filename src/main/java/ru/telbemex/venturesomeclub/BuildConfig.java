package ru.telbemex.venturesomeclub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.telbemex.poker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "poker";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "2.1.7";
  public final static String root_location = "poker";
  public final static String PAYMENT_PROVIDER = "google.play";
  public final static String server_url = "http://game-server.example:19210";
}
