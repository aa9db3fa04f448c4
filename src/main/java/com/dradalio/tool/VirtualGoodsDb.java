/*
 * Persists per-id records of a length, a picture blob and an isfinish number in the virtualgoods
 * table, using either the app-private JuZiGoods.db or a database file the caller supplies. Each
 * constructor opens the database and then creates the table if it is missing, so the other methods
 * can query it right away. Every method matches on the adID text. Inserts only append, so a caller
 * keeps one row per id by deleting first, and each reader uses the first matching row.
 */
package com.dradalio.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 虚拟商品信息获取的数据库操作类
 */
public final class VirtualGoodsDb {
    private Context context;
    private SQLiteDatabase database;

    /**
     * 构造方法
     * @param context 上下文
     */
    public VirtualGoodsDb(final Context context) {
        this.context = context;
        // JuZiGoods.db is a separate file from the JuZiAD.db used by AdDetailDb and ResponseAdDb;
        // it is created in the app's private database folder on first use.
        this.database = this.context.openOrCreateDatabase("JuZiGoods.db", Context.MODE_PRIVATE, null);
        createTable();
    }

    /**
     * 构造方法
     * @param context 上下文
     * @param file 数据库
     */
    public VirtualGoodsDb(final Context context, final File file) {
        this.context = context;
        this.database = SQLiteDatabase.openOrCreateDatabase(file, null);
        createTable();
    }

    /**
     * 创建表
     */
    private void createTable() {
        try {
            // The table has no key, so duplicate adIDs are allowed; if creation fails the error is
            // printed and the instance is still returned.
            database.execSQL("CREATE TABLE IF NOT EXISTS virtualgoods (adID VARCHAR,adLength INTEGER,responsePic BLOB,isfinish int);");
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
        // Always returns false, even when a database was closed.
        return false;
    }

    /**
     * 删除虚拟商品信息
     * @param id 商品id
     * @return boolean
     */
    public final boolean deleteAd(final String id) {
        boolean flag = true;
        try {
            final String sql = "delete from virtualgoods where adID=?";
            // A null id is bound as the text "null" through String.valueOf; every row whose adID
            // matches is removed, not just one.
            database.execSQL(sql, new Object[] { String.valueOf(id) });
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 插入虚拟商品信息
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
            // Passing a null id stores SQL NULL, which the text-bound lookups in this class never
            // match.
            values.put("adID", id);
            values.put("adLength", length);
            values.put("responsePic", bytes);
            values.put("isfinish", isfinish);
            // The row id from insert is discarded, so true only means no exception escaped.
            database.insert("virtualgoods", null, values);
        } catch (final Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取虚拟商品图片
     * @param id 商品id
     * @return byte[]
     */
    public final byte[] getPicture(final String id) {
        byte[] bytes = null;
        Cursor cursor = null;
        try {
            final String sql = "select responsePic from virtualgoods where adID=?";
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(id) });
            // Reads the first matching row only; no match leaves null, the same value a failed
            // query gives.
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
     * 获取虚拟商品是否完成
     * @param id 商品id
     * @return Integer
     */
    public final Integer getIsFinish(final String id) {
        // A missing id returns 0, which reads the same as a stored 0, while a failed query returns
        // null.
        Integer isfinish = 0;
        Cursor cursor = null;
        try {
            final String sql = "select isfinish from virtualgoods where adID=?";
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
     * 获取虚拟商品大小
     * @param id 商品id
     * @return Integer
     */
    public final Integer getLength(final String id) {
        // Returns 0 when no row matches and null when the query throws, so callers need to handle
        // both before unboxing.
        Integer length = 0;
        Cursor cursor = null;
        try {
            final String sql = "select adLength from virtualgoods where adID=?";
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
