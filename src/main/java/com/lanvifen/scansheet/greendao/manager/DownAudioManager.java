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
        dao.b(info);
    }

    public void delete(DownAudioEntity info) {
        if (info == null) {
            return;
        }
        if (findByPaperId(info.getPaperId()) != null) {
            dao.c(info);
        }
    }

    public DownAudioEntity findByPaperId(Long paperId) {
        return dao.f().a(DownAudioEntityDao.Properties.paperId.a(paperId)).a().c();
    }

    public List<DownAudioEntity> findAll() {
        return dao.f().a(DownAudioEntityDao.Properties.saveTime).b();
    }

    public void deleteAll() {
        dao.e();
    }
}
