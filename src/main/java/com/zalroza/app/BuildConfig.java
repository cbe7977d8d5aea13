package com.zalroza.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalroza.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260617;
  public static final String VERSION_NAME = "1.1.219";
  public static final String BASE_URL = "https://api.vpnapp.example";
}
