/*
 * Keeps one static list of presenters and forwards activity lifecycle events to those bound to a
 * given activity. Each presenter adds itself to the list in its constructor. The static do methods
 * call the matching hook on each presenter whose activity is that same instance, and doDestroy
 * also drops those presenters from the list.
 */
package com.syvivel.common.base.presenter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter {

    private Activity mActivity;
    public BasePresenter(Activity mActivity){
        this.mActivity = mActivity;
        // A presenter registers when it is constructed, so one created after doCreate has already
        // run for its activity never receives onCreate.
        baseViewList.add(this);
    }
    public Activity getActivity() {
        return mActivity;
    }
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }
    /**
     * Needs a non-null activity. After setActivity(null) this call throws NullPointerException.
     */
    public String getString(int resId) {
        return getActivity().getString(resId);
    }

    private static List<BasePresenter> baseViewList = new ArrayList<>();

    public static void doCreate(Activity mActivity) {
        if(baseViewList != null){
            for(int i = 0; i < baseViewList.size();i++){
                // Matches by reference, not equals, so only presenters bound to that exact
                // activity instance are called.
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onCreate();
                }
            }
        }
    }
    public static void doStart(Activity mActivity) {
        if(baseViewList != null){
            for(int i = 0; i < baseViewList.size();i++){
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onStart();
                }
            }
        }
    }
    public static void doResume(Activity mActivity) {
        if(baseViewList != null){
            for(int i = 0; i < baseViewList.size();i++){
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onResume();
                }
            }
        }
    }
    public static void doPause(Activity mActivity) {
        if(baseViewList != null){
            for(int i = 0; i < baseViewList.size();i++){
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onPause();
                }
            }
        }
    }
    public static void doStop(Activity mActivity) {
        if(baseViewList != null){
            for(int i = 0; i < baseViewList.size();i++){
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onStop();
                }
            }
        }
    }
    public static void doDestroy(Activity mActivity) {
        if(baseViewList != null){
            // The loop walks from the end so that remove(i) shifts only entries already visited.
            // For example, with matches at 0 and 1, index 1 goes first and index 0 is still there
            // to be reached.
            for(int i = baseViewList.size() - 1; i >= 0 ;i--){
                if(baseViewList.get(i).getActivity() == mActivity){
                    baseViewList.get(i).onDestroy();
                    baseViewList.remove(i);
                }
            }
        }
    }

    public abstract void onCreate();
    public void onStart() {
    }
    public void onResume() {
    }
    public void onPause() {
    }
    public void onStop() {
    }
    public void onDestroy() {
    }
}
