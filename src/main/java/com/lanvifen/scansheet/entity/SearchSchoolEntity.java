/*
 * School search hit with its province, city and county names plus county and city ids. The same
 * shape is kept as search history, so saved entries read back with these fields.
 */
package com.lanvifen.scansheet.entity;

/**
 * 学校搜索结果 (crm/getschoolbysearch), 也作为搜索历史保存
 */
public class SearchSchoolEntity {

    private String school_id;
    private String school_name;
    private String province_name;
    private String city_name;
    private String county_name;
    private String county_id;
    private String city_id;

    public String getSchool_id() {
        return school_id;
    }

    public String getSchool_name() {
        return school_name;
    }

    public String getProvince_name() {
        return province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getCounty_name() {
        return county_name;
    }

    public String getCounty_id() {
        return county_id;
    }

    public String getCity_id() {
        return city_id;
    }
}
