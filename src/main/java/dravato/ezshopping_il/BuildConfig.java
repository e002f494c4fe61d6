package dravato.ezshopping_il;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dravato.ezshopping_il";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.8";
    public static final int VERSION_CODE = 19;
}
