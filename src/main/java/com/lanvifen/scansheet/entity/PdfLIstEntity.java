/*
 * Sample-report list page: entries with issue name, thumbnail, title, size and PDF URL, plus the
 * current page number.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 样报列表 (paper/getSamplePaperList)
 */
public class PdfLIstEntity {

    private List<ListBean> list;
    private PageBean page;

    public List<ListBean> getList() {
        return list;
    }

    public PageBean getPage() {
        return page;
    }

    /**
     * One sample report; every value is kept as received text.
     */
    public static class ListBean {

        private String id;
        private String qishu_name;
        private String thumbnail;
        private String title;
        private String size;
        private String pdfUrl;

        public String getId() {
            return id;
        }

        public String getQishu_name() {
            return qishu_name;
        }

        public String getThumbnail() {
            return thumbnail;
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
     * Current page number of the result.
     */
    public static class PageBean {

        private int currentPage;

        public int getCurrentPage() {
            return currentPage;
        }
    }
}
