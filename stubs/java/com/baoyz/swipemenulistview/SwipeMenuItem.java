/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
 * reachable from this project serves. Written for this project from the calls the app makes.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background and an icon, both given as resource ids (a color
 * resource works as a background), and a width in pixels (0 wraps the icon).
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void setBackground(int resId) {
        background = context.getResources().getDrawable(resId);
    }

    public Drawable getBackground() {
        return background;
    }

    @SuppressWarnings("deprecation")
    public void setIcon(int resId) {
        icon = context.getResources().getDrawable(resId);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
