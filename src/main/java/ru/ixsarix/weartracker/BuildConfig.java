package ru.ixsarix.weartracker;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.ixsarix.weartracker";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 1010211;

  public static final String VERSION_NAME = "1.2.11.W";
}
