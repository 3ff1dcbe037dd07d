/*
 * Teacher listening-and-speaking training list, parsed per page and then grouped by archive_id,
 * with date-header rows marked through the type field.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 老师听说训练列表 (ls/stuintellilist), 按 archive_id 分组显示
 */
public class ListenerTeacherEntity {

    public static class DataBean {

        private List<OutlistBean> outlist;

        public List<OutlistBean> getOutlist() {
            return outlist;
        }

        /**
         * One training entry: title, combo, newspaper, number of users, score rate and archive
         * grouping fields.
         */
        public static class OutlistBean {

            private String id;
            private String title;
            private int combo;
            private String newspaper_name;
            private String user_num;
            private String score_rate;
            private int archive_id;
            /**
             * Seconds since the epoch, as a long, unlike the student list which keeps its time as
             * text.
             */
            private long archive_time; // 秒级时间戳
            private int type; // 列表条目类型, 0 为日期头

            public String getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public int getCombo() {
                return combo;
            }

            public String getNewspaper_name() {
                return newspaper_name;
            }

            public String getUser_num() {
                return user_num;
            }

            public String getScore_rate() {
                return score_rate;
            }

            public int getArchive_id() {
                return archive_id;
            }

            public long getArchive_time() {
                return archive_time;
            }

            /**
             * Lets a generated header row carry the archive time it shows.
             */
            public void setArchive_time(long archive_time) {
                this.archive_time = archive_time;
            }

            public int getType() {
                return type;
            }

            /**
             * 0 marks a date header; other values are ordinary rows.
             */
            public void setType(int type) {
                this.type = type;
            }
        }
    }
}
