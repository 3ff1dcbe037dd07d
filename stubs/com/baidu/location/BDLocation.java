// Stand-in for Baidu location (com.baidu.location), not served: a location fix, read back from its saved JSON.
package com.baidu.location;

public class BDLocation {
    private String province;
    private String city;
    private String cityCode;
    private double longitude;
    private double latitude;

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
