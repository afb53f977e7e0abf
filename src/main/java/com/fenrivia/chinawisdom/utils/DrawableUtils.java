/*
 * Loads a drawable resource, sizes it to a square given in dp and sets it as the start compound
 * drawable of a TextView; it does nothing for a null view or a resource that yields no drawable.
 */
package com.fenrivia.chinawisdom.utils;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.TextViewCompat;

/**
 * Drawable 相关的工具类
 */
public class DrawableUtils {
    /**
     * 对TextView的Drawable进行重新设置大小
     * @param textView
     * @param drawableId
     * @param dpSize      设置的大小
     */
    public static void setDrawableStartSizeDp(TextView textView, int drawableId, float dpSize) {
       if(textView!=null){
           Drawable drawable = AppCompatResources.getDrawable(textView.getContext(), drawableId);
           if (drawable != null) {
               // mutate gives this drawable its own state, so later changes don't reach other
               // drawables loaded from the same resource.
               Drawable newDrawable = drawable.mutate();
               // 转换dp到px
               int size = (int) TypedValue.applyDimension(
                       TypedValue.COMPLEX_UNIT_DIP,
                       dpSize,
                       textView.getResources().getDisplayMetrics()
               );
               // 设置drawable的边界
               newDrawable.setBounds(0, 0, size, size);
               // 设置到start位置
               TextViewCompat.setCompoundDrawablesRelative(textView, newDrawable, null, null, null);
           }
       }
    }
}
