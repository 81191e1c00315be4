package com.tallebex.plugin.android.facebook;

public final class R {

    private R() {}
}
