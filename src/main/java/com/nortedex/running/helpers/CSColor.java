/*
 * Adds a float-based RGBA helper and a named colour to the platform Color class.
 */
package com.nortedex.running.helpers;

import android.graphics.Color;

public class CSColor extends android.graphics.Color {

    /**
     * Return a color-int from alpha, red, green, blue components.
     * These component values should be [0.0, 1.0]
     */
    public static int rgba(float red, float green, float blue, float alpha) {
        // Each component is scaled to 0–255 and truncated, not rounded: alpha 0.5 gives (int)127.5
        // = 127.
        return Color.argb((int)(255.0f * alpha),(int)(255.0f * red), (int)(255.0f * green), (int)(255.0f * blue));
    }

    public static int parseColor (String colorString) {
        return Color.parseColor(colorString);
    }

    public static final int PURPLE = parseColor("#8A2BE2");
}
