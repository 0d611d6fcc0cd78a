package com.zenletec.yun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
