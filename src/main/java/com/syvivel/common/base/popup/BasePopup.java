/*
 * Wraps an inflated layout in a Dialog owned by the given activity and ties it to that activity's
 * lifecycle. Construction runs in a fixed order: inflate the layout, let the subclass bind views
 * in initView, build the dialog around the view, then register a destroy observer. show and
 * dismiss go through showWindow and dismissWindow, which refuse a dead activity or a window
 * already in the wanted state. The fade variants wrap the same calls with alpha animations on the
 * layout, and the isAlphaDismissing and isReleased flags keep fades and teardown from acting
 * twice.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.ViewUtil;

/**
 * 弹出框基类
 * The layout from getLayoutId is shown full-screen over the activity in a transparent Dialog
 * window with no dim, so the layout draws its own background. The window takes focus: the back
 * key goes first to the focused view of the layout (a key listener on getView() can consume it)
 * and otherwise closes the popup through dismiss(), which subclasses may override.
 */
public abstract class BasePopup implements View.OnClickListener {

    /**
     * 关闭监听
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private final Activity mActivity;
    /**
     * Root of the inflated layout: it is both the dialog's content view and the target of every
     * fade.
     */
    private final View mView;
    /**
     * Created once in the constructor and reused by every show, so a popup can be shown again
     * after dismiss.
     */
    private final Dialog mDialog;
    /**
     * May stay null. The dialog's close hook reads it at close time, so setting it after show
     * still takes effect.
     */
    private OnDismissListener onDismissListener;

    /**
     * True while dismissForAlpha's fade-out runs, so repeated calls start only one fade.
     */
    private boolean isAlphaDismissing = false;

    /**
     * Set when the activity is destroyed: the window is closed without calling the dismiss
     * listener.
     */
    private boolean isReleased = false;

    /**
     * The layout is inflated and initView runs inside this constructor, before subclass field
     * initializers, so setters can be called right after construction, before show().
     */
    public BasePopup(Activity activity) {
        mActivity = activity;
        mView = ViewUtil.getView(activity, getLayoutId());
        // A field that a subclass assigns in initView must have no initializer, because
        // initializers run after this call and would overwrite the value.
        initView();
        // The dialog is built after initView, so initView must not call show, dismiss or
        // isShowing, which all use mDialog.
        mDialog = createDialog();
        observeLifecycle();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    /**
     * 点击事件,子类按需重写
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 是否开启键盘
     * True resizes the popup above the soft keyboard and opens the keyboard for the focused
     * input; false pans the window and keeps the keyboard hidden.
     */
    public boolean isAdjustResize() {
        return false;
    }

    /**
     * The cast is unchecked: a wrong type fails with ClassCastException at the caller, and an
     * unknown id returns null.
     */
    public final <E extends View> E findView(int id) {
        return mView.findViewById(id);
    }

    /**
     * 查找控件并设置点击监听
     * An unknown id returns null and no listener is set.
     */
    public final <E extends View> E findView(int id, View.OnClickListener listener) {
        E view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    /**
     * 显示
     * Ignored while already showing, and when the activity is finishing or destroyed.
     */
    public void show() {
        showWindow();
    }

    /**
     * 关闭,无动画
     */
    public void dismiss() {
        dismissWindow();
    }

    /**
     * 显示并淡入
     * Opens the window directly, not through an overridden show(), then fades the layout in.
     */
    public void showForAlpha() {
        // Returning here keeps a popup that is already showing from restarting its fade from 0.
        if (isShowing()) {
            return;
        }
        showWindow();
        // showWindow may have refused to open (finishing activity, released popup), so the fade
        // starts only when the dialog really opened.
        if (isShowing()) {
            new AnimatorUtils().startFadeInFadeOut(mView, 0f, 1f, null);
        }
    }

    /**
     * 淡出后关闭
     * The window closes directly when the fade ends, not through an overridden dismiss(). Calls
     * made while the fade runs, or while not showing, are ignored.
     */
    public void dismissForAlpha() {
        if (!isShowing() || isAlphaDismissing) {
            return;
        }
        isAlphaDismissing = true;
        // The fade starts from the current alpha, so a dismiss during a fade-in continues from
        // where it is instead of jumping to opaque. The flag is cleared and the window closed
        // whether the fade ended or was cancelled, because the listener ignores its boolean.
        new AnimatorUtils().startFadeInFadeOut(mView, mView.getAlpha(), 0f, flag -> {
            isAlphaDismissing = false;
            dismissWindow();
        });
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Called after the window has closed, however it was closed (button, back key, fade),
     * but not when it closes because the activity is destroyed.
     */
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private Dialog createDialog() {
        // Theme_Translucent_NoTitleBar gives a transparent, untitled window, and applyWindowStyle
        // reapplies these settings on each show.
        Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                // The back key closes through dismiss(), so a subclass fade-out also runs here.
                BasePopup.this.dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches cannot close the popup. The content fills the screen, so touches land on
        // the layout.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(mView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs for every close of the dialog. isReleased silences the listener only for the
        // destroy teardown.
        dialog.setOnDismissListener(d -> {
            if (!isReleased && onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        return dialog;
    }

    /**
     * Full-screen, transparent, no dim and no window animation (fades are done on the layout).
     * The status bar follows the activity's, so showing the popup does not recolor it.
     */
    private void applyWindowStyle() {
        Window window = mDialog.getWindow();
        // With no window available, styling is skipped and show still goes ahead.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(0);
        if (isAdjustResize()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Copies the activity's status bar color and system UI flags, so the status bar icons and
        // fullscreen state behind the popup match the activity.
        Window activityWindow = mActivity.getWindow();
        if (activityWindow != null) {
            // setStatusBarColor only takes effect when the window draws the system bar backgrounds
            // itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activityWindow.getStatusBarColor());
            window.getDecorView().setSystemUiVisibility(
                    activityWindow.getDecorView().getSystemUiVisibility());
        }
    }

    private void showWindow() {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()
                || isReleased || mDialog.isShowing()) {
            return;
        }
        // Resets the fade-out guard, so each new showing starts with dismissForAlpha enabled.
        isAlphaDismissing = false;
        // A previous fade-out leaves alpha at 0; a plain show must be visible.
        mView.setAlpha(1f);
        applyWindowStyle();
        mDialog.show();
        // In touch mode nothing takes focus by itself. A focusable root (for its key listener)
        // or, when the keyboard is wanted, the first input gets it.
        if (mView.findFocus() == null && (isAdjustResize() || mView.isFocusableInTouchMode())) {
            mView.requestFocus();
        }
    }

    private void dismissWindow() {
        // Closing a popup that is already closed does nothing, so dismiss, the end of a fade and
        // the destroy observer may each call this.
        if (!mDialog.isShowing()) {
            return;
        }
        try {
            mDialog.dismiss();
        } catch (RuntimeException e) {
            // The activity's window is already gone.
            ALog.e("BasePopup dismiss failed", e);
        }
    }

    /**
     * Closes the window when the activity is destroyed, so it is not leaked.
     */
    private void observeLifecycle() {
        // Activities that are not a LifecycleOwner get no automatic teardown.
        if (!(mActivity instanceof LifecycleOwner)) {
            return;
        }
        ((LifecycleOwner) mActivity).getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // The observer removes itself on the one event it handles.
                    source.getLifecycle().removeObserver(this);
                    // isReleased is set before the window closes, so the dismiss listener stays
                    // silent and any later show is refused.
                    isReleased = true;
                    dismissWindow();
                }
            }
        });
    }
}
