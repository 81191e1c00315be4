package com.tallebex.plugin.android.utils;

public final class R {

    private R() {}
}
