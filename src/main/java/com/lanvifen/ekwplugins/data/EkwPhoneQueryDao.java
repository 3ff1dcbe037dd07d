/*
 * Looks up a location in the phone_location table by an exact match on both prefix and seven,
 * using the database given at construction.
 */
package com.lanvifen.ekwplugins.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 号码归属地查询, 表 phone_location(prefix 号段前三位, seven 号码前七位, location 归属地)
 */
public class EkwPhoneQueryDao {
    private SQLiteDatabase mDb;

    public EkwPhoneQueryDao(SQLiteDatabase db) {
        mDb = db;
    }

    public String queryNumberProvince(String prefix, String seven) {
        String location = "";
        // A missing database or key, or no matching row, returns the empty string; with several
        // matching rows the first is taken.
        if (mDb == null || prefix == null || seven == null) {
            return location;
        }
        Cursor cursor = mDb.rawQuery("SELECT location FROM phone_location WHERE prefix = ? AND seven = ?",
                new String[]{prefix, seven});
        try {
            if (cursor.moveToFirst()) {
                location = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return location;
    }
}
