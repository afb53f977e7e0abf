/*
 * Inflates a layout resource into a detached View through the Context's LayoutInflater, for
 * callers such as TitleView that attach the view themselves.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewUtil {

    /**
     * 加载布局
     * The layout is inflated without a parent, so the layout_* attributes of its root are
     * dropped; the caller sets layout params when adding the view.
     */
    public static View getView(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
