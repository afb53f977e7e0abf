/*
 * Shows short toasts from either a literal string or a string resource, and does nothing when the
 * text is null or empty; the Activity overloads also do nothing once the activity is finishing.
 */
package com.syvivel.common.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String message) {
        if(!TextUtils.isEmpty(message)){
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The resource is resolved before the emptiness check, so an unknown id throws from getString
     * instead of being skipped.
     */
    public static void showToast(Context context, int resId) {
        String message = context.getString(resId);
        if(!TextUtils.isEmpty(message)){
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Passing an Activity selects these overloads over the Context ones because Activity is the
     * more specific type.
     */
    public static void showToast(Activity activity, String message) {
        if(!activity.isFinishing()){
            if(!TextUtils.isEmpty(message)){
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void showToast(Activity activity, int resId) {
        if(!activity.isFinishing()){
            String message = activity.getString(resId);
            if(!TextUtils.isEmpty(message)){
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
