package com.selritia.speedfleet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selritia.speedfleet.asgfleet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "asgfleet";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.1.0";
  public static final String CLIENTE = "ASGFlEET";
}
