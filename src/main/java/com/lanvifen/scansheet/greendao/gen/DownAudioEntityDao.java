/*
 * Maps DownAudioEntity objects to the DOWN_AUDIO_ENTITY SQLite table through greenDAO's
 * AbstractDao. Properties gives each of the twelve fields an ordinal and a column, and that one
 * order is shared by createTable, both bindValues overloads, both readEntity methods and the
 * entity's constructor. Writes go through bindValues using slot ordinal+1, and reads come back
 * from cursor position offset+ordinal. paperId acts as the primary key, so DownAudioManager looks
 * records up and replaces them by that value. Only the key and SAVE_TIME hold numbers; every other
 * field is nullable text.
 */
package com.lanvifen.scansheet.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DownAudioEntityDao extends AbstractDao<DownAudioEntity, Long> {

    public static final String TABLENAME = "DOWN_AUDIO_ENTITY";

    public static class Properties {
        /**
         * The primary key is paperId, stored in _id, so a caller that sets it chooses the row, and
         * insertOrReplace with the same paperId overwrites that row.
         */
        public static final Property paperId = new Property(0, Long.class, "paperId", true, "_id");
        public static final Property title = new Property(1, String.class, "title", false, "TITLE");
        public static final Property issue = new Property(2, String.class, "issue", false, "ISSUE");
        public static final Property version = new Property(3, String.class, "version", false, "VERSION");
        /**
         * long.class rather than Long.class marks a primitive field that is never null and gets a
         * NOT NULL column.
         */
        public static final Property saveTime = new Property(4, long.class, "saveTime", false, "SAVE_TIME");
        public static final Property normalUrl = new Property(5, String.class, "normalUrl", false, "NORMAL_URL");
        public static final Property fastUrl = new Property(6, String.class, "fastUrl", false, "FAST_URL");
        public static final Property slowUrl = new Property(7, String.class, "slowUrl", false, "SLOW_URL");
        public static final Property normalSize = new Property(8, String.class, "normalSize", false, "NORMAL_SIZE");
        public static final Property fastSize = new Property(9, String.class, "fastSize", false, "FAST_SIZE");
        public static final Property slowSize = new Property(10, String.class, "slowSize", false, "SLOW_SIZE");
        public static final Property textList = new Property(11, String.class, "textList", false, "TEXT_LIST");
    }

    public DownAudioEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so repeating it
        // on an existing table is harmless.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWN_AUDIO_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: paperId
                "\"TITLE\" TEXT," + // 1: title
                "\"ISSUE\" TEXT," + // 2: issue
                "\"VERSION\" TEXT," + // 3: version
                "\"SAVE_TIME\" INTEGER NOT NULL ," + // 4: saveTime
                "\"NORMAL_URL\" TEXT," + // 5: normalUrl
                "\"FAST_URL\" TEXT," + // 6: fastUrl
                "\"SLOW_URL\" TEXT," + // 7: slowUrl
                "\"NORMAL_SIZE\" TEXT," + // 8: normalSize
                "\"FAST_SIZE\" TEXT," + // 9: fastSize
                "\"SLOW_SIZE\" TEXT," + // 10: slowSize
                "\"TEXT_LIST\" TEXT);"); // 11: textList
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWN_AUDIO_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownAudioEntity entity) {
        // Null fields are skipped rather than bound, so clearing first makes each skipped slot SQL
        // NULL instead of leaving a value from an earlier entity on a reused statement.
        stmt.clearBindings();

        // Each slot is the property ordinal plus one, so paperId at ordinal 0 binds to slot 1 and
        // textList at ordinal 11 binds to slot 12. A null paperId leaves slot 1 NULL, and SQLite
        // then assigns the row id.
        Long paperId = entity.getPaperId();
        if (paperId != null) {
            stmt.bindLong(1, paperId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String issue = entity.getIssue();
        if (issue != null) {
            stmt.bindString(3, issue);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(4, version);
        }
        // Always bound because the field is primitive, so an entity from the no-argument
        // constructor stores 0 here.
        stmt.bindLong(5, entity.getSaveTime());

        String normalUrl = entity.getNormalUrl();
        if (normalUrl != null) {
            stmt.bindString(6, normalUrl);
        }

        String fastUrl = entity.getFastUrl();
        if (fastUrl != null) {
            stmt.bindString(7, fastUrl);
        }

        String slowUrl = entity.getSlowUrl();
        if (slowUrl != null) {
            stmt.bindString(8, slowUrl);
        }

        String normalSize = entity.getNormalSize();
        if (normalSize != null) {
            stmt.bindString(9, normalSize);
        }

        String fastSize = entity.getFastSize();
        if (fastSize != null) {
            stmt.bindString(10, fastSize);
        }

        String slowSize = entity.getSlowSize();
        if (slowSize != null) {
            stmt.bindString(11, slowSize);
        }

        String textList = entity.getTextList();
        if (textList != null) {
            stmt.bindString(12, textList);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownAudioEntity entity) {
        // Mirrors the DatabaseStatement overload slot for slot against the platform
        // SQLiteStatement, and the two must be kept identical when a column is added or moved.
        stmt.clearBindings();

        Long paperId = entity.getPaperId();
        if (paperId != null) {
            stmt.bindLong(1, paperId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String issue = entity.getIssue();
        if (issue != null) {
            stmt.bindString(3, issue);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(4, version);
        }
        stmt.bindLong(5, entity.getSaveTime());

        String normalUrl = entity.getNormalUrl();
        if (normalUrl != null) {
            stmt.bindString(6, normalUrl);
        }

        String fastUrl = entity.getFastUrl();
        if (fastUrl != null) {
            stmt.bindString(7, fastUrl);
        }

        String slowUrl = entity.getSlowUrl();
        if (slowUrl != null) {
            stmt.bindString(8, slowUrl);
        }

        String normalSize = entity.getNormalSize();
        if (normalSize != null) {
            stmt.bindString(9, normalSize);
        }

        String fastSize = entity.getFastSize();
        if (fastSize != null) {
            stmt.bindString(10, fastSize);
        }

        String slowSize = entity.getSlowSize();
        if (slowSize != null) {
            stmt.bindString(11, slowSize);
        }

        String textList = entity.getTextList();
        if (textList != null) {
            stmt.bindString(12, textList);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset locates this table's first column in a possibly wider cursor row, so with offset
        // 3 the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DownAudioEntity readEntity(Cursor cursor, int offset) {
        // Each cursor position is offset plus the property ordinal, passed in the exact parameter
        // order of the twelve-argument constructor. A NULL text column becomes null instead of
        // whatever getString would return.
        DownAudioEntity entity = new DownAudioEntity(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // paperId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // issue
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // version
                cursor.getLong(offset + 4), // saveTime
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // normalUrl
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fastUrl
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // slowUrl
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // normalSize
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // fastSize
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // slowSize
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // textList
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownAudioEntity entity, int offset) {
        // Refills an existing instance in place, using the same offsets as the constructor-based
        // readEntity, so the two must change together.
        entity.setPaperId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIssue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSaveTime(cursor.getLong(offset + 4));
        entity.setNormalUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFastUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSlowUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setNormalSize(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFastSize(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSlowSize(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTextList(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownAudioEntity entity, long rowId) {
        // Writes the SQLite-assigned row id back into paperId so the entity now carries the key of
        // its row.
        entity.setPaperId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownAudioEntity entity) {
        // Returns null both for a null entity and for an entity whose paperId is not set yet.
        if (entity != null) {
            return entity.getPaperId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownAudioEntity entity) {
        // Requires a non-null entity; a null paperId means the entity has not been given a row.
        return entity.getPaperId() != null;
    }

}
