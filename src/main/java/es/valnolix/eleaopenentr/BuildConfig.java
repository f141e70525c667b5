package es.valnolix.eleaopenentr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.valnolix.eleaconfig";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "configuracion";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.1";
  public static final int VERSION_APP = 3;
}
