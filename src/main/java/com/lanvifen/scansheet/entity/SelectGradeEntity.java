/*
 * Grade choices passed in from the H5 page, wrapped in a gradeList array.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 年级选择数据 (H5 传入)
 */
public class SelectGradeEntity {

    private List<GradeListBean> gradeList;

    public List<GradeListBean> getGradeList() {
        return gradeList;
    }

    /**
     * One grade whose toString is its name, so the picker shows the name directly.
     */
    public static class GradeListBean {

        private int id;
        private String name;

        public int getId() {
            return id;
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
}
