/*
 * Process-wide singleton over StudentEntityDao for bulk insert, delete by id or in full, and
 * single lookups by id or by uname. It uses the DAO taken once from the application's DaoSession.
 */
package com.lanvifen.scansheet.greendao.manager;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.greendao.entity.StudentEntity;
import com.lanvifen.scansheet.greendao.gen.StudentEntityDao;

import java.util.List;

/**
 * 学生数据库操作类
 */
public class StudentManager {

    private static StudentManager instance;
    private StudentEntityDao dao;

    private StudentManager() {
        dao = MyApplication.getInstance().getDaoSession().getStudentDao();
    }

    public static StudentManager getInstance() {
        if (instance == null) {
            synchronized (StudentManager.class) {
                if (instance == null) {
                    instance = new StudentManager();
                }
            }
        }
        return instance;
    }

    public void insertAll(List<StudentEntity> list) {
        // Writes the whole list in one transaction, and any student whose key already exists
        // replaces the stored row.
        dao.insertOrReplaceInTx(list);
    }

    public void deleteById(Long sid) {
        // Looks the row up first, so an unknown sid makes no delete call at all.
        StudentEntity entity = findById(sid);
        if (entity != null) {
            dao.delete(entity);
        }
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public StudentEntity findById(Long sid) {
        // Returns null when nothing matches, and since the lookup is by primary key at most one
        // row can match.
        return dao.queryBuilder().where(StudentEntityDao.Properties.id.eq(sid)).build().unique();
    }

    /**
     * 按答题卡上识别出的学生账号(uname)查找学生
     */
    public StudentEntity getStudentByUid(String uid) {
        // The uid argument is matched against the uname column, not the id column, and the call
        // returns null when no student has it.
        return dao.queryBuilder().where(StudentEntityDao.Properties.uname.eq(uid)).build().unique();
    }
}
