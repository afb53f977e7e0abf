/*
 * Waits for a network with internet capability, then runs a Runnable once on the main thread one
 * second later. awaitInternet registers a ConnectivityManager callback kept in networkCallback.
 * notifySuccess and release both clear that field, and the null check in notifySuccess keeps the
 * Runnable from being posted twice. On API 35 and later, both onAvailable and a validated
 * onCapabilitiesChanged must arrive; below that, either signal alone ends the wait. disconnectWifi
 * is a separate static helper.
 */
package com.fenrivia.chinawisdom.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络监听帮助类
 * <p>
 * 等待可用的外网连接，并提供断开 Wi‑Fi 的帮助方法。
 * </p>
 */
public final class NetWatcher {

    /**
     * Compared with SDK_INT to decide whether awaitInternet needs both signals.
     */
    private static final int ANDROID_15_API_LEVEL = 35;

    // region region 私有成员变量
    // 主线程 Handler 用于回调与延时
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 系统网络管理服务
    private final ConnectivityManager connectivityManager;

    // 当前注册的 NetworkCallback，用于反注册
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetWatcher(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // endregion 私有成员变量

    // region region 公共 API（回调在合适条件触发执行用户逻辑）

    /**
     * 异步等待外网可用（@param onAvailable 在需要的时刻从主线程回调）
     * 工作机制：
     * - 注册一个回调（仅一次），当出现 INTERNET + VALIDATED 时判定等待结束
     * - 使用 mainHandler 将回调执行延迟 1 秒
     * - 一旦触发回调，立刻释放资源（unregister + removeCallbacks），保证“一次性”语义
     * - 重要：不会自动反注册，除非已经触发回调或主动 release()
     */
    public void awaitInternet(Runnable onAvailable) {
        // 每次调用先释放之前的回调，避免堆叠
        release();

        // 仅关注 INTERNET 能力的网络
        NetworkRequest request = new NetworkRequest.Builder() .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) .build();

        // Android 15 及以上需要同时满足 onAvailable + onCapabilitiesChanged 才视为就绪
        final boolean requireDualSignals = Build.VERSION.SDK_INT >= ANDROID_15_API_LEVEL; // compat

        // New flags are made on every call, so signals from an earlier wait never count, and the
        // two signals may arrive in either order.
        final AtomicBoolean availableSeen = new AtomicBoolean(false);
        final AtomicBoolean capabilitiesSeen = new AtomicBoolean(false);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Below API 35, the first onAvailable ends the wait even before the network is
                // validated.
                if (!requireDualSignals) {
                    notifySuccess(onAvailable);
                    return;
                }
                availableSeen.set(true);
                tryFinish(onAvailable, requireDualSignals, availableSeen, capabilitiesSeen);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // 仅在 INTERNET + VALIDATED 场景下触发
                if (!hasValidatedInternet(networkCapabilities)) {
                    return;
                }
                if (!requireDualSignals) {
                    notifySuccess(onAvailable);
                    return;
                }
                capabilitiesSeen.set(true);
                tryFinish(onAvailable, requireDualSignals, availableSeen, capabilitiesSeen);
            }
        };

        // 注册后不自动反注册：回调触发时由 release() 负责清理，实现“一次性等待”
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * 主动释放资源（在不再需要等待时调用）
     * <p>
     * - 安全反注册 NetworkCallback<br>
     * - 清除 mainHandler 上所有待执行任务
     */
    public void release() {
        if (networkCallback != null) {
            // Unregistering a callback that is no longer registered can throw; swallowing it lets
            // release run any number of times.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignore) {
            }
            // The cleared field is the marker notifySuccess checks so that it fires at most once.
            networkCallback = null;
        }
        // A null token removes every pending message sent through this Handler, including an
        // onAvailable still waiting out its one-second delay, so calling release in that window
        // cancels the user callback.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // endregion

    // region region 内部工具
    private void tryFinish(Runnable onAvailable, boolean requireDualSignals, AtomicBoolean availableSeen, AtomicBoolean capabilitiesSeen) {
        // Fires only once both flags are set; for example, onAvailable sets the first and a later
        // validated capabilities change sets the second and triggers success.
        if (requireDualSignals && availableSeen.get() && capabilitiesSeen.get()) {
            notifySuccess(onAvailable);
        }
    }

    /**
     * 触发成功语义：
     * - 立即释放 NetworkCallback（保证后续回调不会重复触发）
     * - 延迟 1 秒回调到主线程
     */
    private void notifySuccess(Runnable onAvailable) {
        if (networkCallback == null) {
            return; // 已触发或主动释放
        }
        // release must run before posting, because it clears this handler's queue; in the other
        // order it would cancel the post just made.
        release();
        // The Runnable runs on the main looper after 1000 ms.
        mainHandler.postDelayed(onAvailable, 1000);
    }

    private boolean hasValidatedInternet(NetworkCapabilities capabilities) {
        // Null capabilities count as not ready.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // endregion

    // region region 与 Wi‑Fi 相关的帮助方法
    /**
     * 主动断开当前连接的 Wi‑Fi。
     */
    public static void disconnectWifi(Context context) {
        try {
            // The application context is used to look up the Wi-Fi service.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // The boolean result of disconnect is ignored, and any throwable is swallowed
                // below, so the caller gets no sign of whether the disconnect happened.
                wm.disconnect();
            }
        } catch (Throwable ignore) {
            // 忽略异常
        }
    }
    // endregion
}
