// Stand-in for Tencent MTA's internal logger (com.tencent.stat.b.b), not served: keeps its tag and switch, logs nothing.
package com.tencent.stat.b;

public class b {
    private final String tag;
    private boolean enabled = true;

    public b(String tag) {
        this.tag = tag;
    }

    /** setLogEnabled(boolean) */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
