/*
 * Saves per-id records of a length, a picture blob and a finished flag in the detailAD table of an
 * SQLite database, opened either as the app-private JuZiAD.db or from a file the caller gives.
 * Each constructor opens the database and then creates the table if it is absent, so the insert,
 * delete and lookup methods can run at once. All of them match rows on the adID text. Rows are
 * only appended, so there is one row per id only if callers delete before inserting; lookups read
 * the first matching row.
 */
package com.dradalio.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 广告详情的数据库操作类
 */
public final class AdDetailDb {
    private Context context;
    private SQLiteDatabase database;

    public AdDetailDb(final Context context) {
        this.context = context;
        // Opened by name, the file sits in the app's private database folder. It is the same file
        // ResponseAdDb opens, and each class uses its own table.
        this.database = this.context.openOrCreateDatabase("JuZiAD.db", Context.MODE_PRIVATE, null);
        createTable();
    }

    public AdDetailDb(final Context context, final File file) {
        this.context = context;
        this.database = SQLiteDatabase.openOrCreateDatabase(file, null);
        createTable();
    }

    /**
     * 创建表
     */
    private void createTable() {
        try {
            // No column is a key, so several rows may share an adID; a failure here is only
            // printed.
            database.execSQL("CREATE TABLE IF NOT EXISTS detailAD (adID VARCHAR,adLength INTEGER,adPicture BLOB,isfinish int);");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭数据库
     */
    public final boolean close() {
        if (null != database) {
            database.close();
        }
        // Returns false whether or not a database was open.
        return false;
    }

    /**
     * 删除数据
     */
    public final boolean deleteAd(final String id) {
        boolean flag = true;
        try {
            final String sql = "delete from detailAD where adID=?";
            // String.valueOf turns a null id into the text "null", so a null id removes only rows
            // stored under that text.
            database.execSQL(sql, new Object[] { String.valueOf(id) });
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 插入操作
     */
    public final boolean insertAd(final String id, final Integer length, final byte[] bytes, final int isfinish) {
        boolean flag = true;
        try {
            final ContentValues values = new ContentValues();
            // A null id is stored as SQL NULL, which no adID=? query here matches, since each
            // query binds text.
            values.put("adID", id);
            values.put("adLength", length);
            values.put("adPicture", bytes);
            values.put("isfinish", isfinish);
            // The row id returned by insert is not checked; true means only that no exception
            // reached this method.
            database.insert("detailAD", null, values);
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取广告图片
     */
    public final byte[] getPicture(final String id) {
        byte[] bytes = null;
        Cursor cursor = null;
        try {
            final String sql = "select adPicture from detailAD where adID=?";
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                bytes = cursor.getBlob(cursor.getColumnIndex("adPicture"));
            }
            cursor.close();
            if (null == bytes) {
                bytes = null;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * 长度
     */
    public final Integer getLength(final String id) {
        // Result is 0 when no row matches and null only when the query throws, so callers must
        // handle both values.
        Integer length = 0;
        Cursor cursor = null;
        try {
            final String sql = "select adLength from detailAD where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                length = cursor.getInt(cursor.getColumnIndex("adLength"));
            }
            cursor.close();
            if (0 == length) {
                length = 0;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            length = null;
        }
        return length;
    }

    /**
     * 就否已经完成
     */
    public final Integer getIsFinish(final String id) {
        // An unknown id yields 0, the same as a record saved with isfinish 0; null marks a failed
        // query.
        Integer isfinish = 0;
        Cursor cursor = null;
        try {
            final String sql = "select isfinish from detailAD where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                isfinish = cursor.getInt(cursor.getColumnIndex("isfinish"));
            }
            cursor.close();
            if (0 == isfinish) {
                isfinish = 0;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            isfinish = null;
        }
        return isfinish;
    }

    // 创建的表 adID VARCHAR,
    // adLength INTEGER,
    // adPicture BLOB
}
