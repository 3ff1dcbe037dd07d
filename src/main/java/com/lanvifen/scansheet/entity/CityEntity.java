/*
 * Chosen school (city) entry with id and name; Serializable so it can be put in an Intent.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;

/**
 * 学校（城市）选择结果, 通过 Intent 传递
 */
public class CityEntity implements Serializable {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
