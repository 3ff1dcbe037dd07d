/*
 * Declares an empty class with no fields, methods or superclass.
 */
package com.lanvifen.scansheet.activity;

public class CommonWebActivity{ }
