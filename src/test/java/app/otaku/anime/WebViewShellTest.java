/*
 * Drives the WebView clients that MainActivity installs, calling them directly as WebView would:
 * request interception, navigation, the download listener and the fullscreen video callbacks. Each
 * test gets a freshly launched activity from launch, and client is the WebViewClient read back
 * through the Robolectric shadow. Requests are hand-built by request, so only the URL and the
 * main-frame flag vary between calls.
 */
package app.otaku.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewShellTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        controller = LaunchedApp.launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Builds a GET request with no headers, a user gesture and no redirect. The caller chooses
     * only the URL and whether it is for the main frame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void adSubResourcesGetTheEmpty204AndTheAppsOwnGoToTheBridge() throws Exception {
        // The three ads come from a listed host, a subdomain of a listed host, and a blocked path
        // pattern on an unlisted host.
        for (String ad : new String[] {"https://pagead2.googlesyndication.com/tag.js", "https://x.ads.popads.net/a.js", "https://cdn.example.com/js/popup.js?v=1"}) {
            WebResourceResponse blocked = client.shouldInterceptRequest(webView, request(ad, false));
            // Each blocked request gets a 204 answer with a wildcard Access-Control-Allow-Origin
            // header and Cache-Control no-store. The read() returning -1 proves the body is empty.
            assertEquals(ad, 204, blocked.getStatusCode());
            assertEquals("*", blocked.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("no-store", blocked.getResponseHeaders().get("Cache-Control"));
            assertEquals(-1, blocked.getData().read());
        }
        // The app's own page is served through the bridge with a 200 whose body contains the app
        // name. An ordinary video from another host returns null, which leaves WebView to fetch it
        // itself.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://localhost/index.html", true));
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getData().readAllBytes()).contains("Zenkai"));
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.example.com/video.mp4", false)));
    }

    @Test
    public void navigationStaysInTheAppOrOpensListedHostsOutside() {
        // Returning false lets WebView load an app URL in place, while returning true cancels the
        // load.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/watch/1", true)));
        // The cancelled list mixes a blocked ad host, non-web schemes, a look-alike host, plain
        // http to a listed host and an unlisted host. None of them may start an activity.
        for (String cancelled : new String[] {"https://doubleclick.net/", "intent://scan/#Intent;end", "market://details?id=x", "tel:123", "https://notyoutube.com/", "http://youtube.com/", "https://example.com/"}) {
            assertTrue(cancelled, client.shouldOverrideUrlLoading(webView, request(cancelled, true)));
            assertNull(cancelled, shadowOf(activity).getNextStartedActivity());
        }
        // Listed hosts are cancelled inside the WebView but opened as a browsable ACTION_VIEW
        // intent carrying the exact URL.
        for (String listed : new String[] {"https://youtube.com/watch?v=1", "https://m.youtube.com/watch?v=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(listed, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(listed), opened.getData());
            assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    @Test
    public void httpsDownloadsAreQueuedIntoDownloadsAndOthersDropped() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A plain http download is dropped, and no DownloadManager request is made.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://cdn.example.com/ep1.mp4", "UA", null, "video/mp4", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(webView).getDownloadListener().onDownloadStart("https://cdn.example.com/files/ep1.mp4", "UA", null, "video/mp4", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request queued = shadowOf(dm).getRequest(0);
        // The last path segment, ep1.mp4, serves as the request title, the file name in the
        // Download folder and the name in the toast.
        assertEquals("ep1.mp4", shadowOf(queued).getTitle().toString());
        assertTrue(shadowOf(queued).getDestination().toString().endsWith("/Download/ep1.mp4"));
        assertEquals("Downloading ep1.mp4", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns true only when every system-bar type is in the requested visible set, so hiding
     * either bar makes it false.
     */
    private boolean systemBarsShown() {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    @Test
    public void fullscreenVideoCoversTheWindowUntilBackOrHide() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Portrait is set first so the test can later check that leaving fullscreen restores it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Counts onCustomViewHidden calls, with slot 0 for the first video's callback and slot 1
        // for the second's.
        int[] hidden = new int[2];
        View video = new View(activity);

        // Showing a custom view attaches it to the decor view, forces sensor landscape and hides
        // the system bars, which come back on a swipe.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), decor);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertFalse(systemBarsShown());

        // A second show while a video is already up is refused at once through its own callback,
        // and the first video is left untouched.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(0, hidden[0]);

        // Leaving the app while a video is fullscreen puts the activity into picture-in-picture
        // mode.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());

        // Back leaves fullscreen without finishing the activity: the view is detached and the
        // orientation and bars return. By the time onHideCustomView has been called, the first
        // callback has fired exactly once.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(systemBarsShown());
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertFalse(activity.isFinishing());

        // A plain show and hide pair detaches the view and fires its callback, which brings the
        // count to 2.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
        // onCreateWindow returns false, so no new window is opened.
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
    }

    @Test
    public void leavingTheAppOutsideFullscreenKeepsPictureInPictureOff() {
        // With no fullscreen video showing, leaving the app does not enter picture-in-picture.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
    }
}
