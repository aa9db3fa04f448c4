/*
 * Keeps download records in an SQLite file the caller names, in a table whose name comes from
 * AdManager.appId. Each row is keyed by adID text and holds a long length plus four text values,
 * one of them stored in the BLOB-declared responsePic. The constructor opens the file and creates
 * the table if it is absent. insertAd appends, deleteAd removes all rows for an id, and each
 * getter reads one column of the first matching row. Callers open, use and close an instance
 * within one operation, as DownLingTouchListener and DownloadInitTask do.
 */
package com.dradalio.tool;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 下载数据库操作类
 */
public final class DownloadDb {
    /**
     * Computed once when the class is first used, so AdManager.appId must already be set then; a
     * null appId makes class initialisation fail. Hyphens are dropped and a y is prefixed, e.g.
     * appId ab-12 gives table yab12. The name is concatenated into each SQL string because a table
     * name cannot be bound as a parameter.
     */
    private static final String tableName = "y" + com.dradalio.stats.AdManager.appId.replaceAll("-", "");
    private SQLiteDatabase database;

    public DownloadDb(final File file) {
        this.database = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            // A failure to create the table is only printed; later calls then fall back to their
            // failure results.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (adID VARCHAR,adLength long,responsePic BLOB,fileLength String,appid String,isfinish String);");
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
        // Returns false in every case.
        return false;
    }

    /**
     * 删除数据
     */
    public final boolean deleteAd(final String id) {
        boolean flag = true;
        try {
            final String sql = "delete from " + tableName + " where adID=?";
            // String.valueOf maps a null id to the text "null". Every row with the id is removed,
            // which keeps insertAd's appends to one row per id.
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
    public final boolean insertAd(final String id, final long length, final String fileName, final String isfinish, final String fileLength, final String appid) {
        // The parameter order differs from the column order: isfinish comes before fileLength, and
        // fileName is text stored in responsePic. Rows are appended, so delete the id first to keep
        // one record.
        boolean flag = true;
        try {
            final ContentValues values = new ContentValues();
            values.put("adID", id);
            values.put("adLength", length);
            values.put("responsePic", fileName);
            values.put("fileLength", fileLength);
            values.put("appid", appid);
            values.put("isfinish", isfinish);
            // The row id returned by insert is not checked, so true means only that no exception
            // reached this method.
            database.insert(tableName, null, values);
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取广告图片
     */
    public final String getResponsePic(final String id) {
        String pic = null;
        Cursor cursor = null;
        try {
            final String sql = "select responsePic from " + tableName + " where adID=?";
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                // Holds the file name that insertAd put in this column; null when no row matches
                // or the query fails.
                pic = cursor.getString(cursor.getColumnIndex("responsePic"));
            }
            cursor.close();
            if (null == pic) {
                pic = null;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            pic = null;
        }
        return pic;
    }

    /**
     * 是否整个过程已经完成
     */
    public final String getIsFinish(final String id) {
        // null covers both a missing row and a failed query, so callers cannot tell them apart.
        String isfinish = null;
        Cursor cursor = null;
        try {
            final String sql = "select isfinish from " + tableName + " where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                isfinish = cursor.getString(cursor.getColumnIndex("isfinish"));
            }
            cursor.close();
            if (null == isfinish) {
                isfinish = null;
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

    /**
     * 文件长度
     */
    public final String getFileLength(final String id) {
        // Read back as text, so a caller that needs a number must parse it.
        String fileLength = null;
        Cursor cursor = null;
        try {
            final String sql = "select fileLength from " + tableName + " where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                fileLength = cursor.getString(cursor.getColumnIndex("fileLength"));
            }
            cursor.close();
            if (null == fileLength) {
                fileLength = null;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            fileLength = null;
        }
        return fileLength;
    }

    /**
     * 获取appid
     */
    public final String getAppId(final String id) {
        String appid = null;
        Cursor cursor = null;
        try {
            final String sql = "select appid from " + tableName + " where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                // Taken from the first matching row; null when there is none or the query throws.
                appid = cursor.getString(cursor.getColumnIndex("appid"));
            }
            cursor.close();
            if (null == appid) {
                appid = null;
            }
        } catch (final Exception e) {
            if (null != cursor) {
                cursor.close();
            }
            e.printStackTrace();
            appid = null;
        }
        return appid;
    }

    /**
     * 广告长度
     */
    public final long getAdLength(final String id) {
        // Unlike the String getters, this returns 0 for both a missing row and a failed query, so
        // a stored length of 0 looks like no record.
        long length = 0;
        Cursor cursor = null;
        try {
            final String sql = "select adLength from " + tableName + " where adID=?";
            cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
            if (null != cursor && cursor.moveToFirst()) {
                length = cursor.getLong(cursor.getColumnIndex("adLength"));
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
            length = 0;
        }
        return length;
    }
}
