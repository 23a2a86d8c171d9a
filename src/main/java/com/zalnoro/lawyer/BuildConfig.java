package com.zalnoro.lawyer;

public final class BuildConfig {
  public static final String APP_ENVIRONMENT = "nonprod";
  public static final String APP_API_HOST = "api-nonprod.example";
  public static final String APP_PLATFORM = "android";
  public static final String ALIYUN_SDK_VERSION = "2.14.23";
  public static final String APPLICATION_ID = "com.zalnoro.lawyer.huaweiuat";
  public static final String FLAVOR = "huaweiuat";
  public static final String VERSION_NAME = "1.1.51-huaweiuat";
  public static final int VERSION_CODE = 86;
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean HUAWEI_UAT_IDENTITY_REQUIRED = true;
}
