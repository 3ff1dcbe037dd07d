/*
 * Process-wide singleton over PicCommitTipsEntityDao for finding tip records by exam code or id,
 * inserting them and updating existing ones. Every method uses the DAO taken from the
 * application's DaoSession on first use.
 */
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
        // Returns null when no row has this examCode; examCode is not a key, so if two rows share
        // it greenDAO's unique() throws instead of choosing one.
        return dao.queryBuilder().where(PicCommitTipsEntityDao.Properties.examCode.eq(examCode)).build().unique();
    }

    public void insert(PicCommitTipsEntity entity) {
        // An entity with a null id gets a new row and its row id, while an existing id replaces
        // that row.
        dao.insertOrReplace(entity);
    }

    public void update(PicCommitTipsEntity entity) {
        // entity must be non-null because getId is called on it directly, and the update runs only
        // when a row with that id already exists.
        PicCommitTipsEntity picCommitTipsEntity = findById(entity.getId());
        if (picCommitTipsEntity != null) {
            dao.update(entity);
        }
    }

    public PicCommitTipsEntity findById(Long id) {
        return dao.queryBuilder().where(PicCommitTipsEntityDao.Properties.id.eq(id)).build().unique();
    }
}
