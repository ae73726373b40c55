package com.zalterel.zombiejoe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
