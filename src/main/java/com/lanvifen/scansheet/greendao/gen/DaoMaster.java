/*
 * Defines the version-3 schema for four entity DAOs and hands out sessions over it. Creating and
 * dropping tables call each DAO's static SQL in a fixed order. OpenHelper passes SCHEMA_VERSION to
 * the platform open helper, so a new database gets onCreate, and DevOpenHelper rebuilds every
 * table when the version changes. Constructing a DaoMaster registers the four DAO classes, and
 * each newSession call builds a DaoSession from the resulting config map.
 */
package com.lanvifen.scansheet.greendao.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the open helper and the master; raising it sends existing databases through
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DownAudioEntityDao.createTable(db, ifNotExists);
        ClassEntityDao.createTable(db, ifNotExists);
        StudentEntityDao.createTable(db, ifNotExists);
        PicCommitTipsEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DownAudioEntityDao.dropTable(db, ifExists);
        ClassEntityDao.dropTable(db, ifExists);
        StudentEntityDao.dropTable(db, ifExists);
        PicCommitTipsEntityDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate only runs on a database that has no tables
            // yet, so a plain CREATE TABLE is expected to succeed.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping with IF EXISTS keeps the upgrade from failing when a table is absent; all
            // stored rows are lost before onCreate recreates empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DownAudioEntityDao.class);
        registerDaoClass(ClassEntityDao.class);
        registerDaoClass(StudentEntityDao.class);
        registerDaoClass(PicCommitTipsEntityDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope gives each session its own cache of loaded entities by key, so repeated
        // loads of one row return the same object within that session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
