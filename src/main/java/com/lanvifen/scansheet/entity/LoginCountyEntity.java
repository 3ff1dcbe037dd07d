/*
 * District found for the located area: name with its county and city ids.
 */
package com.lanvifen.scansheet.entity;

/**
 * 定位所在地区的区县 (crm/getlocalborough)
 */
public class LoginCountyEntity {

    private String name;
    private String county_id;
    private String city_id;

    public String getName() {
        return name;
    }

    public String getCounty_id() {
        return county_id;
    }

    public String getCity_id() {
        return city_id;
    }
}
