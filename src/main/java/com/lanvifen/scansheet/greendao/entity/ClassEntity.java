package com.lanvifen.scansheet.greendao.entity;

/**
 * 班级(表 CLASS_ENTITY)
 */
public class ClassEntity {

    private Long id;
    private String name;
    /**
     * Mutable class record: id, name and classSize are set through the all-fields constructor or
     * the setters. id is a boxed Long, so it can be null, unlike the primitive classSize.
     */
    private int classSize;

    public ClassEntity(Long id, String name, int classSize) {
        this.id = id;
        this.name = name;
        this.classSize = classSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClassSize() {
        return classSize;
    }

    public void setClassSize(int classSize) {
        this.classSize = classSize;
    }
}
