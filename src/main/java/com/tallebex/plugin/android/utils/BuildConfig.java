package com.tallebex.plugin.android.utils;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.samplestudio.plugin.android.utils";
    public static final String BUILD_TYPE = "release";
    public static final String GODOT_PLUGIN_NAME = "GodotAndroidUtils";
}
