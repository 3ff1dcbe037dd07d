/*
 * Process-wide singleton that wraps DownAudioEntityDao with null-tolerant insert and delete,
 * lookup by paperId, a newest-first listing and a full wipe. All methods share the one DAO taken
 * from the application's DaoSession when the instance is first created.
 */
package com.lanvifen.scansheet.greendao.manager;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.greendao.gen.DownAudioEntityDao;

import java.util.List;

/**
 * 下载音频的数据库操作类
 */
public class DownAudioManager {

    private static DownAudioManager instance;
    private final DownAudioEntityDao dao;

    private DownAudioManager() {
        // The application's DaoSession must already exist when getInstance is first called,
        // because the DAO is fetched only once here.
        dao = MyApplication.getInstance().getDaoSession().getDownAudioDao();
    }

    public static DownAudioManager getInstance() {
        if (instance == null) {
            synchronized (DownAudioManager.class) {
                if (instance == null) {
                    instance = new DownAudioManager();
                }
            }
        }
        return instance;
    }

    public void insert(DownAudioEntity info) {
        if (info == null) {
            return;
        }
        // A null argument is ignored, and an entity whose paperId already exists replaces that row
        // instead of adding a second one.
        dao.insertOrReplace(info);
    }

    public void delete(DownAudioEntity info) {
        if (info == null) {
            return;
        }
        // Looks the paperId up first, so delete runs only when a matching row exists; otherwise
        // the call does nothing.
        if (findByPaperId(info.getPaperId()) != null) {
            dao.delete(info);
        }
    }

    public DownAudioEntity findByPaperId(Long paperId) {
        // Returns null when no row matches, and because paperId is the primary key at most one row
        // can match.
        return dao.queryBuilder().where(DownAudioEntityDao.Properties.paperId.eq(paperId)).build().unique();
    }

    public List<DownAudioEntity> findAll() {
        // Sorts by saveTime descending, so the largest value comes first.
        return dao.queryBuilder().orderDesc(DownAudioEntityDao.Properties.saveTime).list();
    }

    public void deleteAll() {
        dao.deleteAll();
    }
}
