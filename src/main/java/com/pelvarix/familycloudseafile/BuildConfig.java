package com.pelvarix.familycloudseafile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
