package com.gmail.lamelynx.godotgetimage;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.gmail.sampledev.godotgetimage";
    public static final String BUILD_TYPE = "release";
    public static final String GODOT_PLUGIN_NAME = "GodotGetImage";
}
