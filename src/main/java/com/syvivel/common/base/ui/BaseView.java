/*
 * Wraps a root view owned by an activity and gives it activity-like lifecycle callbacks. Each
 * constructor takes or builds the root view, runs initView at once, queues onCreateView on the
 * view's message queue, and adds the instance to a static list shared by every BaseView. The
 * activity is expected to call doStart, doResume, doPause, doStop and doDestroy with itself. These
 * reach every registered view whose activity is that same instance. Only doDestroy removes entries
 * from the list, so until it runs the views stay referenced.
 */
package com.syvivel.common.base.ui;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvivel.common.utils.ViewUtil;
import com.syvivel.common.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底层View
 */
public abstract class BaseView implements View.OnClickListener {
    public TitleView titleView;

    private Activity mActivity;
    private View mView;

    private RelativeLayout titleRly;

    public static final int ON_SUCCESS = 256;
    public static final int ON_ERROR = 512;

    /**
     * Holds every constructed view until doDestroy is called for its activity; entries are matched
     * by activity identity, not equality.
     */
    private static List<BaseView> baseViewList = new ArrayList<>();

    public BaseView(Activity activity){
        mActivity = activity;
        mView = ViewUtil.getView(activity,getLayoutId());
        // initView is called from the superclass constructor, so field initializers of a subclass
        // have not run yet when it executes; onCreateView is posted instead, so it runs only after
        // construction has finished.
        initView();
        mView.post(new Runnable() {
            @Override
            public void run() {
                onCreateView();
            }
        });
        baseViewList.add(this);
    }

    /**
     * Same as the other constructor but uses an existing view, so getLayoutId is not consulted.
     */
    public BaseView(Activity activity,View view){
        mActivity = activity;
        mView = view;
        initView();
        mView.post(new Runnable() {
            @Override
            public void run() {
                onCreateView();
            }
        });
        baseViewList.add(this);
    }

    protected abstract int getLayoutId();
    protected abstract void initView();

    protected abstract void onCreateView();

    public void onStart(){}
    public void onResume(){}
    public void onPause(){}
    public void onStop(){}

    public void onDestroy(){
    }

    public final <E extends View> E findView(int id){
        return mView.findViewById(id);
    }

    /**
     * The id must resolve inside the root view; findViewById returns null otherwise and the
     * listener call then throws.
     */
    public final <E extends View> E findView(int id, View.OnClickListener listener){
        E view = findView(id);
        view.setOnClickListener(listener);
        return view;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getString(int id){
        return getActivity().getString(id);
    }

    public View getView(){
        return mView;
    }

    public void show(){
        mView.setVisibility(View.VISIBLE);
    }

    public void dismiss(){
        mView.setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    public boolean isShow(){
        return mView.getVisibility() == View.VISIBLE;
    }

    public static void doStart(final Activity activity){
        if (baseViewList == null) {
            return;
        }
        for(int i=0;i<baseViewList.size();i++){
            if(baseViewList.get(i).getActivity() == activity){
                final BaseView baseView = baseViewList.get(i);
                // Start and resume are posted to the view's queue, so they run after work posted
                // earlier such as onCreateView; pause, stop and destroy below run synchronously.
                baseViewList.get(i).getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (baseView != null){
                            baseView.onStart();
                        }
                    }
                });
            }
        }
    }

    public static void doResume(final Activity activity){
        if (baseViewList == null) {
            return;
        }
        for(int i=0;i<baseViewList.size();i++){
            if(baseViewList.get(i).getActivity() == activity){
                final BaseView baseView = baseViewList.get(i);
                baseViewList.get(i).getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (baseView != null){
                            baseView.onResume();
                        }
                    }
                });
            }
        }
    }

    public static void doPause(Activity activity){
        if (baseViewList == null) {
            return;
        }
        for(int i=0;i<baseViewList.size();i++){
            if(baseViewList.get(i).getActivity() == activity){
                final BaseView baseView = baseViewList.get(i);
                if (baseView != null) {
                    baseView.onPause();
                }
            }
        }
    }

    public static void doStop(Activity activity){
        if (baseViewList == null) {
            return;
        }
        for(int i=0;i<baseViewList.size();i++){
            if(baseViewList.get(i).getActivity() == activity){
                final BaseView baseView = baseViewList.get(i);
                if (baseView != null) {
                    baseView.onStop();
                }

            }
        }
    }



    public static void doDestroy(Activity activity){
        if (baseViewList == null) {
            return;
        }
        for(int i=0;i<baseViewList.size();i++){
            if(baseViewList.get(i).getActivity() == activity){
                final BaseView baseView = baseViewList.get(i);
                if (baseView != null) {
                    baseView.onDestroy();
                }
                // Stepping i back after removal keeps the next entry, which shifted into slot i,
                // from being skipped.
                baseViewList.remove(i);
                i--;
            }
        }
    }
}
