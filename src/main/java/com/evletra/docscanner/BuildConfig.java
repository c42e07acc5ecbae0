package com.evletra.docscanner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evletra.docscanner.noads.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "noads";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1-noads";
  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String ADMOB_BANNER = "";
  public static final String ADMOB_INTERSTITIAL = "";
  public static final String ADMOB_REWARDED = "";
  public static final String ADMOB_REWARDED_INTERSTITIAL = "";
  public static final boolean ADS_ENABLED = false;
  public static final String ADMOB_TEST_DEVICES = "";
}
