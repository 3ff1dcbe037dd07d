/*
 * Read-only model of the teacher home page. It holds module ids, the title strings, the term
 * selection in TitleInfoBean, a per-class exam list with entry and marking counts, the current
 * test and paper identifiers and the locator counts in DotDataBean. Only TitleInfoBean has
 * setters, and it is Serializable while the outer class is not, so it is the one part a caller can
 * edit and pass on alone. DotDataBean has no accessors at all.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 老师首页数据 (paper/recordfirstpage)
 */
public class TeacherHomeEntity {

    private List<ModuleBean> module; // id 3 样卷考试, 4 听说训练
    private TitleBean title;
    private TitleInfoBean titleInfo;
    private List<ExamBean> examList;
    private String testName;
    private String testId;
    private String paperId;
    /**
     * This value and paperId are both Strings, so the comparison in the existing comment must
     * parse both as numbers first. As text, "9" sorts after "10" and an old paper would look new.
     */
    private String oldVersionMaxId; // paperId 不大于它的为旧版考试
    private String isCorrect;
    private DotDataBean dotData;
    /**
     * This is a primitive boolean, so it reads false when the source gives no value.
     */
    private boolean hasCreateExam;
    private String code;

    public List<ModuleBean> getModule() {
        return module;
    }

    public TitleBean getTitle() {
        return title;
    }

    public TitleInfoBean getTitleInfo() {
        return titleInfo;
    }

    public List<ExamBean> getExamList() {
        return examList;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestId() {
        return testId;
    }

    public String getPaperId() {
        return paperId;
    }

    public String getOldVersionMaxId() {
        return oldVersionMaxId;
    }

    public String getIsCorrect() {
        return isCorrect;
    }

    public DotDataBean getDotData() {
        return dotData;
    }

    public boolean isHasCreateExam() {
        return hasCreateExam;
    }

    public String getCode() {
        return code;
    }

    public static class ModuleBean {

        private int id;

        public int getId() {
            return id;
        }
    }

    public static class TitleBean {

        private String title; // "学年 期刊"
        private String subTitle;

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }

    /**
     * Mutable term selection made of year, version, grade and qikan ids plus a year name. Its
     * setters let a caller adjust a choice and hand the object on by itself.
     */
    public static class TitleInfoBean implements Serializable {

        private String yearId;
        private String versionId;
        private String gradeId;
        private String qikanId;
        private String yearName;

        public String getYearId() {
            return yearId;
        }

        public void setYearId(String yearId) {
            this.yearId = yearId;
        }

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public String getGradeId() {
            return gradeId;
        }

        public void setGradeId(String gradeId) {
            this.gradeId = gradeId;
        }

        public String getQikanId() {
            return qikanId;
        }

        public void setQikanId(String qikanId) {
            this.qikanId = qikanId;
        }

        public String getYearName() {
            return yearName;
        }

        public void setYearName(String yearName) {
            this.yearName = yearName;
        }
    }

    public static class ExamBean {

        private String name; // 班级名
        private String classId;
        /**
         * The value is a String counted in seconds, so it must be parsed and multiplied by 1000
         * before use with millisecond APIs; for example, 1000 becomes 1000000 ms.
         */
        private String createDate; // 秒级时间戳
        private int status; // 1录入 2批改 3停止录入
        /**
         * inputNum and inputTotal are independent ints that nothing here ties together. A caller
         * computing a ratio such as 12 / 40 must handle an inputTotal of 0.
         */
        private int inputNum;
        private int inputTotal;
        private int testStudentNum;
        private int correctNum;

        public String getName() {
            return name;
        }

        public String getClassId() {
            return classId;
        }

        public String getCreateDate() {
            return createDate;
        }

        public int getStatus() {
            return status;
        }

        public int getInputNum() {
            return inputNum;
        }

        public int getInputTotal() {
            return inputTotal;
        }

        public int getTestStudentNum() {
            return testStudentNum;
        }

        public int getCorrectNum() {
            return correctNum;
        }
    }

    /**
     * 答题卡定位点数量, 原样转交扫描页
     */
    public static class DotDataBean {

        /**
         * DotDataBean has no getters or setters, so these six counts, top, left and right for
         * sides A and B, can only be read or written through reflection, for example when the
         * whole object is serialized again.
         */
        private int countATop;
        private int countALeft;
        private int countARight;
        private int countBTop;
        private int countBLeft;
        private int countBRight;
    }
}
