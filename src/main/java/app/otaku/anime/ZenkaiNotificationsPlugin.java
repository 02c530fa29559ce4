/*
 * Shows local notifications on one high-importance channel and reports permission as "granted",
 * "denied" or "default". The channel is created on load and checked again before requests and
 * posts, and the check returns early once the channel exists. resolvePermissionString combines the
 * Android 13+ runtime POST_NOTIFICATIONS grant with the app-level notifications switch.
 * checkPermission, the permission callback and showNotification all rely on it. requestPermission
 * only opens the system dialog on Android 13+ when the runtime permission is missing, and
 * otherwise answers at once.
 */
package app.otaku.anime;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Native local-notification bridge backed by NotificationManager.
 *
 * Checks POST_NOTIFICATIONS on API 33+, and the app-level notifications
 * toggle on older Androids.
 */
@CapacitorPlugin(
        name = "ZenkaiNotifications",
        permissions = {
                @Permission(
                        alias = ZenkaiNotificationsPlugin.NOTIFICATION_PERMISSION_ALIAS,
                        strings = { "android.permission.POST_NOTIFICATIONS" }
                )
        }
)
public class ZenkaiNotificationsPlugin extends Plugin {

    // Links the annotation's POST_NOTIFICATIONS entry to getPermissionState and
    // requestPermissionForAlias; the annotation refers to this constant, so the two always match.
    static final String NOTIFICATION_PERMISSION_ALIAS = "notifications";
    private static final String CHANNEL_ID = "zenkai_episodes";
    private static final String CHANNEL_NAME = "Episode Alerts";
    private static final String CHANNEL_DESC = "Notifications for new anime episodes and reminders";

    @Override
    public void load() {
        ensureNotificationChannel();
    }

    // Channels exist only from Android 8; below that this does nothing. Because it returns early
    // once the id exists, later changes to the name, description or importance here never reach
    // devices that already have the channel.
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Context context = getContext();
        if (context == null) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(CHANNEL_DESC);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    // On Android 13+, when the runtime check fails, Capacitor's stored state decides: GRANTED
    // still depends on the app switch, DENIED gives "denied", and any other state gives "default".
    // When the runtime check passes, or on older versions, the app-level switch alone decides. A
    // null context gives "denied".
    private String resolvePermissionString() {
        Context context = getContext();
        if (context == null) return "denied";

        boolean appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean runtimeGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            if (!runtimeGranted) {
                PermissionState state = getPermissionState(NOTIFICATION_PERMISSION_ALIAS);
                if (state == PermissionState.GRANTED) {
                    return appEnabled ? "granted" : "denied";
                }
                if (state == PermissionState.DENIED) {
                    return "denied";
                }
                return "default";
            }
            return appEnabled ? "granted" : "denied";
        }

        return appEnabled ? "granted" : "denied";
    }

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", resolvePermissionString());
        call.resolve(result);
    }

    // When the permission is already granted on Android 13+, it answers without a dialog but still
    // reports "denied" if notifications are switched off for the app, since the dialog cannot
    // change that. Otherwise the result arrives later in notificationsPermsCallback. Below Android
    // 13 there is nothing to request, so it reports the current state.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        ensureNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = getContext();
            boolean runtimeGranted = context != null
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            if (runtimeGranted) {
                JSObject result = new JSObject();
                result.put(
                        "permission",
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                                ? "granted" : "denied"
                );
                call.resolve(result);
                return;
            }
            requestPermissionForAlias(NOTIFICATION_PERMISSION_ALIAS, call, "notificationsPermsCallback");
            return;
        }

        JSObject result = new JSObject();
        result.put("permission", resolvePermissionString());
        call.resolve(result);
    }

    // Capacitor calls this with the same call after the dialog closes. It reads the state again
    // rather than trusting the dialog, so a grant while app notifications are off still gives
    // "denied".
    @PermissionCallback
    private void notificationsPermsCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", resolvePermissionString());
        call.resolve(result);
    }

    // The call is rejected unless resolvePermissionString gives exactly "granted".
    @PluginMethod
    public void showNotification(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Android context unavailable.");
            return;
        }

        ensureNotificationChannel();

        if (!"granted".equals(resolvePermissionString())) {
            call.reject("Notification permission not granted.");
            return;
        }

        // A missing or blank title falls back to "Zenkai", and the body defaults to empty.
        String title = call.getString("title", "Zenkai");
        if (title == null || title.trim().isEmpty()) title = "Zenkai";
        String body = call.getString("body", "");
        if (body == null) body = "";
        String tag = call.getString("tag", null);
        // An explicit id wins. Otherwise a tag's hashCode is masked to be non-negative, so the
        // same tag always maps to the same id (e.g. -5 becomes 2147483643); without a tag, the low
        // 31 bits of the current time are used.
        int notificationId = call.getInt("id", tag != null && !tag.isEmpty()
                ? (tag.hashCode() & 0x7fffffff)
                : (int) (System.currentTimeMillis() & 0x7fffffff));

        // Tapping the notification reopens MainActivity; SINGLE_TOP with CLEAR_TOP reuses an
        // existing instance instead of stacking a new one.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notificationId as the request code keeps the PendingIntents of different
        // notifications apart. FLAG_IMMUTABLE states the mutability that Android 12+ requires.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The app icon serves as the small icon, with a system info icon when the app has none.
        int smallIconRes = context.getApplicationInfo().icon != 0
                ? context.getApplicationInfo().icon
                : android.R.drawable.ic_dialog_info;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // With a tag, the pair of tag and id identifies the notification, so a later post with
            // the same pair replaces it.
            if (tag != null && !tag.isEmpty()) {
                manager.notify(tag, notificationId, builder.build());
            } else {
                manager.notify(notificationId, builder.build());
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("id", notificationId);
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Notification permission denied by Android.");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Could not display notification.");
        }
    }
}
