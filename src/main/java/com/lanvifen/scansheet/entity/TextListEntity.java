/*
 * Serializable read-only entry holding a name, a descr and a text string, with getters only, so it
 * cannot be changed once filled.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;

/**
 * 听力原文条目
 */
public class TextListEntity implements Serializable {

    private String name;
    private String descr;
    private String text;

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getText() {
        return text;
    }
}
