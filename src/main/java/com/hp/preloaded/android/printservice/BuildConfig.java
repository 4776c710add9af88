package com.hp.preloaded.android.printservice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
