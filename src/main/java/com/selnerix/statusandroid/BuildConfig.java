package com.selnerix.statusandroid;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selnerix.statusandroid.play";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 36077;
  public static final String VERSION_NAME = "3.636";
  public static final Date BUILD_TIME = new Date(1741622627033L);
}
