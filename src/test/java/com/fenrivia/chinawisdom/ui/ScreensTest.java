/*
 * Opens the app's native screens the way the app does: a plain Activity calls the screen's static
 * launcher, and the Intent it started is used to build the screen. The direction screen is checked
 * for its title, its URL, the timed loading popup, link and download handling, and the back key. A
 * show and dismiss within the same turn must not leave the popup open. The device settings
 * launchers start nothing, and the screen finishes itself when built directly.
 */
package com.fenrivia.chinawisdom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ui.device.DeviceSettingsActivity;
import com.fenrivia.chinawisdom.ui.other.DirectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The native screens in the build, started from their own entry points. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void directionShowsItsTitleAndKeepsSameHostLinksInPlace() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1/agreement.html";
        // The launcher carries the title and URL in the Intent it starts, so the screen is built
        // from that captured Intent rather than a new one.
        DirectionActivity.startThisActivity(caller, "用户协议", url);
        Intent started = shadowOf(caller).getNextStartedActivity();
        DirectionActivity screen = Robolectric.buildActivity(DirectionActivity.class, started).setup().get();

        assertEquals("用户协议", ((TextView) screen.findViewById(com.syvivel.common.R.id.text_title)).getText().toString());
        WebView web = screen.findViewById(R.id.wv_direction);
        ShadowWebView shadow = shadowOf(web);
        // The page is loaded once the screen is set up, with no user action.
        assertEquals(url, shadow.getLastLoadedUrl());

        // The loading popup shows after 200 ms and closes 200 ms after the page is complete.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(screen.getString(R.string.webview_loading),
                ((TextView) loading.findViewById(com.syvivel.common.R.id.tv_toast)).getText().toString());
        // Progress 100 counts as a complete page; the popup closes only after a further 200 ms of
        // main looper time.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(loading.isShowing());

        // A link on the same host loads in place; another host goes to the system.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/privacy.html"));
        assertEquals("http://127.0.0.1/privacy.html", shadow.getLastLoadedUrl());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A link to another host is passed to the system as an ACTION_VIEW intent.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/terms"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/terms", view.getDataString());
        // The WebView still shows the last same-host page.
        assertEquals("http://127.0.0.1/privacy.html", shadow.getLastLoadedUrl());

        // A page's apk link is handed to the system's downloader; other downloads are not.
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // A PDF download leaves the DownloadManager with no request.
        shadow.getDownloadListener().onDownloadStart("http://127.0.0.1/notes.pdf", "", "", "application/pdf", 10);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Only the apk MIME type gets a DownloadManager request, for the link's own URL.
        shadow.getDownloadListener().onDownloadStart("http://127.0.0.1/app.apk", "", "", "application/vnd.android.package-archive", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // With pages to go back to, back goes back in the page rather than leaving the screen.
        shadow.setCanGoBack(true);
        // The key is sent straight to onKeyDown, with the shadow reporting that the page has
        // history.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void loadingClosedInTheTurnItWasShownStaysClosed() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DirectionActivity.startThisActivity(caller, "用户协议", "http://127.0.0.1/agreement.html");
        DirectionActivity screen = Robolectric.buildActivity(DirectionActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // The dismiss comes before the main looper has run any work posted by the show.
        screen.showTextLoading(screen.getString(R.string.webview_loading));
        screen.dismissTextLoading();
        shadowOf(screen.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Either no popup was ever made or it is not showing after the looper runs.
        assertTrue(loading == null || !loading.isShowing());
    }

    @Test
    public void deviceSettingsClosesAtOnceAndItsLaunchersOpenNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSettingsActivity.startThisActivity(caller);
        // Both overloads, the Activity one and the Context one, start no activity.
        DeviceSettingsActivity.startThisActivity((Context) caller);
        assertNull(shadowOf(caller).getNextStartedActivity());

        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class).setup().get();
        // Built without an Intent, the screen finishes during setup.
        assertTrue(screen.isFinishing());
    }
}
