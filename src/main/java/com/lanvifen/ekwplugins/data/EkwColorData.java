/*
 * Holds one ARGB color with getters only; alpha starts at 255 and the other channels at 0.
 */
package com.lanvifen.ekwplugins.data;

/**
 * 颜色(ARGB, 0-255)
 */
public class EkwColorData {
    private int alpha = 255;
    private int red;
    private int green;
    private int blue;

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
