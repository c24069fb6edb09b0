package com.alipay.android.msp.client;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
