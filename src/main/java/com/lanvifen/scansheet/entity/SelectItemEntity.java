/*
 * Province, city or county entry for the region picker; one type serves all three levels.
 */
package com.lanvifen.scansheet.entity;

/**
 * 地区选择器（省/市/县）条目
 */
public class SelectItemEntity {

    /**
     * Public fields filled by whoever builds the picker lists; a county entry uses countyId, a
     * city entry uses cityId.
     */
    public String provinceId;
    public String cityId;
    public String countyId;
    public String name;

    public String getCityId() {
        return cityId;
    }

    public String getCountyId() {
        return countyId;
    }

    public String getName() {
        return name;
    }

    /**
     * 选择器条目显示的文字
     */
    @Override
    public String toString() {
        return name;
    }
}
