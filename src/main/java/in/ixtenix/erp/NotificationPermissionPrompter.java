/*
 * Decides on each app opening whether notifications can run and, if not, how to ask for them. It
 * checks the app-level notification switch and, from API 33, the POST_NOTIFICATIONS runtime grant.
 * When both hold, it activates notifications. Otherwise it pauses them and lets
 * NotificationPermissionPolicy choose between doing nothing, a system permission request and a
 * dialog that leads to phone settings. The host must route the permission result with code REQUEST
 * to onResult and call destroy when it is torn down; the policy and the reminder dialog are the
 * state shared across these calls.
 */
package in.ixtenix.erp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

/** Prompts for notification permission when the app is opened. */
final class NotificationPermissionPrompter {
    static final int REQUEST = 5108;
    private final Activity activity;
    private final NotificationPermissionPolicy policy =
            new NotificationPermissionPolicy();
    private AlertDialog reminder;

    NotificationPermissionPrompter(Activity activity) { this.activity = activity; }

    /**
     * Below API 33 there is no runtime notification permission, so only the app-level switch
     * counts; for example, API 32 with notifications enabled returns true.
     */
    static boolean permitted(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    void onOpening() {
        // A permission request or dialog on a finishing activity would have no live window to
        // attach to.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean appNotifications = activity.getSystemService(
                NotificationManager.class).areNotificationsEnabled();
        boolean systemPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (appNotifications && systemPermitted) {
            policy.onOpening(Build.VERSION.SDK_INT, true, true, true,
                    false, false);
            MobileFeatures.activateNotifications(activity);
            return;
        }
        // Counts as decided if either stored flag is set; onResult writes the first one.
        boolean alreadyDecided = MobileFeatures.prefs(activity).getBoolean("notification_decided", false)
                || MobileFeatures.prefs(activity).getBoolean("push", false);
        // Notifications stay paused whatever action follows, until onResult or a later opening
        // finds them permitted.
        MobileFeatures.pauseNotifications(activity);
        // Rationale is only queried from API 33, where the runtime permission exists.
        boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        NotificationPermissionPolicy.Action action = policy.onOpening(
                Build.VERSION.SDK_INT, appNotifications, systemPermitted, alreadyDecided, showRationale,
                reminder != null && reminder.isShowing());
        if (action == NotificationPermissionPolicy.Action.NONE) return;
        if (action == NotificationPermissionPolicy.Action.REQUEST_SYSTEM) {
            // The grant array for this request must be passed to onResult.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
        } else showSettingsReminder();
    }

    void onStopped() { policy.onStopped(MobileFeatures.authenticating); }

    void onResult(int[] results) {
        policy.permissionResult();
        // An empty array, which Android delivers when the request is interrupted, leaves the
        // decision unrecorded.
        if (results.length > 0) MobileFeatures.prefs(activity).edit().putBoolean("notification_decided", true).apply();
        // Rechecks the live state instead of trusting the results array, so the app-level switch
        // is covered too.
        if (permitted(activity)) MobileFeatures.activateNotifications(activity);
        else MobileFeatures.pauseNotifications(activity);
    }

    /**
     * The policy is updated first so that onOpening chooses its action with the new state.
     */
    void requestNow() { policy.requestNow(); onOpening(); }

    void openPhoneSettings() {
        policy.settingsOpened();
        // Tries app notification settings, then the app details screen, then falls back to a toast
        // with manual directions.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException direct) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                policy.settingsUnavailable();
                Toast.makeText(activity, "Open phone Settings → Apps → " + MobileFeatures.appName()
                        + " → Notifications", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showSettingsReminder() {
        reminder = new AlertDialog.Builder(activity)
                .setTitle("Allow " + MobileFeatures.appName() + " notifications")
                .setMessage("Notifications are off. Allow them for order confirmations, "
                        + "prescription review, delivery and pickup updates. Android requires "
                        + "you to allow notifications in phone settings. You can choose optional "
                        + "refill reminders separately.")
                .setNegativeButton("Not now", (dialog, which) -> { })
                .setPositiveButton("Open notification settings",
                        (dialog, which) -> openPhoneSettings())
                .create();
        // Clearing the field on any dismissal keeps onOpening's isShowing check and destroy from
        // using a closed dialog.
        reminder.setOnDismissListener(dialog -> reminder = null);
        reminder.show();
    }

    void destroy() {
        // Dismissing here keeps the dialog from outliving its activity's window.
        if (reminder != null) { reminder.dismiss(); reminder = null; }
    }
}
