/*
 * Filter options for sample reports: grades with their versions, categories (leibie) and the year.
 * Grade, version and category entries carry a selector flag that is not in the response and is set
 * by the screen to track the user's choice. The YearBean here is also reused by the lesson-plan
 * filters.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 样报筛选条件 (paper/getsamplepbaseinfo)
 */
public class PdfListTabEntity {

    private List<GradeBean> grade;
    private List<LeibieBean> leibie;
    private YearBean year;

    public List<GradeBean> getGrade() {
        return grade;
    }

    public List<LeibieBean> getLeibie() {
        return leibie;
    }

    public YearBean getYear() {
        return year;
    }

    /**
     * Grade option and the versions available under it.
     */
    public static class GradeBean {

        private String id;
        private String name;
        private List<VersionBean> version;
        /**
         * UI selection state, false after parsing until setSelector is called.
         */
        private boolean selector;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<VersionBean> getVersion() {
            return version;
        }

        public boolean isSelector() {
            return selector;
        }

        public void setSelector(boolean selector) {
            this.selector = selector;
        }

        /**
         * Cloneable so a version can be copied and its selection changed without touching the
         * entry held by its grade.
         */
        public static class VersionBean implements Cloneable {

            private String id;
            private String name;
            private boolean selector;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public boolean isSelector() {
                return selector;
            }

            public void setSelector(boolean selector) {
                this.selector = selector;
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return super.clone();
            }
        }
    }

    /**
     * Category option, with the same selection flag as grades.
     */
    public static class LeibieBean {

        private String id;
        private String name;
        private boolean selector;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelector() {
            return selector;
        }

        public void setSelector(boolean selector) {
            this.selector = selector;
        }
    }

    /**
     * Year filter; yearName is a separate display field beside name.
     */
    public static class YearBean {

        private String id;
        private String name;
        private String yearName;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getYearName() {
            return yearName;
        }
    }
}
