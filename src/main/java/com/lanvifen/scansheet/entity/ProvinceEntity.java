/*
 * Region tree from the area list: provinces contain cities and cities contain counties, each with
 * id and name.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 省市县区域数据 (crm/getarealist)
 */
public class ProvinceEntity {

    private String id;
    private String name;
    /**
     * Within this class, CityEntity resolves to the nested type below, not to the separate
     * CityEntity in this package.
     */
    private List<CityEntity> city;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CityEntity> getCity() {
        return city;
    }

    /**
     * City level, with its parent province id and its counties.
     */
    public static class CityEntity {

        private String id;
        private String province_id;
        private String name;
        private List<CountyEntity> county;

        public String getId() {
            return id;
        }

        public String getProvince_id() {
            return province_id;
        }

        public String getName() {
            return name;
        }

        public List<CountyEntity> getCounty() {
            return county;
        }

        /**
         * Leaf of the tree: id and name only.
         */
        public static class CountyEntity {

            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
