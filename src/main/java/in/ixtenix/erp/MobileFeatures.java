/*
 * Shared state of the customer app: one preferences file for every key, whether alerts may run,
 * the per-category defaults, the shop's trusted origin, the push token's delivery to the open shop
 * page, and the app lock setting.
 */
package in.ixtenix.erp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

final class MobileFeatures {
  /** The shop's own origin; the only pages that may reach the app's bridge and events. */
  static final String ORIGIN = "https://shop.northwind-chemists.example";
  /** Credentials the app lock accepts: a fingerprint or face, or the phone's screen lock. */
  static final int UNLOCK = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
  static final Object notificationLock = new Object();
  /** True while the app lock's credential prompt is on screen. */
  static volatile boolean authenticating;
  private static Context app;

  private MobileFeatures() {}

  static void initialize(Context context) {
    app = context.getApplicationContext();
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("mobile_features", Context.MODE_PRIVATE);
  }

  static boolean alertsAllowed(Context context) {
    return prefs(context).getBoolean("push", false) && NotificationPermissionPrompter.permitted(context);
  }

  /** Order, delivery and payment notices are on until turned off; refills and offers are optional. */
  static boolean categoryDefault(String key) {
    return java.util.Arrays.asList("orders", "delivery", "payments").contains(key);
  }

  static boolean trusted(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url), origin = Uri.parse(ORIGIN);
    return "https".equals(uri.getScheme()) && origin.getHost().equals(uri.getHost()) && uri.getPort() == -1;
  }

  static void activateNotifications(Context context) {
    prefs(context).edit().putBoolean("push", true).apply();
    sync(context, prefs(context).getString("token", null), false, false);
  }

  static void pauseNotifications(Context context) {
    sync(context, prefs(context).getString("token", null), true, false);
  }

  /**
   * Tells the open shop page the push token and whether alerts are paused or the customer signed
   * out, as a "cv-push-token" window event; it runs on the main thread, where the WebView lives.
   */
  static void sync(Context context, String token, boolean paused, boolean signedOut) {
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        MainActivity.dispatch("cv-push-token", new JSONObject().put("token", token == null ? "" : token)
          .put("paused", paused).put("signedOut", signedOut));
      } catch (Exception ignored) {}
    });
  }

  static String appName() {
    return app.getString(R.string.app_name);
  }

  /** Turns the app lock on or off; it is turned on only where the phone has a credential to ask for. */
  static void customerBiometricSettings(Activity activity) {
    boolean on = prefs(activity).getBoolean("biometric", false);
    new AlertDialog.Builder(activity)
      .setTitle("App lock")
      .setMessage(on ? appName() + " asks for your fingerprint, face or screen lock when it opens."
        : "Ask for your fingerprint, face or screen lock when " + appName() + " opens?")
      .setNegativeButton("Cancel", null)
      .setPositiveButton(on ? "Turn off" : "Turn on", (dialog, which) -> {
        if (!on && activity.getSystemService(BiometricManager.class).canAuthenticate(UNLOCK) != BiometricManager.BIOMETRIC_SUCCESS) {
          Toast.makeText(activity, "Set a screen lock on this phone first", Toast.LENGTH_LONG).show();
          return;
        }
        prefs(activity).edit().putBoolean("biometric", !on).apply();
      })
      .show();
  }
}
