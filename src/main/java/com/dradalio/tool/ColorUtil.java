package com.dradalio.tool;

import android.graphics.drawable.GradientDrawable;

/**
 * 颜色与背景工具
 */
public final class ColorUtil {

    /**
     * 0xRRGGBB 转成不透明的颜色值
     */
    public static int toColor(final int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * 纯色背景：填充色、边框宽度、边框色、圆角（8个值）
     */
    public static GradientDrawable createDrawable(final int color, final float strokeWidth, final int strokeColor, final float[] radii) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(Math.round(strokeWidth), strokeColor);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /**
     * 渐变背景：由 color 调亮 lighter 到调暗 darker，horizontal 为 true 时由左到右，否则由上到下
     */
    public static GradientDrawable createGradientDrawable(final int color, final int lighter, final int darker, final float strokeWidth, final int strokeColor, final boolean horizontal, final float[] radii) {
        final GradientDrawable drawable = new GradientDrawable(horizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { shift(color, lighter), shift(color, -darker) });
        drawable.setStroke(Math.round(strokeWidth), strokeColor);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /**
     * 每个颜色分量加上 amount（限制在 0..255），透明度不变
     */
    private static int shift(final int color, final int amount) {
        final int r = Math.max(0, Math.min(255, ((color >> 16) & 0xFF) + amount));
        final int g = Math.max(0, Math.min(255, ((color >> 8) & 0xFF) + amount));
        final int b = Math.max(0, Math.min(255, (color & 0xFF) + amount));
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
