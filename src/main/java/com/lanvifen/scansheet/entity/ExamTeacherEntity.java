/*
 * Parsed exam list response for teachers; all data sits in the nested DataBean with its list
 * entries and paging.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 考试列表 (wr/testlist)
 */
public class ExamTeacherEntity {

    /**
     * Page payload: invite and empty-class flags as ints, the exam entries and the page count.
     */
    public static class DataBean {

        /**
         * Held as ints rather than booleans, so callers compare them against numeric values.
         */
        private int inviteCode;
        private int inviteEmail;
        private int isClassEmpty;
        private List<ListBean> list;
        private PageBean page;

        public int getInviteCode() {
            return inviteCode;
        }

        public int getInviteEmail() {
            return inviteEmail;
        }

        public int getIsClassEmpty() {
            return isClassEmpty;
        }

        public List<ListBean> getList() {
            return list;
        }

        public PageBean getPage() {
            return page;
        }

        /**
         * One exam: title, newspaper name, publish time, status and the test, paper and class ids.
         */
        public static class ListBean {

            private String title;
            private String newspaper_name;
            private String publish_time;
            /**
             * Numeric status as the server sends it.
             */
            private int status;
            /**
             * Ids stay strings, ready to be sent back unchanged as request parameters.
             */
            private String testId;
            private String paperId;
            private String classId;

            public String getTitle() {
                return title;
            }

            public String getNewspaper_name() {
                return newspaper_name;
            }

            public String getPublish_time() {
                return publish_time;
            }

            public int getStatus() {
                return status;
            }

            public String getTestId() {
                return testId;
            }

            public String getPaperId() {
                return paperId;
            }

            public String getClassId() {
                return classId;
            }
        }

        /**
         * Only the total page count is read, to decide whether more pages can load.
         */
        public static class PageBean {

            private int totalPage;

            public int getTotalPage() {
                return totalPage;
            }
        }
    }
}
