/*
 * Lesson-plan list page: the entries and the current page number.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 教案列表 (paper/geteditplanlist)
 */
public class PdfBookEntity {

    private List<ListBean> list;
    private PageBean page;

    public List<ListBean> getList() {
        return list;
    }

    public PageBean getPage() {
        return page;
    }

    /**
     * One lesson plan with id, title, size text and PDF URL.
     */
    public static class ListBean {

        private String id;
        private String title;
        private String size;
        private String pdfUrl;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSize() {
            return size;
        }

        public String getPdfUrl() {
            return pdfUrl;
        }
    }

    /**
     * Only the current page number is read.
     */
    public static class PageBean {

        private int currentPage;

        public int getCurrentPage() {
            return currentPage;
        }
    }
}
