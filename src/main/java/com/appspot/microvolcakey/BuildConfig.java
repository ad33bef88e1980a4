package com.appspot.microvolcakey;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
