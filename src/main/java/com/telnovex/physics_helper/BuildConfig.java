package com.telnovex.physics_helper;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
