package com.tallebex.plugin.android.appsflyer;

public final class R {

    private R() {}
}
