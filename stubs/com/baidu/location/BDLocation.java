// Stand-in for Baidu location (com.baidu.location), not served: a location fix, read back from its saved JSON.
package com.baidu.location;

public class BDLocation {
    private String province;
    private String city;
    private String cityCode;
    private double longitude;
    private double latitude;

    /** a fix the location client made */
    BDLocation(String province, String city, double longitude, double latitude) {
        this.province = province;
        this.city = city;
        this.longitude = longitude;
        this.latitude = latitude;
    }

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
