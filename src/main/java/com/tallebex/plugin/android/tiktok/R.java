package com.tallebex.plugin.android.tiktok;

public final class R {

    private R() {}
}
