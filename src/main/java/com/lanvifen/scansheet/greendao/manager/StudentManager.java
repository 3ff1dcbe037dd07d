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
        dao.a(list);
    }

    public void deleteById(Long sid) {
        StudentEntity entity = findById(sid);
        if (entity != null) {
            dao.c(entity);
        }
    }

    public void deleteAll() {
        dao.e();
    }

    public StudentEntity findById(Long sid) {
        return dao.f().a(StudentEntityDao.Properties.id.a(sid)).a().c();
    }
}
