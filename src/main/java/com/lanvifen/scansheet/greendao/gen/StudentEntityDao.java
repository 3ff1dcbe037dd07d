/*
 * Maps StudentEntity objects to rows of the STUDENT_ENTITY table and back. Properties fixes the
 * column order: ordinals 0 to 3 are id, name, uname and classId. These ordinals are the cursor
 * offsets read in readEntity and, plus one, the statement positions bound in bindValues. After an
 * insert the base DAO calls updateKeyAfterInsert, so the entity picks up the row id that SQLite
 * assigned.
 */
package com.lanvifen.scansheet.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanvifen.scansheet.greendao.entity.StudentEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STUDENT_ENTITY".
 */
public class StudentEntityDao extends AbstractDao<StudentEntity, Long> {

    public static final String TABLENAME = "STUDENT_ENTITY";

    /**
     * Properties of entity StudentEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds an ordinal, a Java type, a field name, a primary-key flag and a
         * column name; the ordinal must match the column's position in createTable.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property uname = new Property(2, String.class, "uname", false, "UNAME");
        public final static Property classId = new Property(3, String.class, "classId", false, "CLASS_ID");
    }


    public StudentEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite treats a column declared INTEGER PRIMARY KEY as the row id, so inserting with no
        // id lets the database choose one.
        db.execSQL("CREATE TABLE " + constraint + "\"STUDENT_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"UNAME\" TEXT," + // 2: uname
                "\"CLASS_ID\" TEXT);"); // 3: classId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STUDENT_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, StudentEntity entity) {
        // The statement is reused, so it is cleared first. A null field is skipped below and stays
        // unbound, which SQLite stores as NULL rather than a value left over from the previous
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based, one above the Property ordinal; for example, name has
            // ordinal 1 and binds at 2.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String uname = entity.getUname();
        if (uname != null) {
            stmt.bindString(3, uname);
        }

        String classId = entity.getClassId();
        if (classId != null) {
            stmt.bindString(4, classId);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StudentEntity entity) {
        // Performs the same binding as the SQLiteStatement overload, through greenDAO's statement
        // wrapper.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String uname = entity.getUname();
        if (uname != null) {
            stmt.bindString(3, uname);
        }

        String classId = entity.getClassId();
        if (classId != null) {
            stmt.bindString(4, classId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is the first
        // of its four columns; a NULL id maps to null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    public StudentEntity readEntity(Cursor cursor, int offset) {
        StudentEntity entity = new StudentEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // classId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StudentEntity entity, int offset) {
        // Fills an existing object in place, using the same offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClassId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }
    
    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(StudentEntity entity, long rowId) {
        // Writes the new row id back so later update or delete calls on this object find its row;
        // for example, a student inserted with a null id that gets row 15 now has id 15.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(StudentEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StudentEntity entity) {
        // An entity without an id counts as not yet stored.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
