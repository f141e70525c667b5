package es.valnolix.eleaopenentr.Utils;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "es.valnolix.eleaopenentr";
  public static final String TOKEN_KEY = "gcm_token";
  public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
