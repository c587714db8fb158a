package com.galvitia.boss;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galvitia.boss";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String BOSS_API_BASE_URL = "https://console.example";
  public static final String VERSION_NAME = "2.4.0";
  public static final int VERSION_CODE = 12;
}
