/*
 * Loads an image URI into an ImageView with Glide, showing a bundled error drawable if loading
 * fails; the avatar variant also crops the image to a circle.
 */
package com.syvivel.common.glide.base;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.syvivel.common.R;

/**
 * 基础加载图片
 */

public class BaseLoadImageHelper {

    public static final String LOCAL_PATH = "file://";

    public static void setImage(Context context,ImageView imageView,Uri uri) {
        setImage(context,imageView,uri,false);
    }

    public static void setImage(Context context,ImageView imageView,Uri uri,boolean isAvatar) {
        // Exceptions thrown while starting the request are printed and swallowed, so callers never
        // see them.
        try {
            if(isAvatar){
                Glide.with(context).load(uri).apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.drawable.ic_glide_error)).into(imageView);
            } else {
                Glide.with(context).load(uri).apply(new RequestOptions().error(R.drawable.ic_glide_error)).into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
