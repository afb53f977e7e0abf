/*
 * Creates a fresh ObjectAnimator on the view's alpha for each call and reports completion through
 * an OnBooleanListener. BasePopup uses it for its fade-in and fade-out.
 */
package com.syvivel.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.syvivel.common.impl.OnBooleanListener;

/**
 * 动画工具
 */
public class AnimatorUtils {

    /**
     * 渐变时长(毫秒)
     */
    private static final long FADE_DURATION = 200;

    /**
     * 透明度渐变,淡入淡出
     * Animates the view's alpha from "from" to "to". The listener is called exactly once: with
     * true when the fade ran to its end, with false when it was cancelled. A null view calls the
     * listener with false at once, so callers waiting on it to close a popup are never stuck.
     */
    public void startFadeInFadeOut(View view, float from, float to, final OnBooleanListener onBooleanListener) {
        if (view == null) {
            if (onBooleanListener != null) {
                onBooleanListener.callback(false);
            }
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(FADE_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            // Kept per animator. Android calls onAnimationCancel before onAnimationEnd, so
            // onAnimationEnd reads this flag to tell a cancel from a normal finish.
            private boolean isCancel = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                isCancel = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Detached on the first end, so it cannot report a second time.
                animation.removeListener(this);
                if (onBooleanListener != null) {
                    onBooleanListener.callback(!isCancel);
                }
            }
        });
        animator.start();
    }
}
