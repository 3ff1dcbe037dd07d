/*
 * Maps ClassEntity objects to the CLASS_ENTITY SQLite table through greenDAO's AbstractDao.
 * Properties fixes each field's ordinal and column name, and createTable lays out the columns in
 * that same order. bindValues writes fields to 1-based statement slots and readEntity reads them
 * back from 0-based cursor offsets, so slot n matches offset n-1. The key is the nullable _id
 * column, and an entity inserted with a null id receives the row id SQLite assigns.
 */
package com.lanvifen.scansheet.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanvifen.scansheet.greendao.entity.ClassEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ClassEntityDao extends AbstractDao<ClassEntity, Long> {

    public static final String TABLENAME = "CLASS_ENTITY";

    public static class Properties {
        /**
         * Ordinal 0 and the true flag make this the primary key, stored in the _id column.
         */
        public static final Property id = new Property(0, Long.class, "id", true, "_id");
        public static final Property name = new Property(1, String.class, "name", false, "NAME");
        public static final Property classSize = new Property(2, Integer.TYPE, "classSize", false, "CLASS_SIZE");
    }

    public ClassEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS, so calling this on an
        // existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CLASS_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"CLASS_SIZE\" INTEGER NOT NULL );"); // 2: classSize
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLASS_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ClassEntity entity) {
        // Null fields are skipped rather than bound, so clearing first is what makes a skipped
        // slot bind as SQL NULL instead of keeping the previous entity's value on a reused
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, which lets SQLite pick the row id for this INTEGER
            // PRIMARY KEY column on insert.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // classSize is a primitive and is always bound, matching its NOT NULL column.
        stmt.bindLong(3, entity.getClassSize());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ClassEntity entity) {
        // Same binding as the DatabaseStatement overload, aimed at the platform SQLiteStatement;
        // both overloads must change together when a column changes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getClassSize());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's first column sits in the cursor row, so with offset 4 the
        // key comes from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ClassEntity readEntity(Cursor cursor, int offset) {
        ClassEntity entity = new ClassEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getInt(offset + 2) // classSize
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ClassEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // No null check here because CLASS_SIZE is declared NOT NULL.
        entity.setClassSize(cursor.getInt(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(ClassEntity entity, long rowId) {
        // Copies the new row id into the entity so later update or delete calls can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ClassEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ClassEntity entity) {
        // Expects a non-null entity, unlike getKey, which returns null for a null entity.
        return entity.getId() != null;
    }

}
