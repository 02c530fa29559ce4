/*
 * Hosts the app in a Capacitor bridge WebView and tightens how that WebView behaves. onCreate
 * registers the plugins, lets the superclass build the bridge, and then hardenWebView replaces the
 * bridge's WebView and Chrome clients with subclasses that route every request and navigation
 * through AdBlocker. Downloads are handed to the system DownloadManager. The fields
 * customFullscreenView, customViewCallback and savedOrientation hold the HTML5 fullscreen-video
 * state that onShowCustomView sets. exitCustomFullscreen, onBackPressed and onUserLeaveHint read
 * or clear that state.
 */
package app.otaku.anime;

import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Rational;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Non-null exactly while a fullscreen video view is attached to the decor view. Every
     * fullscreen check uses this field.
     */
    private View customFullscreenView;
    /**
     * The WebView's callback for the current fullscreen view. It is cleared after use so it is
     * notified at most once from here.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation in force before fullscreen began, restored on exit.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that hardenWebView
        // reads.
        registerPlugin(ZenkaiUpdaterPlugin.class);
        registerPlugin(ZenkaiDownloaderPlugin.class);
        registerPlugin(ZenkaiNotificationsPlugin.class);
        registerPlugin(ZenkaiSpeechPlugin.class);
        super.onCreate(savedInstanceState);
        hardenWebView();
    }

    private void hardenWebView() {
        // If the bridge or WebView was not created, the WebView keeps its default clients and no
        // blocking applies.
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView webView = bridge.getWebView();
        // The server URL is captured once here and used by every later isAppOrigin and shouldBlock
        // call.
        final String serverUrl = bridge.getServerUrl();
        WebSettings settings = webView.getSettings();
        // These two settings, together with onCreateWindow returning false below, stop pages from
        // opening pop-up windows.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets media start without a tap, so embedded players can begin playback on their own.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Only https downloads are queued. Other URLs are dropped without any message.
            if (url == null || !url.startsWith("https://")) return;
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.addRequestHeader("User-Agent", userAgent);
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setTitle(filename);
                request.setDescription("Downloading via Zenkai");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under the file name guessed from the URL,
                // Content-Disposition and MIME type. A failure while building or queueing the
                // request is shown as a toast.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (dm != null) {
                    dm.enqueue(request);
                    Toast.makeText(this, "Downloading " + filename, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Could not start download: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Subclasses the bridge's client so that requests which are not blocked still reach the
        // bridge's own handling.
        webView.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Blocked sub-resources get the empty 204 instead of a network request.
                if (request != null && AdBlocker.shouldBlock(request.getUrl(), serverUrl)) {
                    return AdBlocker.emptyBlockedResponse();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so a request with no URL never navigates.
                if (request == null || request.getUrl() == null) return true;
                Uri url = request.getUrl();
                // The app's own origin goes to the bridge before any block check.
                if (AdBlocker.isAppOrigin(url, serverUrl)) return super.shouldOverrideUrlLoading(view, request);
                if (AdBlocker.shouldBlock(url, serverUrl)) return true;
                // Sub-frame navigations that were not blocked go to the bridge.
                if (!request.isForMainFrame()) return super.shouldOverrideUrlLoading(view, request);
                // Main-frame navigation away from the app: only whitelisted links open externally.
                if (AdBlocker.isSafeExternalLink(url)) {
                    // Whitelisted links open in an outside browsable app. If no app can handle the
                    // link, the exception is swallowed.
                    try { Intent intent = new Intent(Intent.ACTION_VIEW, url); intent.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(intent); } catch (Exception ignored) {}
                }
                // Main-frame navigation away from the app is always cancelled inside the WebView,
                // whether or not it was opened externally.
                return true;
            }
        });
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only one fullscreen view is kept. A second request is dismissed at once through
                // its own callback.
                if (customFullscreenView != null) { callback.onCustomViewHidden(); return; }
                // The current orientation is saved before it is forced to landscape, so
                // exitCustomFullscreen can restore it.
                customFullscreenView = view; customViewCallback = callback; savedOrientation = getRequestedOrientation();
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                view.setBackgroundColor(Color.BLACK);
                // The video view is laid over the whole decor view above the WebView, filled black
                // behind it.
                decor.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setSystemBarsHidden(true);
            }
            // The WebView ending fullscreen takes the same path as the back button.
            @Override public void onHideCustomView() { exitCustomFullscreen(); }
            // Returning false tells the WebView that no new window was created.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) { return false; }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture needs API 26 (O) and is offered only while a fullscreen video is
        // showing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || customFullscreenView == null) return;
        try {
            // Fixed 16:9 aspect ratio for the picture-in-picture window. A failure to enter it is
            // ignored.
            PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build();
            enterPictureInPictureMode(params);
        } catch (Exception ignored) {}
    }

    private void exitCustomFullscreen() {
        // The null check makes repeated calls harmless. Calls can come from onHideCustomView and
        // from the back button.
        if (customFullscreenView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(customFullscreenView);
        customFullscreenView = null;
        // The callback is nulled after use so it is never notified twice.
        if (customViewCallback != null) { customViewCallback.onCustomViewHidden(); customViewCallback = null; }
        setSystemBarsHidden(false);
        // Puts back the orientation saved in onShowCustomView.
        setRequestedOrientation(savedOrientation);
    }

    private void setSystemBarsHidden(boolean hidden) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) return;
        // When hidden, the bars can reappear briefly with a swipe and then hide again.
        if (hidden) { controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsetsCompat.Type.systemBars()); }
        else controller.show(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onBackPressed() {
        // While a video is fullscreen, Back only leaves fullscreen and does not close or navigate
        // the activity.
        if (customFullscreenView != null) { exitCustomFullscreen(); return; }
        super.onBackPressed();
    }
}
