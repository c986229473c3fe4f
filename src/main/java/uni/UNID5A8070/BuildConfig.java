package uni.UNID5A8070;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNID5A8070";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 526;
  public static final String VERSION_NAME = "5.2.6";
  // Fields from build type: release
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "46453930463839";
}
