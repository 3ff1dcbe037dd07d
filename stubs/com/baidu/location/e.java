// Stand-in for Baidu location's LocationClient (obfuscated com.baidu.location.e), not served: no location service, so no fix arrives.
package com.baidu.location;

public class e {

    /** start(): asks for a location fix. */
    public void a() {
    }
}
