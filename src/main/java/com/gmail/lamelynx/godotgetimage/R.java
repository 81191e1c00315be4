package com.gmail.lamelynx.godotgetimage;

public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static int ggi_file_provider_paths = 0x7f120003;
    }
}
