// Stand-in for the SingSound SDK's entry configuration (com.core.entity), proprietary.
package com.core.entity;

public class BasicUrlsEntity {
    private GingerEndpointsEntity gingerEndpoints;

    public GingerEndpointsEntity getGingerEndpoints() {
        return gingerEndpoints;
    }
}
