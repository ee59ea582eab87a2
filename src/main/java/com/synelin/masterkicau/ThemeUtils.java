/*
 * Resolves theme attributes to style ids or colours, and builds the control bar's foreground and
 * dimmed colours by replacing the alpha byte of a colour.
 */
package com.synelin.masterkicau;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme for the control bar. */
public class ThemeUtils
{
    /** The style an attribute of the context's theme points at, or 0 when it does not resolve. */
    public static int resolveResourceId(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute yields the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleRes)
    {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour, with the alpha of primary text on a dark bar. */
    public static int getForegroundColor(Context themed)
    {
        // Keeps the RGB bits and forces alpha to 0xDF, which is 223 of 255, about 87%.
        return (resolveColor(themed, android.R.attr.textColorPrimary) & 0x00FFFFFF) | 0xDF000000;
    }

    /** The active colour dimmed, for indicators that are off. */
    public static int getInactiveColor(Context themed, int activeColor)
    {
        // Keeps the same RGB with alpha 0x61, which is 97 of 255, about 38%; e.g. 0xFF2196F3
        // becomes 0x612196F3.
        return (activeColor & 0x00FFFFFF) | 0x61000000;
    }

    public static int resolveColor(Context context, int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Returns 0, transparent black, when the attribute is missing; recycle in the finally
            // frees the array even if getColor throws.
            return a.getColor(0, 0);
        }
        finally {
            a.recycle();
        }
    }
}
