package com.android.wifidirect;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
