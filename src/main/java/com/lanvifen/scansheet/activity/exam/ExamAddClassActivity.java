/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.lanvifen.scansheet.activity.exam;

public class ExamAddClassActivity  {
}
