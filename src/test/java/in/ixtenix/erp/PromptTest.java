/*
 * Tests of NotificationPermissionPolicy's decisions, step by step, and of the prompt and the app
 * lock inside a running MainActivity. The policy tests pass sdk, app switch, system permission,
 * decided, rationale and reminder-showing flags directly, and call the lifecycle methods in order.
 * The activity tests grant or deny through Robolectric shadows, click the latest dialog, and drive
 * the shadow biometric prompt to success or error.
 */
package in.ixtenix.erp;

import static in.ixtenix.erp.NotificationPermissionPolicy.Action.NONE;
import static in.ixtenix.erp.NotificationPermissionPolicy.Action.REQUEST_SYSTEM;
import static in.ixtenix.erp.NotificationPermissionPolicy.Action.SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The notification permission prompt and the biometric app lock. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
  @Test public void policyAsksTheSystemOncePerOpening() {
    var policy = new NotificationPermissionPolicy();
    // With the app switch on and the system permitting, there is nothing to ask.
    assertEquals(NONE, policy.onOpening(33, true, true, true, false, false));
    // On API 33, with the app on and no decision yet, the policy asks the system and marks a
    // request in flight.
    assertEquals(REQUEST_SYSTEM, policy.onOpening(33, true, false, false, false, false));
    // While that request is in flight, a second opening gets nothing.
    assertEquals(NONE, policy.onOpening(33, true, false, false, false, false));
    policy.permissionResult();
    // After the result, the opening still counts as asked, so nothing is shown.
    assertEquals(NONE, policy.onOpening(33, true, false, true, true, false));
    // A stop caused by the lock prompt does not end the opening.
    policy.onStopped(true);
    assertEquals(NONE, policy.onOpening(33, true, false, true, true, false));
    policy.onStopped(false);
    // A real stop resets the opening, and a rationale lets the system request be used again.
    assertEquals(REQUEST_SYSTEM, policy.onOpening(33, true, false, true, true, false));
    policy.permissionResult();
    policy.requestNow();
    // requestNow forces a new ask. Because the user decided and there is no rationale, the system
    // will not ask, so the settings reminder is shown.
    assertEquals(SETTINGS, policy.onOpening(33, true, false, true, false, false));
  }

  @Test public void policyShowsTheSettingsReminderWhenAndroidWillNotAsk() {
    var policy = new NotificationPermissionPolicy();
    // Below API 33 the system request is never used. With the app switch off, the reminder is
    // shown even though the system permits.
    assertEquals(SETTINGS, policy.onOpening(32, false, true, false, false, false));
    policy.requestNow();
    // A reminder already on screen blocks a second one, even when forced.
    assertEquals(NONE, policy.onOpening(33, false, false, false, true, true));
    policy.settingsOpened();
    policy.onStopped(false);
    // The opening right after a visit to phone settings shows nothing, and the one after that asks
    // again.
    assertEquals(NONE, policy.onOpening(33, false, false, false, false, false));
    policy.onStopped(false);
    assertEquals(SETTINGS, policy.onOpening(33, false, false, false, false, false));
    policy.settingsOpened();
    // settingsUnavailable undoes the settings mark, so the next opening is not treated as coming
    // after settings.
    policy.settingsUnavailable();
    policy.onStopped(false);
    assertEquals(SETTINGS, policy.onOpening(33, true, false, true, false, false));
  }

  /**
   * Clicks the positive button, then runs the looper so its effects land.
   */
  static void confirmLatestDialog() {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void openingAsksForPermissionAndAGrantActivatesNotifications() {
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    var activity = controller.get();
    // The first opening, without the permission, asks for POST_NOTIFICATIONS.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(MobileFeatures.prefs(activity).getBoolean("push", false));
    shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A granted result is expected to turn on push and tell the page that alerts are not paused.
    activity.onRequestPermissionsResult(NotificationPermissionPrompter.REQUEST,
        new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(MobileFeatures.alertsAllowed(activity));
    assertTrue(shadowOf(MainActivity.page).getLastEvaluatedJavascript().contains("\"paused\":false"));
  }

  @Test public void permanentDenialShowsTheSettingsReminder() {
    // With a decision already stored, the system request is skipped and the reminder dialog shows
    // instead.
    MobileFeatures.prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("notification_decided", true).commit();
    var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    confirmLatestDialog();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    ((MainActivity.Bridge) shadowOf(MainActivity.page).getJavascriptInterface("CustomerApp")).requestNotifications();
    // Asking again through the bridge while the reminder is up leaves it on screen.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void appLockHidesThePageUntilThePhoneCredentialIsGiven() {
    var first = Robolectric.buildActivity(MainActivity.class).setup().get();
    var bridge = (MainActivity.Bridge) shadowOf(MainActivity.page).getJavascriptInterface("CustomerApp");
    ShadowBiometricManager phone = Shadow.extract(first.getSystemService(BiometricManager.class));
    // With no credential on the phone, turning the lock on must be refused.
    phone.setCanAuthenticate(false);
    bridge.settings();
    confirmLatestDialog();
    assertFalse(MobileFeatures.prefs(first).getBoolean("biometric", false));
    phone.setCanAuthenticate(true);
    bridge.settings();
    confirmLatestDialog();
    assertTrue(MobileFeatures.prefs(first).getBoolean("biometric", false));

    var locked = Robolectric.buildActivity(MainActivity.class).setup();
    // A new activity with the lock on starts with its page hidden and no permission request.
    assertEquals(View.INVISIBLE, MainActivity.page.getVisibility());
    assertTrue(MobileFeatures.authenticating);
    assertNull(shadowOf(locked.get()).getLastRequestedPermission());
    // The activity goes through stop and resume while the prompt is still up, then the prompt is
    // cancelled.
    locked.pause().stop().restart().start().resume();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt_ERROR_CANCELED, "cancelled");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(MobileFeatures.authenticating);
    // A cancelled unlock leaves the page hidden.
    assertEquals(View.INVISIBLE, MainActivity.page.getVisibility());

    var unlocked = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, MainActivity.page.getVisibility());
    // A successful unlock shows the page, and only then is the permission asked for.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(unlocked.get()).getLastRequestedPermission().requestedPermissions[0]);
  }

  static final int BiometricPrompt_ERROR_CANCELED = android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
}
