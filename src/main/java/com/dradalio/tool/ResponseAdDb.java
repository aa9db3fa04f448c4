/*
 * Keeps records, each a length, a picture blob and an isfinish number, in the responseAD table of
 * an SQLite database. The database is opened either as the app-private JuZiAD.db or from a
 * caller's file. Both constructors open the database before creating the table, so later methods
 * can rely on the table unless creation failed. All methods key on the adID text. insertAd only
 * appends, so replacing a record means deleting the id first; readers take the first matching row.
 */
package com.dradalio.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 插页信息获取的数据库操作类
 */
public final class ResponseAdDb {
    private Context context;
    private SQLiteDatabase database;

    /**
     * 构造方法
     * @param context 上下文
     */
    public ResponseAdDb(final Context context) {
        this.context = context;
        // JuZiAD.db is also the name AdDetailDb opens, so both tables live in one private file;
        // this class touches only responseAD.
        this.database = this.context.openOrCreateDatabase("JuZiAD.db", Context.MODE_PRIVATE, null);
        createTable();
    }

    /**
     * 构造方法
     * @param context 上下文
     * @param file 数据库
     */
    public ResponseAdDb(final Context context, final File file) {
        this.context = context;
        this.database = SQLiteDatabase.openOrCreateDatabase(file, null);
        createTable();
    }

    /**
     * 创建表
     */
    private void createTable() {
        try {
            // With no key column, repeated inserts for one adID leave several rows; a creation
            // error is printed, not rethrown.
            database.execSQL("CREATE TABLE IF NOT EXISTS responseAD (adID VARCHAR,adLength INTEGER,responsePic BLOB,isfinish int);");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭数据库
     * @return boolean
     */
    public final boolean close() {
        if (null != database) {
            database.close();
        }
        // The result is false in every case, so it says nothing about the close.
        return false;
    }

    /**
     * 删除插页信息
     * @param id 插页id
     * @return boolean
     */
    public final boolean deleteAd(final String id) {
        boolean flag = true;
        try {
            final String sql = "delete from responseAD where adID=?";
            // The id is bound as text through String.valueOf, so a null id becomes "null"; all
            // rows with a matching adID are deleted.
            database.execSQL(sql, new Object[] { String.valueOf(id) });
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 插入插页信息
     * @param id 图片id
     * @param length 内容长度
     * @param bytes 图片字节流
     * @param isfinish 是否完成
     * @return boolean
     */
    public final boolean insertAd(final String id, final Integer length, final byte[] bytes, final int isfinish) {
        boolean flag = true;
        try {
            final ContentValues values = new ContentValues();
            // A null id is stored as SQL NULL, which no text-bound adID=? query in this class
            // matches.
            values.put("adID", id);
            values.put("adLength", length);
            values.put("responsePic", bytes);
            values.put("isfinish", isfinish);
            // insert's row id is ignored, so a true result only means no exception surfaced here.
            database.insert("responseAD", null, values);
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取插页图片
     * @param id 插页id
     * @return byte[]
     */
    public final byte[] getPicture(final String id) {
        byte[] bytes = null;
        Cursor cursor = null;
        try {
            final String sql = "select responsePic from responseAD where adID=?";
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(id) });
            // Only the first matching row is read; with no match the result stays null, as it does
            // after a failure.
            if (null != cursor && cursor.moveToFirst()) {
                bytes = cursor.getBlob(cursor.getColumnIndex("responsePic"));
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
     * 获取插页是否完成
     * @param id 插页id
     * @return Integer
     */
    public final Integer getIsFinish(final String id) {
        // Returns 0 for a missing row, the stored number for a match and null when the query
        // throws, so a missing row and a record with isfinish 0 look alike.
        Integer isfinish = 0;
        Cursor cursor = null;
        try {
            final String sql = "select isfinish from responseAD where adID=?";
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

    /**
     * 获取插页大小
     * @param id 插页id
     * @return Integer
     */
    public final Integer getLength(final String id) {
        // Uses the same defaults as getIsFinish: 0 for no row and null on failure. getInt reads
        // the INTEGER column as a Java int.
        Integer length = 0;
        Cursor cursor = null;
        try {
            final String sql = "select adLength from responseAD where adID=?";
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

    // 创建的表 adID VARCHAR,
    // adLength INTEGER,
    // responsePic BLOB,
    // isfinish int
}
