package app.otaku.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsLoadsAppAndHardensWebView() {
        MainActivity activity = LaunchedApp.launch().get();
        for (String plugin : new String[] {"ZenkaiUpdater", "ZenkaiDownloader", "ZenkaiNotifications", "ZenkaiSpeech"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        WebSettings settings = webView.getSettings();
        // Pop-up windows are refused both by setting and by script, and mixed content is never
        // allowed. Media may still play without a user gesture.
        assertFalse(settings.supportMultipleWindows());
        assertFalse(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertNotNull(shadowOf(webView).getDownloadListener());
        // Checking the enclosing class shows that both the WebViewClient and the WebChromeClient
        // are classes nested in MainActivity.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
    }
}
