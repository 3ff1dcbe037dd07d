// Stand-in for the SingSound SDK's evaluation endpoints (com.core.entity), proprietary.
package com.core.entity;

import java.util.ArrayList;

public class GingerEndpointsEntity {
    private ArrayList<String> wssList;

    public ArrayList<String> getWssList() {
        return wssList;
    }
}
