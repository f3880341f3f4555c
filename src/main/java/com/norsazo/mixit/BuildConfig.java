package com.norsazo.mixit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.norsazo.mixit";
  public static final String FLAVOR = "mixit";
  public static final int VERSION_CODE = 202412101;
  public static final String VERSION_NAME = "4.20241210.1";
}
