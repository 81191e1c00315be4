package com.tallebex.plugin.android.firebase;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.samplestudio.plugin.android.firebase";
    public static final String BUILD_TYPE = "release";
    public static final String GODOT_PLUGIN_NAME = "Firebase";
}
