/*
 * Resolves color resources and splits or builds packed RGB ints.
 */
package com.syvivel.common.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * 获取颜色
     */
    public static int getColor(int resId){
        return SystemUtils.context.getColor(resId);
    }

    public static int[] int2rgb(int color){
        // Alpha is dropped: 0xFF336699 gives r 51, g 102, b 153.
        int r=(0xff0000&color)>>16;
        int g=(0x00ff00&color)>>8;
        int b=0x0000ff&color;
        return new int[]{r,g,b};
    }

    public static int rgb2int(int r,int g,int b){
        return Color.rgb(r,g,b);
    }


}
