package com.valrotia.iAlert;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
