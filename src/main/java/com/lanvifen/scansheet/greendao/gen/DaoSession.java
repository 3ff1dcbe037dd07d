/*
 * Builds one DAO per entity for a single session and registers each DAO under its entity class.
 * The constructor copies each DAO's config from the master's shared map, gives the copy its own
 * identity scope of the requested type, and then creates the DAO against that copy and this
 * session.
 */
package com.lanvifen.scansheet.greendao.gen;

import com.lanvifen.scansheet.greendao.entity.ClassEntity;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.greendao.entity.PicCommitTipsEntity;
import com.lanvifen.scansheet.greendao.entity.StudentEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downAudioConfig;
    private final DaoConfig classConfig;
    private final DaoConfig studentConfig;
    private final DaoConfig picCommitTipsConfig;

    private final DownAudioEntityDao downAudioDao;
    private final ClassEntityDao classDao;
    private final StudentEntityDao studentDao;
    private final PicCommitTipsEntityDao picCommitTipsDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache out of the shared config map, so sessions
        // from the same master don't share cached entities. If DaoMaster never registered the DAO
        // class, get returns null and clone throws here.
        downAudioConfig = daoConfigMap.get(DownAudioEntityDao.class).clone();
        downAudioConfig.initIdentityScope(type);

        classConfig = daoConfigMap.get(ClassEntityDao.class).clone();
        classConfig.initIdentityScope(type);

        studentConfig = daoConfigMap.get(StudentEntityDao.class).clone();
        studentConfig.initIdentityScope(type);

        picCommitTipsConfig = daoConfigMap.get(PicCommitTipsEntityDao.class).clone();
        picCommitTipsConfig.initIdentityScope(type);

        downAudioDao = new DownAudioEntityDao(downAudioConfig, this);
        classDao = new ClassEntityDao(classConfig, this);
        studentDao = new StudentEntityDao(studentConfig, this);
        picCommitTipsDao = new PicCommitTipsEntityDao(picCommitTipsConfig, this);

        // Registration lets the base session route generic calls, such as insert or load, to the
        // matching DAO by entity class.
        registerDao(DownAudioEntity.class, downAudioDao);
        registerDao(ClassEntity.class, classDao);
        registerDao(StudentEntity.class, studentDao);
        registerDao(PicCommitTipsEntity.class, picCommitTipsDao);
    }
    
    public DownAudioEntityDao getDownAudioDao() {
        return downAudioDao;
    }

    public StudentEntityDao getStudentDao() {
        return studentDao;
    }

    public PicCommitTipsEntityDao getPicCommitTipsDao() {
        return picCommitTipsDao;
    }

}
