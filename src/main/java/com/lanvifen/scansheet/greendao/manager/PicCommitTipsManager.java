package com.lanvifen.scansheet.greendao.manager;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.greendao.entity.PicCommitTipsEntity;
import com.lanvifen.scansheet.greendao.gen.PicCommitTipsEntityDao;

/**
 * 图片提交提示的数据库操作类
 */
public class PicCommitTipsManager {

    private static PicCommitTipsManager instance;
    private PicCommitTipsEntityDao dao;

    private PicCommitTipsManager() {
        dao = MyApplication.getInstance().getDaoSession().getPicCommitTipsDao();
    }

    public static PicCommitTipsManager getInstance() {
        if (instance == null) {
            synchronized (PicCommitTipsManager.class) {
                if (instance == null) {
                    instance = new PicCommitTipsManager();
                }
            }
        }
        return instance;
    }

    public PicCommitTipsEntity findByExamCode(String examCode) {
        return dao.f().a(PicCommitTipsEntityDao.Properties.examCode.a(examCode)).a().c();
    }

    public void insert(PicCommitTipsEntity entity) {
        dao.b(entity);
    }

    public void update(PicCommitTipsEntity entity) {
        PicCommitTipsEntity picCommitTipsEntity = findById(entity.getId());
        if (picCommitTipsEntity != null) {
            dao.e(entity);
        }
    }

    public PicCommitTipsEntity findById(Long id) {
        return dao.f().a(PicCommitTipsEntityDao.Properties.id.a(id)).a().c();
    }
}
