package app.otaku.anime;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app launched under Robolectric as a device would, and the web pages' end of its bridge. */
final class LaunchedApp {
    private static int lastCallbackId;

    private LaunchedApp() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Posts a plugin call to the bridge as the web pages do, and returns its callback id. */
    static String post(WebView webView, String pluginId, String method, String options) throws Exception {
        String callbackId = "cb" + ++lastCallbackId;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Waits for the bridge's window.Capacitor.fromNative answer to the call, or null if none came. */
    static JSONObject answer(WebView webView, String callbackId) throws Exception {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The message of a rejected call's answer. */
    static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    static JSONObject call(WebView webView, String pluginId, String method, String options) throws Exception {
        return answer(webView, post(webView, pluginId, method, options));
    }
}
