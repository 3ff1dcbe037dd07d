package com.lanvifen.scansheet.activity.exam;

/**
 * 科目详情
 */
public class SubjectDetailsActivity {
}
