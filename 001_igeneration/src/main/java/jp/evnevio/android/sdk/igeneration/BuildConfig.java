package jp.evnevio.android.sdk.igeneration;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
