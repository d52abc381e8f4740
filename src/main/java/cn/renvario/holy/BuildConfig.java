package cn.renvario.holy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
