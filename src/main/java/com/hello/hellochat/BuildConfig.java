package com.hello.hellochat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hs.gaycamchat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gaycamchat";
  public static final int VERSION_CODE = 118574;
  public static final String VERSION_NAME = "2.1.7";
    public static final String APP_KEY = "5";
}
