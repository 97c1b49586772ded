package com.zallalix.boatbeacon;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
