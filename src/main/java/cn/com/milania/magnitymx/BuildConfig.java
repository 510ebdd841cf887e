package cn.com.milania.magnitymx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.com.milania.magnitymx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mag";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.0.7";
}
