/*
 * Bridges the SMS User Consent API to a WebView for one-time codes. begin registers a receiver and
 * a five-minute timeout for a single request id, reporting "ready", "timeout" or "unavailable" as
 * cv-sms-otp-status events. When a matching SMS arrives, the consent prompt is launched with
 * REQUEST. result then extracts one six-digit code and dispatches it as a cv-sms-otp event, or
 * reports "cancelled". All state is static and shared: request and expires identify the live
 * request, and shownRequest marks a prompt on screen and outlives clear. The owning activity is
 * expected to forward its activity results to result and to call destroy.
 */
package in.ixtenix.erp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CustomerSmsOtp {
  static final int REQUEST = 5142;
  /**
   * Timeouts run on the main thread, where the WebView is driven.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Activity whose context registered the receiver; clear unregisters through it.
   */
  private static Activity owner;
  private static Activity consentOwner;
  private static WebView web;
  private static String request;
  /**
   * Request id whose consent prompt is on screen; blocks further begin calls until result or
   * destroy resets it.
   */
  private static String shownRequest;
  private static long expires;
  private static BroadcastReceiver receiver;
  private static Runnable timeout;

  /**
   * Builds a window CustomEvent whose detail holds the request id and one named value. Event, id
   * and value are JSON-quoted, but key is inserted as written, so callers pass only fixed names.
   * Nothing is sent when the view is null or its current URL fails MobileFeatures.trusted.
   */
  private static void emit(WebView view, String event, String requestId, String key, String value) {
    if (view == null || !MobileFeatures.trusted(view.getUrl())) return;
    String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) +
      ",{detail:{request:" + JSONObject.quote(requestId) + "," + key + ":" + JSONObject.quote(value) + "}}));";
    view.evaluateJavascript(script, null);
  }

  static void begin(Activity activity, WebView view, String requestId) {
    // Ids not made of exactly 36 lowercase hex digits or hyphens are ignored without any event.
    if (view == null || !MobileFeatures.trusted(view.getUrl()) || requestId == null || !requestId.matches("[a-f0-9-]{36}")) return;
    // A prompt already on screen keeps its state, and the new request is refused.
    if (shownRequest != null) { emit(view, "cv-sms-otp-status", requestId, "status", "unavailable"); return; }
    // Any earlier pending request and its receiver are dropped before this one takes over.
    clear();
    owner = activity;
    web = view;
    request = requestId;
    // 300000 ms is five minutes on the monotonic clock, so wall-clock changes do not move the
    // expiry.
    expires = SystemClock.elapsedRealtime() + 300000L;
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The captured requestId stops a receiver from acting once a newer begin or a clear has
        // replaced the request.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || !requestId.equals(request) || SystemClock.elapsedRealtime() > expires) return;
        Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
        if (status == null) return;
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
          Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
          if (consent == null || shownRequest != null) return;
          // Marked before launching so result can match the prompt's answer to this request.
          shownRequest = requestId;
          consentOwner = activity;
          try { activity.startActivityForResult(consent, REQUEST); }
          catch (Exception ignored) { shownRequest = null; consentOwner = null; emit(web, "cv-sms-otp-status", requestId, "status", "unavailable"); clear(); }
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) { emit(web, "cv-sms-otp-status", requestId, "status", "timeout"); clear(); }
      }
    };
    try {
      // Exported, but only senders holding SmsRetriever.SEND_PERMISSION can deliver to it.
      ContextCompat.registerReceiver(activity, receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
      timeout = () -> { if (requestId.equals(request)) { emit(web, "cv-sms-otp-status", requestId, "status", "timeout"); clear(); } };
      handler.postDelayed(timeout, 300000L);
      // A null sender means messages from any number may trigger the prompt.
      SmsRetriever.getClient(activity).startSmsUserConsent(null)
        .addOnSuccessListener(unused -> { if (requestId.equals(request)) emit(web, "cv-sms-otp-status", requestId, "status", "ready"); })
        .addOnFailureListener(error -> { if (requestId.equals(request)) { emit(web, "cv-sms-otp-status", requestId, "status", "unavailable"); clear(); } });
    } catch (Exception ignored) { emit(view, "cv-sms-otp-status", requestId, "status", "unavailable"); clear(); }
  }

  /**
   * Returns false for foreign request codes so the caller can handle them, and true otherwise even
   * when the answer is discarded.
   */
  static boolean result(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST) return false;
    String id = shownRequest;
    // The prompt markers are reset first so a new begin is allowed whatever the outcome.
    shownRequest = null;
    consentOwner = null;
    // Kept before clear nulls the shared field.
    WebView view = web;
    // A stale answer (request replaced, cancelled or expired) is dropped with no event.
    if (id == null || !id.equals(request) || SystemClock.elapsedRealtime() > expires) { clear(); return true; }
    String message = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) : null;
    String code = null;
    if (message != null && message.length() <= 2000) {
      // Accept only a message containing exactly one standalone six-digit code.
      Matcher matcher = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])").matcher(message);
      // A second match voids the first: "OTP 123456" gives 123456, "123456 or 654321" gives none,
      // and "1234567" never matches because of the digit lookarounds.
      if (matcher.find()) { code = matcher.group(); if (matcher.find()) code = null; }
    }
    clear();
    if (code != null) emit(view, "cv-sms-otp", id, "code", code);
    else emit(view, "cv-sms-otp-status", id, "status", "cancelled");
    return true;
  }

  /**
   * After a cancel, a prompt already on screen ends without an event, because result no longer
   * finds its request.
   */
  static void cancel(String requestId) {
    if (requestId != null && requestId.equals(request)) clear();
  }

  static void destroy(Activity activity) {
    // Also resets the prompt markers, which clear leaves alone, so a finished activity cannot
    // block later requests.
    if (owner == activity || consentOwner == activity) { clear(); shownRequest = null; consentOwner = null; }
  }

  /**
   * Removes the timeout, unregisters the receiver and forgets the request; unregister failures are
   * ignored.
   */
  private static void clear() {
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
    if (receiver != null && owner != null) { try { owner.unregisterReceiver(receiver); } catch (Exception ignored) {} }
    receiver = null;
    owner = null;
    web = null;
    request = null;
    expires = 0;
  }
}
