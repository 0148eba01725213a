package com.tencent.tmgp.qjctx;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
