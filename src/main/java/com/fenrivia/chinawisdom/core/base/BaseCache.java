/*
 * Stores one object per subclass as JSON in shared preferences under "BASE-CACHE-" plus the
 * subclass key, and calls back listeners registered for that key whenever update writes a new
 * value. Subclasses supply getKey. The listener constructor first calls the listener with the
 * stored value and then registers it. Listeners sit in a static map shared by every CacheUtils, so
 * separate BaseCache instances with the same key see each other's updates. An entry is dropped
 * once its LifecycleOwner context is destroyed, either by a lifecycle observer or during the next
 * update.
 */
package com.fenrivia.chinawisdom.core.base;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 缓存工具类
 */
public abstract class BaseCache<T> extends BaseSharedPreferences {
    private CacheUtils<T> cacheUtils;

    /**
     * 构造方法-绑定
     *
     * @param clazz 所在类的类对象
     */
    public BaseCache(Class<T> clazz) {
        this.cacheUtils = new CacheUtils<>(clazz);
    }

    /**
     * 构造方法-绑定
     *
     * @param context  上下文
     * @param clazz    所在类的类对象
     * @param listener 监听（添加时立即回调当前值）
     */
    public BaseCache(Context context, Class<T> clazz, OnCacheTListener<T> listener) {
        this.cacheUtils = new CacheUtils<>(clazz);
        // The listener is called at once with the stored value and stays registered for later
        // updates under the same key.
        cacheUtils.addListener(context, getKey(), listener);
    }

    /**
     * 缓存 Key
     */
    abstract public String getKey();

    /**
     * 更新缓存
     */
    public void update(T t) {
        cacheUtils.update(getKey(), t);
    }

    /**
     * 获取最新数据
     */
    public T getData() {
        return cacheUtils.getCache(getKey());
    }
    /**
     * 缓存工具类
     */
    private static class CacheUtils<T> extends BaseSharedPreferences {
        private static final String SHARED_KEY = "BASE-CACHE"; // 缓存 Key
        /**
         * Keyed by the full preference key, so a subclass key "user" maps to "BASE-CACHE-user";
         * being static, it is shared across all cache types.
         */
        private static final Map<String, List<ListenerEntity>> MAP_LISTENER = new HashMap<>(); // 监听器集合
        private Class<T> clazz;

        /**
         * 构造方法
         *
         * @param clazz 所在类的类对象
         */
        public CacheUtils(Class<T> clazz) {
            this.clazz = clazz;
        }

        /**
         * 添加视图监听
         */
        public void addListener(Context context, String key, OnCacheTListener<T> listener) {
            if (listener != null) {
                // With nothing stored yet, getCache yields null, so the first callback can receive
                // null.
                listener.callback(getCache(key));
            }

            String keyAll = StrUtils.format("{}-{}", SHARED_KEY, key);
            List<ListenerEntity> listenerList = MAP_LISTENER.get(keyAll);
            // The first registration for a key creates the list, and the put below stores it;
            // later registrations reuse the same list.
            if (listenerList == null) {
                listenerList = new ArrayList<>();
            }
            ListenerEntity entity = new ListenerEntity(context, listener);
            listenerList.add(entity);
            MAP_LISTENER.put(keyAll, listenerList);
            if (context instanceof LifecycleOwner) {
                // Captures the exact list held in the map, so the destroy handler removes the
                // entry from the list that update walks.
                final List<ListenerEntity> ownerList = listenerList;
                ((LifecycleOwner) context).getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            // 已销毁，移除监听
                            ownerList.remove(entity);
                            // The observer unregisters itself, so it does not linger on the
                            // destroyed lifecycle.
                            source.getLifecycle().removeObserver(this);
                        }
                    }
                });
            }
        }

        /**
         * 获取缓存
         */
        private T getCache(String key) {
            String keyAll = StrUtils.format("{}-{}", SHARED_KEY, key);

            // A missing key returns the empty default, which Gson parses to null.
            String str = getString(SystemUtils.context, keyAll, "");
            return new Gson().fromJson(str, clazz);
        }

        private void update(String key, T t) {
            String keyAll = StrUtils.format("{}-{}", SHARED_KEY, key);
            String str = new Gson().toJson(t);
            setString(SystemUtils.context, keyAll, str);

            // With no listeners for this key, an empty list makes the loop below do nothing; the
            // value is still saved.
            List<ListenerEntity> listenerList = MAP_LISTENER.get(keyAll);
            if (listenerList == null) {
                listenerList = new ArrayList<>();
            }

            ALog.e("监听的数量：{}", listenerList.size());
            // Walks backwards so remove(i) only shifts entries that were already visited.
            for (int i = listenerList.size() - 1; i >= 0; i--) {
                ALog.e("循环到i=" + i);
                Context context = listenerList.get(i).getContext();
                if (context == null) { // 为空
                    listenerList.remove(i);
                } else if (context instanceof LifecycleOwner
                        && ((LifecycleOwner) context).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    // 已销毁，移除监听
                    listenerList.remove(i);
                } else {
                    OnCacheTListener<T> listener = listenerList.get(i).getListener();
                    if (listener != null) {
                        // Listeners receive the passed object itself, not a copy read back from
                        // the JSON.
                        listener.callback(t);
                    }
                }
            }
        }
    }

    /**
     * 监听器
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static
    class ListenerEntity {
        // 上下文
        private Context context;
        // 监听器
        private OnCacheTListener listener;

    }

    /**
     * 监听器回调接口
     */
    public interface OnCacheTListener<T> {
        void callback(T t);
    }
}
