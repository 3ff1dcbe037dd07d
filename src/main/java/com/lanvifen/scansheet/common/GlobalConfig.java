package com.lanvifen.scansheet.common;

/**
 * 相当于在App层面的一些必要的配置内容。
 */

public class GlobalConfig {

    /** 注意：全局变量应该尽量注意内存泄漏和多线程使用问题。 */

    public static String globalValue = "";

}
