package lk.letsta.whitelabel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ltmessenger.consorcio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "consorcio";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.3";
}
