package com.renmeTro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
