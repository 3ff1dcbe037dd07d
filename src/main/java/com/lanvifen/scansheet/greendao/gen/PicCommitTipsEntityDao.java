/*
 * Maps PicCommitTipsEntity objects to the PIC_COMMIT_TIPS_ENTITY SQLite table through greenDAO's
 * AbstractDao. There are three fields: a nullable Long key in _id, a nullable exam code and a
 * boolean flag. bindValues writes them to statement slots 1 to 3, and readEntity reads them back
 * from cursor offsets 0 to 2. SQLite has no boolean type, so the flag is written as 1 or 0 and
 * read back as a nonzero test.
 */
package com.lanvifen.scansheet.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanvifen.scansheet.greendao.entity.PicCommitTipsEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PicCommitTipsEntityDao extends AbstractDao<PicCommitTipsEntity, Long> {

    public static final String TABLENAME = "PIC_COMMIT_TIPS_ENTITY";

    public static class Properties {
        /**
         * Ordinal 0 with the true flag makes id the primary key in _id, and it is set from the row
         * id after an insert.
         */
        public static final Property id = new Property(0, Long.class, "id", true, "_id");
        public static final Property examCode = new Property(1, String.class, "examCode", false, "EXAM_CODE");
        /**
         * A primitive boolean is stored in an INTEGER NOT NULL column, since SQLite has no
         * separate boolean type.
         */
        public static final Property isChecked = new Property(2, boolean.class, "isChecked", false, "IS_CHECKED");
    }

    public PicCommitTipsEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists true this runs CREATE TABLE IF NOT EXISTS, so a repeated call on an
        // existing table does nothing.
        db.execSQL("CREATE TABLE " + constraint + "\"PIC_COMMIT_TIPS_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"EXAM_CODE\" TEXT," + // 1: examCode
                "\"IS_CHECKED\" INTEGER NOT NULL );"); // 2: isChecked
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PIC_COMMIT_TIPS_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PicCommitTipsEntity entity) {
        // Skipped null fields must bind as SQL NULL, so old bindings are cleared before any slot
        // is set.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String examCode = entity.getExamCode();
        if (examCode != null) {
            stmt.bindString(2, examCode);
        }
        // Encodes the flag as 1 for true and 0 for false, and it is always bound because the
        // column is NOT NULL.
        stmt.bindLong(3, entity.getIsChecked() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PicCommitTipsEntity entity) {
        // Same encoding as the DatabaseStatement overload, for the platform SQLiteStatement, so
        // the two overloads must stay in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String examCode = entity.getExamCode();
        if (examCode != null) {
            stmt.bindString(2, examCode);
        }
        stmt.bindLong(3, entity.getIsChecked() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this table's columns begin in the cursor row, and the key is the
        // first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PicCommitTipsEntity readEntity(Cursor cursor, int offset) {
        PicCommitTipsEntity entity = new PicCommitTipsEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // examCode
                cursor.getShort(offset + 2) != 0 // isChecked
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PicCommitTipsEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setExamCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Uses the same nonzero test as the constructor-based readEntity, so both readers agree on
        // the flag.
        entity.setIsChecked(cursor.getShort(offset + 2) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(PicCommitTipsEntity entity, long rowId) {
        // Puts the SQLite row id into the entity so PicCommitTipsManager.update can later find it
        // by id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PicCommitTipsEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PicCommitTipsEntity entity) {
        // Needs a non-null entity; getKey above is the null-tolerant variant.
        return entity.getId() != null;
    }

}
