package com.ralritix.mobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralritix.midinastia";
  public static final String APP_HOST = "portal.example";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "vip";
  public static final boolean CHAT = false;
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String HOME_URL = "https://" + APP_HOST + "/catalogo";
  public static final String APP_TITLE = "Mi Dinastía";
  public static final String APK_URL = "https://portal.example/assets/apps/app-android.apk";
}
