/*
 * Shows one web page, passed in by the launching Intent, inside a WebView under a title bar, with
 * a delayed loading indicator. startThisActivity puts the URL and title into extras, and initData
 * reads them back. initView finds the WebView. onCreateActivity then sets the title and runs
 * initWeb, which configures and loads the page. Links with the same scheme and host as the
 * starting URL load in place. Other links go to the system through ACTION_VIEW. Downloads whose
 * URL contains "apk" go to DownloadManager. The back key steps through the WebView history before
 * it leaves the screen.
 */
package com.fenrivia.chinawisdom.ui.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvivel.common.utils.ALog;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ui.base.BaseAppActivity;

import java.io.File;

public class DirectionActivity extends BaseAppActivity {
    /**
     * Holds the first page to load and also the base that isSameSite compares links against. It
     * becomes null if the extra is missing, and isSameSite then always returns false.
     */
    private String webUrl = "";
    private String webTitle = "";
    public static final String DATA_URL = "DATA_URL";
    public static final String DATA_TITLE = "DATA_TITLE";
    private WebView directionWv;
    private boolean isDownloading;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_direction;
    }

    @Override
    protected void initData() {
        webUrl = getIntent().getStringExtra(DATA_URL);
        webTitle = getIntent().getStringExtra(DATA_TITLE);
    }

    @Override
    protected void initView() {
        directionWv = (WebView) findView(R.id.wv_direction);
        directionWv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @Override
    protected void onCreateActivity() {
        initTitle();
        initWeb();
    }

    /**
     * A null or empty url returns before anything starts, so no blank page opens. A null title is
     * still passed through as an extra.
     */
    public static void startThisActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, DirectionActivity.class);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        intent.putExtra(DATA_URL, url);
        intent.putExtra(DATA_TITLE, title);
        activity.startActivity(intent);
    }

    private void initTitle() {
        initTitle(webTitle);
        setTitleBack();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWeb() {
        // The loading text appears only after 200 ms on the WebView's queue. The progress handler
        // below dismisses it with the same delay.
        directionWv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 显示加载
                showTextLoading(getString(R.string.webview_loading));
            }
        }, 200);
        WebSettings webSettings = directionWv.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//取消缓存
        webSettings.setAllowFileAccess(true);
        // Page scripts reach the activity object under the name "android".
        directionWv.addJavascriptInterface(getActivity(), "android");
        directionWv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                ALog.e("处理下载事件：" + url);
                // The match is a plain substring test anywhere in the URL, so both ".../app.apk"
                // and "...?type=apk" go to downFile. Every other download is only logged.
                if (url.indexOf("apk") != -1) {
                    downFile(url);
                }
            }
        });
        directionWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The indicator is closed only when progress reaches 100. Each time that happens,
                // it posts another delayed dismissal.
                if (newProgress == 100) {
                    // 延迟关闭加载
                    directionWv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissTextLoading();//关闭加载
                        }
                    }, 200);
                }
            }
        });
        directionWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isSameSite(url)) {
                    JSHookAop.loadUrl(view, url);
                    view.loadUrl(url);
                    return true;
                }
                // Any other link goes to whichever app handles ACTION_VIEW. If no app does, it is
                // only logged, and true is still returned so the page never navigates away.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    ALog.e("无法打开链接：" + url);
                }
                return true;
            }
        });
        WebView view = directionWv;
        String url = webUrl;
        JSHookAop.loadUrl(view, url);
        view.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the history has one. Otherwise the base class
        // handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && directionWv.canGoBack()) {
            directionWv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The request carries only the URI, with no title or destination set. The system download
     * service does the rest outside this activity.
     */
    private void downFile(String urlStr) {
        // 交给系统下载管理器
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(urlStr)));
    }

    /**
     * Scheme and host are compared ignoring case, while port, path and query are ignored. A target
     * without a scheme or host, such as a relative string, counts as a different site.
     */
    private boolean isSameSite(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(webUrl)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(webUrl);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost());
    }

    private void installApp(File file) {
        if (!file.getPath().endsWith(".apk")) {//如果后缀不是 .apk，直接返回
            return;
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
