package com.tallebex.plugin.android.facebook;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.samplestudio.plugin.android.facebook";
    public static final String BUILD_TYPE = "release";
    public static final String GODOT_PLUGIN_NAME = "Facebook";
}
