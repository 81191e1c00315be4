package com.tallebex.plugin.android.firebase;

public final class R {

    private R() {}
}
