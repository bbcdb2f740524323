package com.weldemex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldemex.libidos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "libidos";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "4.3.1";
}
