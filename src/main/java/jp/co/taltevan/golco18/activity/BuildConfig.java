package jp.co.taltevan.golco18.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
