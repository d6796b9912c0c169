package com.dalrilio.pulse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrilio.pulse";
  public static final String BUILD_TYPE = "release";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "0.13.31";
  // The runs here point it at the API stand-in with the system property pulse.api.base.
  public static final String API_BASE_URL = System.getProperty("pulse.api.base", "https://203.0.113.10:3001");
  public static final boolean EXTERNAL_APP_UPDATES = true;
  public static final boolean OIDC_LOGIN = true;
}
