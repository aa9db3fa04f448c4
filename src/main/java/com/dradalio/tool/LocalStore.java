package com.dradalio.tool;

import android.content.Context;

/**
 * 本地保存PV数据（JSON数组的字符串），没有时为 ""
 */
public final class LocalStore {
    private static final String PREFS = "JuZiPV";
    private static final String KEY = "pv";

    /**
     * 读取PV数据
     */
    public static String read(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /**
     * 保存PV数据
     */
    public static void save(final String data, final Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, data).commit();
    }
}
