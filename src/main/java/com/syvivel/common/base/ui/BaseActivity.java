/*
 * Base activity that sets a white status bar with dark icons and inflates the subclass layout, by
 * default inside a shared frame with a title area. It then runs initData, initView and
 * onCreateActivity in that order. It offers helpers to build the title bar, a loading popup whose
 * show is posted to the view, and permission checks and requests that report through one stored
 * boolean listener. onStart through onDestroy are forwarded to BaseView and BasePresenter for this
 * activity; onCreate is forwarded only to BasePresenter.
 */
package com.syvivel.common.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvivel.common.R;
import com.syvivel.common.base.popup.TextLoadingPopupWindow;
import com.syvivel.common.base.presenter.BasePresenter;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ViewUtil;
import com.syvivel.common.widget.TitleIteamView;
import com.syvivel.common.widget.TitleView;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 基类Activity
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected abstract int getLayoutId();
    protected abstract void initData();
    protected abstract void initView();
    protected abstract void onCreateActivity();

    @Retention(RetentionPolicy.SOURCE)
    @interface ViewType {
    }
    /**
     * MIUI状态栏设置
     */
    public static final int TYPE_MIUI = 0;
    /**
     * Flyme 状态栏设置
     */
    public static final int TYPE_FLYME = 1;
    /**
     * 6.0以上 状态栏设置
     */
    public static final int TYPE_M = 3;

    private View mView;
    private RelativeLayout rlyTitle;
    private TitleView titleView;
    private TextLoadingPopupWindow textLoadingPopupWindow;
    /**
     * The loading popup is built on the first showTextLoading and reused. The runnable field holds
     * the show that was posted but may not have run yet, so it can be cancelled.
     */
    private Runnable showTextLoadingRunnable;
    /**
     * One listener is shared by every permission helper, and each call replaces it. If two
     * requests overlap, the first result goes to the second caller's listener.
     */
    private OnBooleanListener onPermissionListener;

    /**
     * Returning true makes the subclass layout the whole content view, so that layout must contain
     * its own title_rly for initTitle. The default false wraps it in activity_base.
     */
    public boolean isInitTitle() {
        return false;
    }

    /**
     * 初始化窗口样式、布局和数据
     * @param bundle
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        setStyle(getWindow());
        setStatusBarDarkTheme(getActivity(),true);

        // Content is set before the subclass hooks run, so initView can find its views and the
        // title area.
        setContentView(findView());

        initData();
        initView();
        onCreateActivity();

        // Presenters built during the hooks above are registered by now, so they get onCreate
        // here, after onCreateActivity.
        BasePresenter.doCreate(getActivity());
    }
    /**
     * 设置状态栏样式(白色背景)
     */
    public void setStyle(Window window) {
        // setSystemUiVisibility replaces every UI flag with LAYOUT_STABLE alone. The window must
        // draw system bar backgrounds for setStatusBarColor to take effect.
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    /**
     * 设置状态栏如果是黑色部分,True设置MIUI6-	Flyme安卓6.0及以上的状态栏为黑色
     * 部分	False设置MIUI6-	Flyme安卓6.0及以上的状态栏为白色部分
     *
     * @param activity
     * @param darkmode
     * @return
     */
    public static boolean setStatusBarDarkTheme(Activity activity, boolean darkmode) {
        // Always takes the generic path, ignores its result and returns true.
        setStatusBarFontIconDark(activity, TYPE_M, darkmode);
        return true;
    }
    /**
     * Any type other than the two vendor constants, TYPE_M included, takes the generic path.
     */
    public static boolean setStatusBarFontIconDark(Activity activity, int type, boolean dark) {
        // 小米
        if (type == TYPE_MIUI) {
            return setMiuiUI(activity, dark);
            // 魅族
        } else if (type == TYPE_FLYME) {
            return setFlymeUI(activity, dark);
            // android6.0+ 其他
        } else if(type == TYPE_M){
            return setCommonUI(activity, dark);
        } else {
            // 默认白色
            return setCommonUI(activity, dark);
        }
    }
    /**
     * 设置6.0以上的手机
     *
     * @param activity
     * @param dark
     * @return
     */
    public static boolean setCommonUI(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        if (decor != null) {
            // Only the light-status-bar bit changes and the other bits are kept. From
            // LAYOUT_STABLE (0x100), dark true gives 0x2100, and false returns it to 0x100.
            int vis = decor.getSystemUiVisibility();
            if (dark) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // The flags are written only when the value actually changed.
            if (decor.getSystemUiVisibility() != vis) {
                decor.setSystemUiVisibility(vis);
            }
            return true;
        }
        return false;
    }

    /**
     * 设置魅族的手机
     * @param activity
     * @param dark
     * @return
     */
    public static boolean setFlymeUI(Activity activity, boolean dark) {
        // Reads vendor-specific fields by reflection. Where they do not exist, getDeclaredField
        // throws, and the method prints the trace and returns false with nothing changed.
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag constant is static, so it is read with a null instance. The flags field is
            // read from this window's attributes, edited, and applied through setAttributes.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置小米的手机
     * @param activity
     * @param darkmode
     * @return
     */
    public static boolean setMiuiUI(Activity activity, boolean darkmode) {
        try {
            Window window = activity.getWindow();
            Class<?> clazz = activity.getWindow().getClass();
            Class<?> layoutParams =
                    Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The constant is static, so the object passed to getInt is ignored.
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            // getDeclaredMethod looks only at the window's own runtime class, not its
            // superclasses.
            Method extraFlagField = clazz.getDeclaredMethod("setExtraFlags", int.class, int.class);
            extraFlagField.setAccessible(true);
            if (darkmode) {
                // setExtraFlags takes a value and a mask. Passing the flag as both sets it, and
                // passing 0 with the flag as the mask clears only that bit.
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                extraFlagField.invoke(window, 0, darkModeFlag);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private View findView() {
        if(isInitTitle()){
            mView = ViewUtil.getView(getActivity(), getLayoutId());
        }else{
            mView = ViewUtil.getView(getActivity(), R.layout.activity_base);
            View activityView = ViewUtil.getView(getActivity(), getLayoutId());
            RelativeLayout mRly = (RelativeLayout) mView.findViewById(R.id.content_rly);

            // The params object belongs to content_rly itself, so content_rly is also set to
            // MATCH_PARENT before the subclass view is added to fill it.
            ViewGroup.LayoutParams mLayout = mRly.getLayoutParams();
            mLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            activityView.setLayoutParams(mLayout);
            mRly.addView(activityView, mLayout);
        }
        return mView;
    }
    /**
     * Returns null until onCreate has built the content.
     */
    public View getView() {
        return mView;
    }

    /**
     * 查找控件
     * @param id
     * @param <E>
     * @return
     */
    public final <E extends View> E findView(int id) {
        // Unchecked cast: the type comes from the caller's assignment, so a wrong type fails there
        // with ClassCastException, and an unknown id gives null.
        return (E) findViewById(id);
    }
    public final <E extends View> E findView(int id, View.OnClickListener onClickListener) {
        // The id must exist in the current content, or setting the listener throws
        // NullPointerException.
        E view = findView(id);
        view.setOnClickListener(onClickListener);
        return view;
    }

    public void initTitle(String title) {
        // Each call builds a new TitleView and adds it to title_rly. Calling twice leaves two
        // title views, and titleView points at the last one.
        rlyTitle = findView(R.id.title_rly);
        titleView = new TitleView(this);
        titleView.setTitleName(title);
        rlyTitle.addView(titleView.getView());
    }

    public void initTitle(int titleId) {
        initTitle(getString(titleId));
    }

    /**
     * initTitle must run first, because titleView is used here without a null check.
     */
    public void setTitleBack() {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setIc(R.drawable.ic_back);
        titleIteamView.getView().setContentDescription(getString(R.string.common_btn_004));
        titleIteamView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        titleView.setLeftView(titleIteamView.getView());
    }

    public void setTitleBack(View.OnClickListener onClickListener) {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setIc(R.drawable.ic_back);
        titleIteamView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first, and finish always follows, even when that
                // listener is null.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        titleView.setLeftView(titleIteamView.getView());

    }

    public void setTitleLeft(int resId, View.OnClickListener onClickListener) {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setIc(resId);
        titleIteamView.setOnClickListener(onClickListener);
        // A TitleView created here is not added to title_rly by this method.
        if(titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setLeftView(titleIteamView.getView());
    }

    public void setTitleLeft(String title, View.OnClickListener onClickListener) {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setText(title);
        // String concatenation turns a null title into the text "null".
        titleIteamView.getView().setContentDescription(title+"");
        titleIteamView.setOnClickListener(onClickListener);
        if(titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setLeftView(titleIteamView.getView());
    }

    public void setTitleRight(int resId, View.OnClickListener onClickListener) {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setIc(resId);
        titleIteamView.setOnClickListener(onClickListener);
        if(titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setRighttView(titleIteamView.getView());
    }

    public void setTitleRight(String title, View.OnClickListener onClickListener) {
        TitleIteamView titleIteamView = new TitleIteamView(this);
        titleIteamView.setText(title);
        titleIteamView.getView().setContentDescription(title+"");
        titleIteamView.setOnClickListener(onClickListener);
        if(titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setRighttView(titleIteamView.getView());
    }

    /**
     * Unlike setTitleRight, this has no null check, so initTitle must have run first.
     */
    public void titleAddRight(View.OnClickListener onClickListener, int id){
        TitleIteamView titleIteamView = new TitleIteamView(getContext());
        titleIteamView.setIc(id);
        titleIteamView.setOnClickListener(onClickListener);
        titleView.setRighttView(titleIteamView.getView());
    }

    public void titleAddLeft(View.OnClickListener onClickListener, int id){
        TitleIteamView titleIteamView = new TitleIteamView(getContext());
        titleIteamView.setIc(id);
        titleIteamView.setOnClickListener(onClickListener);
        titleView.setLeftView(titleIteamView.getView());
    }

    /**
     * 展示加载提示框,可带文字
     */
    public void showTextLoading(String text) {
        // An empty text keeps whatever text the popup showed last.
        if (textLoadingPopupWindow == null) {
            textLoadingPopupWindow = new TextLoadingPopupWindow(this);
        }
        if(!TextUtils.isEmpty(text)){
            textLoadingPopupWindow.setText(text);
        }
        // Cancels a show still waiting in the queue, so repeated calls leave at most one pending
        // show.
        if (showTextLoadingRunnable != null) {
            getView().removeCallbacks(showTextLoadingRunnable);
        }
        showTextLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                textLoadingPopupWindow.show();
            }
        };
        // Posting defers the show until the view's queue runs it. When called from onCreate, the
        // view is not attached yet, and the show waits until it is.
        getView().post(showTextLoadingRunnable);

    }

    /**
     * 关闭加载提示框
     */
    public void dismissTextLoading(){
        // Cancelling the pending runnable first means a showTextLoading followed at once by this
        // call never shows the popup.
        if (showTextLoadingRunnable != null) {
            getView().removeCallbacks(showTextLoadingRunnable);
            showTextLoadingRunnable = null;
        }
        if (textLoadingPopupWindow != null) {
            textLoadingPopupWindow.dismiss();
        }
    }

    public TitleView getTitleView() {
        return titleView;
    }

    /**
     * Activity 内部使用,用来监听返回
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press reaches onKeyBack, and held-key repeats are
        // skipped. super still runs, so the default back handling follows the hook.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onKeyBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyBack() {}


    /**
     * 6.0 权限
     * @param activity
     * @param permission  Manifest.permission.CALL_PHONE
     * @param onPermissionListener
     */
    public void permissionRequests(Activity activity,String permission,OnBooleanListener onPermissionListener){
        this.onPermissionListener = onPermissionListener;
        // When the permission is not granted, the answer comes later through
        // onRequestPermissionsResult with code 1006. When it is granted, the listener gets true at
        // once.
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED){
            ALog.e(StrUtils.get(R.string.no_permission_apply));

            //表示当前未授权
            //1006 :表示当前请求的请求码
            ActivityCompat.requestPermissions(activity,new String[]{permission},1006);
        }else {
            //表示 当前已授权该权限
            ALog.e(StrUtils.get(R.string.permission_already_has));
            if(this.onPermissionListener != null){
                this.onPermissionListener.callback(true);
            }
        }
    }

    /**
     * 6.0 权限
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes get only the framework call above.
        if(requestCode == 1006 || requestCode == 1007) {
            // Stays true only when the array is non-empty and every entry is granted. A missing or
            // empty array counts as denied.
            boolean isAllGranted = true;
            boolean isAllGrantedImage = false;
            //权限处理
            if (grantResults != null && grantResults.length > 0) {
                //所有的权限都授予了
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
            } else {
                isAllGranted = false;
            }

            // For code 1007 on API 33 and above, one granted entry is enough. For example, results
            // [denied, granted] fail the check above but pass here, so the listener gets true.
            if(requestCode == 1007 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (grantResults != null && grantResults.length > 0) {
                    //至少授予了一个权限
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            isAllGrantedImage = true;
                            break;
                        }else {
                            isAllGrantedImage = false;
                        }
                    }
                } else {
                    isAllGrantedImage = false;
                }
            }

            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(isAllGranted || isAllGrantedImage);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1008 reports whether the app is now an external storage manager. Below API 30 no
        // callback is made.
        if(requestCode == 1008){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                //检查存储空间权限 是否需要app开启
                boolean isAllGranted = Environment.isExternalStorageManager();
                if (this.onPermissionListener != null) {
                    this.onPermissionListener.callback(isAllGranted);
                }
            }
        }
    }

    /**
     * 不请求权限,判断权限
     * @param activity
     * @param permission  Manifest.permission.CALL_PHONE
     * @param onPermissionListener
     */
    public void permissionCheck(Activity activity, String permission, OnBooleanListener onPermissionListener){
        this.onPermissionListener = onPermissionListener;
        // Only checks and never asks, so the listener gets true or false at once. It is still
        // stored in the shared field and replaces any listener waiting on a request.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED){
            //表示 当前已授权该权限
            if(this.onPermissionListener != null){
                this.onPermissionListener.callback(true);
                return;
            }
        }else {
            //表示当前未授权
            if(this.onPermissionListener != null){
                this.onPermissionListener.callback(false);
            }
        }
    }
    /**
     * 6.0 权限
     * @param activity
     * @param permission  Manifest.permission.CALL_PHONE
     * @param onPermissionListener
     */
    public void permissionCheck1(Activity activity,String permission,OnBooleanListener onPermissionListener){
        // Behaves like permissionCheck: the listener gets true or false at once, and no request is
        // made.
        this.onPermissionListener = onPermissionListener;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED){
            //表示 当前已授权该权限
            if(this.onPermissionListener != null){
                this.onPermissionListener.callback(true);
                return;
            }
        }else {
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(false);
            }
        }
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarding happens after the framework callback, so the hooks see the activity already
        // started, and likewise for resume, pause and stop.
        BaseView.doStart(getActivity());
        BasePresenter.doStart(getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        BaseView.doResume(getActivity());
        BasePresenter.doResume(getActivity());
    }
    @Override
    public void onPause() {
        super.onPause();
        BaseView.doPause(getActivity());
        BasePresenter.doPause(getActivity());
    }
    @Override
    public void onStop() {
        super.onStop();
        BaseView.doStop(getActivity());
        BasePresenter.doStop(getActivity());
    }
    @Override
    public void onDestroy() {
        // The forwarding runs before super.onDestroy. BasePresenter.doDestroy also removes this
        // activity's presenters from its list, so they stop receiving events.
        BaseView.doDestroy(getActivity());
        BasePresenter.doDestroy(getActivity());
        super.onDestroy();
    }
}
