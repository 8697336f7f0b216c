package com.quanero.ccnet_vovo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
