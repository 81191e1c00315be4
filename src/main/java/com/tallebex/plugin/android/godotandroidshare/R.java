package com.tallebex.plugin.android.godotandroidshare;

public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static int godot_provider_paths = 0x7f120004;
    }
}
