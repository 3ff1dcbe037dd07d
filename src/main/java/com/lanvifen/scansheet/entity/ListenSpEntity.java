/*
 * Student listening-and-speaking practice list: the entries, the current year filter and the
 * paging info as parsed from one response.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 学生听说训练列表 (ls/intellilist)
 */
public class ListenSpEntity {

    private List<OutlistBean> outlist;
    private YearBean year;
    private PageBean page;

    public List<OutlistBean> getOutlist() {
        return outlist;
    }

    public YearBean getYear() {
        return year;
    }

    public PageBean getPage() {
        return page;
    }

    /**
     * One practice entry; score and answer count stay strings as received.
     */
    public static class OutlistBean {

        private String id;
        private String title;
        private String subTitle;
        private String score;
        private String answerCount;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public String getScore() {
            return score;
        }

        public String getAnswerCount() {
            return answerCount;
        }
    }

    /**
     * Year filter with id and display name.
     */
    public static class YearBean {

        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Total page count, used to stop paging.
     */
    public static class PageBean {

        private int totalPage;

        public int getTotalPage() {
            return totalPage;
        }
    }
}
