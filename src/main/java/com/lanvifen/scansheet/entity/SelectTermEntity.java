/*
 * Holds the list of term entries. Each entry carries an id, a year name, a qikan name, grade and
 * version ids and a lock flag. The list is read through getTermBean, and only the lock flag has a
 * setter.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 学年 / 期刊列表 (paper/getyearlist, paper/getqikanlist, ls/getyearlist)
 */
public class SelectTermEntity implements Serializable {

    private List<TermBean> termBean;

    public List<TermBean> getTermBean() {
        return termBean;
    }

    public static class TermBean implements Serializable {

        private String id;
        private String year_name;
        private String qikan_name;
        private String locked; // "1" 可选(已扫码解锁), "0" 未解锁
        private String gradeId;
        private String versionId;

        public String getId() {
            return id;
        }

        public String getYear_name() {
            return year_name;
        }

        public String getQikan_name() {
            return qikan_name;
        }

        public String getLocked() {
            return locked;
        }

        /**
         * This is the only setter in the class, so the lock flag is the one field a caller can
         * change after an entry is filled.
         */
        public void setLocked(String locked) {
            this.locked = locked;
        }

        public String getGradeId() {
            return gradeId;
        }

        public String getVersionId() {
            return versionId;
        }
    }
}
