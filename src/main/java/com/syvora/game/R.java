package com.syvora.game;

public final class R {

    private R() {}

    public static final class bool {
        private bool() {}

        public static int facebook_advertiser_id_collection = 0x7f040005;
        public static int facebook_auto_log_app_events = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 0x7f0d0000;
        public static int icon_foreground = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f002f;
        public static int facebook_app_id = 0x7f0f005d;
        public static int facebook_client_token = 0x7f0f005e;
        public static int facebook_display_name = 0x7f0f005f;
        public static int gcm_defaultSenderId = 0x7f0f0062;
        public static int godot_project_name_string = 0x7f0f0063;
        public static int google_api_key = 0x7f0f0064;
        public static int google_app_id = 0x7f0f0065;
        public static int google_crash_reporting_api_key = 0x7f0f0066;
        public static int google_storage_bucket = 0x7f0f0067;
        public static int project_id = 0x7f0f007b;
    }

    public static final class style {
        private style() {}

        public static int GodotAppMainTheme = 0x7f1000ad;
        public static int GodotAppSplashTheme = 0x7f1000ae;
    }
}
