/*
 * The launcher: shows the shop's pages in a WebView at ?view= the whitelisted view of the opening
 * intent, and serves the page through the CustomerApp JavaScript interface, which acts only while
 * the page is trusted and runs each call on the UI thread. It routes activity and permission
 * results to the SMS code, scanner, file picker, payment and notification prompter, and asks for
 * the phone's credential first when the app lock is on.
 */
package in.ixtenix.erp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes for the file picker and the payment screen. onActivityResult tells them apart
     * from the scanner's and the SMS code's own codes.
     */
    static final int FILE_REQUEST = 7602;
    static final int PAYMENT_REQUEST = 7603;
    /** The open shop page, which MobileFeatures.sync and the page's results reach. */
    static WebView page;
    private WebView web;
    private NotificationPermissionPrompter prompter;
    /**
     * The page's pending file-input callback. At most one is held at a time, and answer() gives it
     * a result and clears it.
     */
    private ValueCallback<Uri[]> files;

    /** Sends a window event with the given detail, if the open page is the shop's own. */
    static void dispatch(String event, JSONObject detail) {
        // A missing page and an untrusted URL both drop the event silently, so callers need no
        // checks of their own.
        if (page == null || !MobileFeatures.trusted(page.getUrl())) return;
        // JSONObject.quote turns the event name into a JavaScript string literal, and the detail's
        // JSON text serves as an object literal. For example, the script becomes
        // window.dispatchEvent(new CustomEvent("cv-payment",{detail:{"status":"paid"}})).
        page.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ",{detail:" + detail + "}));", null);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A chooser still open from an earlier request is answered with null first, so its
                // callback is not left waiting once the new one replaces it.
                if (files != null) files.onReceiveValue(null);
                files = callback;
                // The scanner is offered first. The runnable is the fallback that opens the page's
                // own picker intent, and if the phone has no app for that intent, the page gets a
                // null answer.
                PrescriptionScanner.start(MainActivity.this, () -> {
                    try { startActivityForResult(params.createIntent(), FILE_REQUEST); }
                    catch (ActivityNotFoundException e) { answer(null); }
                });
                // Returning true tells the WebView that this code will call the callback.
                return true;
            }
        });
        web.addJavascriptInterface(new Bridge(), "CustomerApp");
        setContentView(web);
        // The static reference is what dispatch and sync reach. onDestroy clears it only while it
        // still points at this activity's WebView.
        page = web;
        prompter = new NotificationPermissionPrompter(this);
        // The lock prompt starts before the first load, so the page is hidden before anything
        // shows.
        if (MobileFeatures.prefs(this).getBoolean("biometric", false)) unlock();
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent keeps getIntent current. The reload moves the page to the new
        // intent's view, such as the view of a tapped notice.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // The requested view passes through safeView before it is placed in the query string.
        web.loadUrl(MobileFeatures.ORIGIN + "/?view=" + ErpMessagingService.safeView(intent.getStringExtra("view")));
    }

    /** Hides the page until the phone's biometric or screen lock is confirmed. */
    private void unlock() {
        web.setVisibility(View.INVISIBLE);
        // While this flag is set, onResume does not prompt about notifications. Only a successful
        // unlock shows the page and starts that prompt.
        MobileFeatures.authenticating = true;
        new BiometricPrompt.Builder(this)
                .setTitle("Unlock " + MobileFeatures.appName())
                .setAllowedAuthenticators(MobileFeatures.UNLOCK)
                .build()
                .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        MobileFeatures.authenticating = false;
                        web.setVisibility(View.VISIBLE);
                        prompter.onOpening();
                    }
                    // An error or cancel clears the flag but leaves the page invisible for the
                    // rest of this activity's life.
                    @Override public void onAuthenticationError(int code, CharSequence message) {
                        MobileFeatures.authenticating = false;
                    }
                });
    }

    @Override protected void onResume() {
        super.onResume();
        // Each resume counts as an opening for the prompter unless the lock prompt is up. The
        // policy behind the prompter decides whether anything is asked.
        if (!MobileFeatures.authenticating) prompter.onOpening();
    }

    @Override protected void onStop() {
        prompter.onStopped();
        super.onStop();
    }

    @Override protected void onDestroy() {
        CustomerSmsOtp.destroy(this);
        prompter.destroy();
        // A newer MainActivity may have replaced the static page. Only this activity's own WebView
        // is cleared.
        if (page == web) page = null;
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Results for any other request code are ignored here.
        if (requestCode == NotificationPermissionPrompter.REQUEST) prompter.onResult(results);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SMS code handler looks first and consumes the results that are its own.
        if (CustomerSmsOtp.result(requestCode, resultCode, data)) return;
        boolean ok = resultCode == RESULT_OK;
        // A cancelled scan answers null, which tells the page that no file was chosen.
        if (requestCode == PrescriptionScanner.REQUEST) answer(ok ? PrescriptionScanner.document(data) : null);
        else if (requestCode == FILE_REQUEST) answer(ok && data != null ? data.getData() : null);
        else if (requestCode == PAYMENT_REQUEST) {
            try { dispatch("cv-payment", new JSONObject().put("status", ok ? "paid" : "cancelled")); }
            catch (Exception ignored) {}
        }
    }

    /** Hands the page's file input its one file, or nothing for a cancelled pick. */
    private void answer(Uri uri) {
        // Without a pending chooser, for example after a second result for the same pick, nothing
        // is sent.
        if (files == null) return;
        files.onReceiveValue(uri == null ? null : new Uri[]{uri});
        files = null;
    }

    /** The page's calls, taken on the UI thread and only from the shop's own page. */
    final class Bridge {
        private void run(Runnable action) {
            // JavaScript interface methods arrive off the UI thread, so the URL check runs on the
            // UI thread at the moment of the call. A call that reaches it after the page has moved
            // to an untrusted URL is dropped.
            runOnUiThread(() -> { if (MobileFeatures.trusted(web.getUrl())) action.run(); });
        }

        @JavascriptInterface public void signIn(String user) {
            run(() -> MobileFeatures.prefs(MainActivity.this).edit().putString("user", user).apply());
        }

        @JavascriptInterface public void signOut() {
            run(() -> {
                var p = MobileFeatures.prefs(MainActivity.this);
                // commit writes at once while holding notificationLock, so the user is gone from
                // storage before the notices are cleared.
                synchronized (MobileFeatures.notificationLock) { p.edit().remove("user").commit(); }
                ErpMessagingService.clear(MainActivity.this);
                // The page is told of the sign-out with the stored token. paused is true whenever
                // alerts are not allowed.
                MobileFeatures.sync(MainActivity.this, p.getString("token", null), !MobileFeatures.alertsAllowed(MainActivity.this), true);
            });
        }

        @JavascriptInterface public void notificationSettings() {
            run(() -> {
                try {
                    var detail = new JSONObject();
                    // Each known category is reported with its stored choice or its default. For
                    // example, an unset orders reads true and an unset offers reads false.
                    for (var key : ErpMessagingService.KEYS) detail.put(key, MobileFeatures.prefs(MainActivity.this)
                            .getBoolean("notify_" + key, MobileFeatures.categoryDefault(key)));
                    dispatch("cv-notification-settings", detail);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void setCategory(String key, boolean on) {
            run(() -> {
                // Keys outside ErpMessagingService.KEYS are ignored, so the page can write no
                // other notify_ preference.
                if (java.util.Arrays.asList(ErpMessagingService.KEYS).contains(key))
                    MobileFeatures.prefs(MainActivity.this).edit().putBoolean("notify_" + key, on).apply();
            });
        }

        @JavascriptInterface public void smsOtpBegin(String request) {
            run(() -> CustomerSmsOtp.begin(MainActivity.this, web, request));
        }

        @JavascriptInterface public void smsOtpCancel(String request) {
            run(() -> CustomerSmsOtp.cancel(request));
        }

        @JavascriptInterface public void pay(String options) {
            // The options string goes to the payment screen unparsed. Its result returns under
            // PAYMENT_REQUEST and becomes a cv-payment event.
            run(() -> startActivityForResult(new Intent(MainActivity.this, RazorpayPaymentActivity.class)
                    .putExtra("options", options), PAYMENT_REQUEST));
        }

        @JavascriptInterface public void requestNotifications() { run(() -> prompter.requestNow()); }

        @JavascriptInterface public void openNotificationSettings() { run(() -> prompter.openPhoneSettings()); }

        @JavascriptInterface public void settings() { run(() -> ErpSettingsSheet.show(MainActivity.this)); }
    }
}
