/*
 * Student practice-record list. The setters on each entry let the list be post-processed after
 * parsing, stamping a display type and rewriting time, archive and rate fields so entries can be
 * shown grouped by archive_id.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 练习记录列表, 按 archive_id 分组显示
 */
public class ListenerStudentEntity {

    public static class DataBean {

        private List<OutlistBean> outlist;

        public List<OutlistBean> getOutlist() {
            return outlist;
        }

        /**
         * One practice record, plus the row type used when the list is grouped.
         */
        public static class OutlistBean {

            private String id;
            private String title;
            /**
             * Stored as text, in seconds rather than milliseconds, so it must be scaled before any
             * millisecond-based date formatting.
             */
            private String end_time; // 秒级时间戳
            private String score;
            private int combo;
            /**
             * Grouping key: rows with the same value belong to one group.
             */
            private int archive_id;
            private String score_rate;
            private String practise_num;
            /**
             * Set after parsing, not by the server: 0 date header, 1 middle row, 2 last row of a
             * group.
             */
            private int type; // 列表条目类型: 0 日期头, 1 中间, 2 组内最后一条

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getEnd_time() {
                return end_time;
            }

            /**
             * Lets a header or copied row receive its time after the list is rebuilt.
             */
            public void setEnd_time(String end_time) {
                this.end_time = end_time;
            }

            public String getScore() {
                return score;
            }

            public int getCombo() {
                return combo;
            }

            public int getArchive_id() {
                return archive_id;
            }

            /**
             * Lets a built row carry the archive id of its group.
             */
            public void setArchive_id(int archive_id) {
                this.archive_id = archive_id;
            }

            public String getScore_rate() {
                return score_rate;
            }

            /**
             * Rate and practice count can be overwritten when rows are built for display.
             */
            public void setScore_rate(String score_rate) {
                this.score_rate = score_rate;
            }

            public String getPractise_num() {
                return practise_num;
            }

            public void setPractise_num(String practise_num) {
                this.practise_num = practise_num;
            }

            public int getType() {
                return type;
            }

            /**
             * Picks which row layout the entry uses; see the values listed on the field.
             */
            public void setType(int type) {
                this.type = type;
            }
        }
    }
}
