package com.valdelix.baselibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdelix.baselibrary";
  public static final String BUILD_TYPE = "release";
}
