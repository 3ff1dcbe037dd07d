/*
 * School list for a chosen area; each entry is Serializable so a picked school can travel in an
 * Intent.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 学校列表 (crm/getschoollist)
 */
public class SchoolListEntity {

    private List<SchoolListBean> schoolList;

    public List<SchoolListBean> getSchoolList() {
        return schoolList;
    }

    public static class SchoolListBean implements Serializable {

        /**
         * Id, display name and the index letter used to group schools alphabetically.
         */
        private String id;
        private String name;
        private String key; // 索引字母

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }
    }
}
