package com.evlemex.festyvent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlemex.festyvent.portfairyfolk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "portfairyfolk";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "2.0.5";
}
