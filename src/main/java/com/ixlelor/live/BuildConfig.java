package com.ixlelor.live;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlelor.live";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.12.8";
  public static final boolean HAS_FIREBASE = false;
}
