package com.albeto.sdk.proto;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.torsatec.penblesdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_LOG = true;
  public static final boolean ENABLE_TRACE = true;
}
