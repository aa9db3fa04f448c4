package com.dradalio.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dradalio.stats.AdManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * assets 中的图片（adimage/*.png）
 */
public final class AssetImage {
    private final Bitmap bitmap;

    private AssetImage(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 从 assets 读取图片，AdManager.appContext 须已设置
     */
    public static AssetImage load(final String path) throws IOException {
        final InputStream in = AdManager.appContext.getAssets().open(path);
        try {
            return new AssetImage(BitmapFactory.decodeStream(in));
        } finally {
            in.close();
        }
    }

    /**
     * 获取图片
     */
    public final Bitmap getBitmap() {
        return bitmap;
    }
}
