package pt.mitebex.febreidor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.mitebex.febreidor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.0.5";
  public static final Boolean DEV_MODE = false;
}
