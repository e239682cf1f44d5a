package is.calnovio.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
