/*
 * Filter options for lesson plans: school stages (xueduan) each listing their books, plus a year
 * reused from the sample-report filter type. Stage and book entries carry a selector flag the
 * screen sets to track the user's choice.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 教案筛选条件 (paper/geteditplanbaseinfo)
 */
public class PdfPlanTabEntity {

    /**
     * School stages, each with the books that belong to it.
     */
    private List<XueduanBean> xueduan;
    private PdfListTabEntity.YearBean year;

    public List<XueduanBean> getXueduan() {
        return xueduan;
    }

    public PdfListTabEntity.YearBean getYear() {
        return year;
    }

    /**
     * One stage; its id is an int, unlike most ids in these entities.
     */
    public static class XueduanBean {

        private int xueduan_id;
        private String xueduan_name;
        private List<BookBean> book;
        /**
         * UI selection flag, set locally and not read from the server.
         */
        private boolean selector;

        public int getXueduan_id() {
            return xueduan_id;
        }

        public String getXueduan_name() {
            return xueduan_name;
        }

        public List<BookBean> getBook() {
            return book;
        }

        public boolean isSelector() {
            return selector;
        }

        public void setSelector(boolean selector) {
            this.selector = selector;
        }

        /**
         * Book option inside a stage, with its own selection flag.
         */
        public static class BookBean {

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
    }
}
