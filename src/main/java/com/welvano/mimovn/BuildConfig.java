package com.welvano.mimovn;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
