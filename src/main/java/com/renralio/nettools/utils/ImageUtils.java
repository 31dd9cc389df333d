package com.renralio.nettools.utils;

import android.graphics.drawable.GradientDrawable;

public class ImageUtils {

    /**
     * A rectangle filled with fillColor, with a stroke of strokeWidth px in strokeColor and
     * corners of the given radius in px.
     */
    public static GradientDrawable createRectangleDrawable(int fillColor, int strokeColor, int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
