/*
 * Declares five public compile-time integer constants, with no methods and no mutable state.
 */
package com.google.android.datatransport.runtime.util.huW.xdoxnzcdnfzeegdhzetzcdi;

public final class mpasysppavvqalwabusuvyamqrysp {
    /**
     * As static final primitives with constant initializers, these values are inlined into any
     * code that references them.
     */
    public static final int DZLTECDSCO = 1227397056;
    public static final int FSXLPVNJBE = -1354356369;
    public static final int JZYWJYQYER = -179225172;
    public static final int KILFNFZDQX = -1286576415;
    public static final int XZYKUXAIGC = 679472867;
}
