/*
 * Drives ZenkaiNotifications through the bridge and checks the permission state it reports, the
 * channel it creates and the notifications it posts. requestAndAnswer plays the web page and the
 * system dialog in turn. It posts the call, waits for the permission request and confirms no
 * answer went out yet. It then delivers the grant or refusal and waits for the plugin's reply.
 */
package app.otaku.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZenkaiNotificationsPluginTest {
    private MainActivity activity;
    private WebView webView;
    private NotificationManager manager;

    @Before
    public void launch() {
        activity = LaunchedApp.launch().get();
        webView = activity.getBridge().getWebView();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private JSONObject call(String method, String options) throws Exception {
        return LaunchedApp.call(webView, "ZenkaiNotifications", method, options);
    }

    /**
     * Calls a permission method with no options and returns its data.permission string, which is
     * default, granted or denied.
     */
    private String permission(String method) throws Exception {
        return call(method, "{}").getJSONObject("data").getString("permission");
    }

    /** Asks for the permission as the web page does and answers the system dialog. */
    private String requestAndAnswer(int grantResult) throws Exception {
        String callbackId = LaunchedApp.post(webView, "ZenkaiNotifications", "requestPermission", "{}");
        ShadowActivity.PermissionsRequest dialog;
        // Polls up to 500 times, 10 ms apart (about five seconds), for the permission dialog to be
        // requested.
        for (int tries = 0; (dialog = shadowOf(activity).getLastRequestedPermission()) == null && tries < 500; tries++) {
            Thread.sleep(10);
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, dialog.requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the dialog is answered the call must stay open, so no evaluated JavaScript may
        // name its callback id yet.
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains('"' + callbackId + '"'));
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded on the application before the result is delivered, so the
            // plugin's own check then reads granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[] {grantResult});
        return LaunchedApp.answer(webView, callbackId).getJSONObject("data").getString("permission");
    }

    @Test
    public void grantedNotificationsArePostedAndOpenTheApp() throws Exception {
        // Startup has already created the zenkai_episodes channel with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("zenkai_episodes").getImportance());
        assertEquals("granted", requestAndAnswer(PackageManager.PERMISSION_GRANTED));

        // A blank title falls back to Zenkai, the given id and tag are used as they are, and
        // tapping the notification opens MainActivity.
        JSONObject shown = call("showNotification", "{\"title\":\" \",\"body\":\"Episode 2 is out\",\"tag\":\"ep\",\"id\":7}");
        assertEquals(7, shown.getJSONObject("data").getInt("id"));
        Notification notification = shadowOf(manager).getNotification("ep", 7);
        assertEquals("Zenkai", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 2 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        JSONObject tagged = call("showNotification", "{\"title\":\"New\",\"tag\":\"show-1\"}");
        // Without an id, the tag's hashCode with the sign bit cleared becomes the id, so the id is
        // never negative.
        int tagId = "show-1".hashCode() & 0x7fffffff;
        assertEquals(tagId, tagged.getJSONObject("data").getInt("id"));
        assertNotNull(shadowOf(manager).getNotification("show-1", tagId));
    }

    @Test
    public void permissionIsDefaultUntilAskedAndDeniedWhenRefusedOrSwitchedOff() throws Exception {
        // Before any request the state is default, and posting is refused.
        assertEquals("default", permission("checkPermission"));
        assertEquals("Notification permission not granted.", LaunchedApp.error(call("showNotification", "{\"title\":\"x\"}")));
        assertEquals("denied", requestAndAnswer(PackageManager.PERMISSION_DENIED));
        assertEquals("denied", permission("checkPermission"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", permission("checkPermission"));
        // Even with the permission granted, switched-off notifications make both permission
        // methods answer denied, and nothing is posted.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("denied", permission("checkPermission"));
        assertEquals("denied", permission("requestPermission"));
        assertFalse(call("showNotification", "{\"title\":\"x\"}").getBoolean("success"));
        assertEquals(0, shadowOf(manager).size());
    }
}
