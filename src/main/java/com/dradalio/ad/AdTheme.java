/*
 * Holds the shared color constants and a few mutable layout values for the ad screens. Every color
 * except colorOrange goes through ColorUtil.toColor once, during class initialization, so that
 * conversion runs on first access to AdTheme. The role constants alias palette entries, so
 * changing a palette entry changes every role that copies it.
 */
package com.dradalio.ad;

import android.graphics.Color;

import com.dradalio.tool.ColorUtil;

/**
 * AdTheme — color palette and layout values for ad views.
 *
 * Color values are converted via ColorUtil.toColor() when the class is loaded.
 */
public final class AdTheme {

    // --- Color palette (converted via ColorUtil) ---
    public static final int colorRed = ColorUtil.toColor(0xFF0000);
    /**
     * Built directly with Color.argb at full alpha instead of going through ColorUtil.
     */
    public static final int colorOrange = Color.argb(255, 255, 127, 0);
    public static final int colorGrayDark = ColorUtil.toColor(0x4C4C4C);
    /**
     * Same input as colorGrayDark, so the two are always equal.
     */
    public static final int colorGrayMid = ColorUtil.toColor(0x4C4C4C);
    public static final int colorWhite = ColorUtil.toColor(0xFFFFFF);
    public static final int colorLightGray = ColorUtil.toColor(0xDDDDDD);
    public static final int colorGray = ColorUtil.toColor(0x777777);
    public static final int colorOrangeRed = ColorUtil.toColor(0xFF6600);
    public static final int colorCream = ColorUtil.toColor(0xFFF8D2);
    public static final int colorPale = ColorUtil.toColor(0xFFE742);
    public static final int colorSilver = ColorUtil.toColor(0xD48129);
    public static final int colorOffWhite = ColorUtil.toColor(0xF1F1F1);
    /**
     * colorAccent repeats colorOrangeRed's input, and colorBackground repeats colorOffWhite's.
     */
    public static final int colorAccent = ColorUtil.toColor(0xFF6600);
    public static final int colorBackground = ColorUtil.toColor(0xF1F1F1);

    // --- Roles the virtual-goods screens read ---
    public static final int backgroundColor = colorBackground;
    public static final int textColor = colorWhite;
    public static final int buttonStrokeColor = colorSilver;
    public static final int buttonTextColor = colorWhite;

    // --- Banner window x/y offsets at position 100 ---
    public static int bannerX = 0;
    public static int bannerY = 0;

    // --- Banner window gravity at position 100 ---
    public static int bannerGravity = 51;

    public static String placeholder = "0";
}
