/*
 * Holds static fields and one synchronized accessor, a(). On its first call, a() creates a b named
 * "MtaSDK" and calls its a(false); every call, including the first, returns that same instance.
 */
package com.tencent.stat.b;

import java.util.Random;

public class c {

    private static String a;
    private static String b;
    private static String c;
    private static String d;
    private static Random e;
    private static b f;
    private static String g;
    private static d h;
    private static e i;
    private static String j = "__MTA_FIRST_ACTIVATE__";
    private static int k = -1;

    public static synchronized b a() {
        if (f == null) {
            f = new b("MtaSDK");
            f.a(false);
        }
        return f;
    }
}
