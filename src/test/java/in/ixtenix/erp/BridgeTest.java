/*
 * Robolectric tests that call MainActivity's CustomerApp bridge object directly, as the page
 * would. Results are read from preferences, the notification manager, activities started for a
 * result, and the last script the shadow WebView evaluated. Each test builds a fresh activity with
 * the notification permission already granted. File and payment tests also feed activity results
 * back by hand to check what the page is sent.
 */
package in.ixtenix.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Sign in and out, opt-ins, SMS codes, scans and payments, called through the page's CustomerApp interface as the shop page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  MainActivity activity;
  ShadowWebView web;
  MainActivity.Bridge bridge;
  Uri[] files;

  @Before public void openShop() {
    // The permission is granted before the activity is built, so it is already held when the
    // activity opens.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf(MainActivity.page);
    // This is the same object the page reaches under the name CustomerApp.
    bridge = (MainActivity.Bridge) web.getJavascriptInterface("CustomerApp");
  }

  static Uri uri(String name) { return Uri.parse("content://docs/" + name); }

  @Test public void signInAndOutOnlyFromTheShopPage() {
    var p = MobileFeatures.prefs(activity);
    bridge.signIn("alice");
    // A notice is posted first so that sign-out has something to clear.
    Robolectric.setupService(ErpMessagingService.class).onMessageReceived(PushTest.message());
    assertEquals(1, shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size());
    bridge.signOut();
    // sync posts to the main looper, so the looper must run before the cv-push-token script can be
    // seen.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(p.contains("user"));
    assertEquals(0, shadowOf(activity.getSystemService(android.app.NotificationManager.class)).size());
    assertTrue(web.getLastEvaluatedJavascript().contains("\"signedOut\":true"));
    // Plain http and a host that only begins with the shop's host both fail trusted(), so sign-in
    // must store nothing.
    for (var url : new String[]{"http://shop.northwind-chemists.example/", "https://shop.northwind-chemists.example.evil.example/"}) {
      MainActivity.page.loadUrl(url);
      bridge.signIn("mallory");
      assertFalse(p.contains("user"));
    }
  }

  @Test public void categoryOptInsWriteOnlyKnownKeys() {
    bridge.setCategory("refill", true);
    bridge.setCategory("orders", false);
    bridge.setCategory("admin", true);
    assertFalse(MobileFeatures.prefs(activity).contains("notify_admin"));
    bridge.notificationSettings();
    // Expected: orders is false and refill is true as set, delivery and payments are on by
    // default, and offers is off by default.
    assertTrue(web.getLastEvaluatedJavascript().contains(
        "{\"orders\":false,\"delivery\":true,\"payments\":true,\"refill\":true,\"offers\":false}"));
  }

  @Test public void smsCodeRequestGetsPlayServicesAnswer() throws Exception {
    var before = web.getLastEvaluatedJavascript();
    bridge.smsOtpBegin("not-a-request-id");
    // A value not shaped like a request id must produce no script at all.
    assertEquals(before, web.getLastEvaluatedJavascript());
    var id = "0123abcd-0123-4567-89ab-0123456789ab";
    bridge.smsOtpBegin(id);
    // Polls up to 50 times at 100 ms, about five seconds, running the main looper each time,
    // because the answer arrives asynchronously.
    for (int i = 0; i < 50 && !web.getLastEvaluatedJavascript().contains(id); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(web.getLastEvaluatedJavascript().contains("\"cv-sms-otp-status\",{detail:{request:\"" + id + "\",status:\"unavailable\"}"));
    before = web.getLastEvaluatedJavascript();
    // A later result under the SMS request code must send the page nothing more.
    activity.onActivityResult(CustomerSmsOtp.REQUEST, Activity.RESULT_OK, new Intent());
    assertEquals(before, web.getLastEvaluatedJavascript());
  }

  void chooseFile() {
    // The callback stores whatever the page would receive in files.
    web.getWebChromeClient().onShowFileChooser(MainActivity.page, value -> files = value, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
    // Running the looper lets anything the scanner start posted happen before the test checks the
    // started activity.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void prescriptionScanOrPickedFileAnswersTheFileInput() {
    chooseFile();
    assertEquals(PrescriptionScanner.REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    var clip = ClipData.newRawUri("", uri("p1.jpg"));
    clip.addItem(new ClipData.Item(uri("p2.jpg")));
    clip.addItem(new ClipData.Item(uri("scan.pdf")));
    var scan = new Intent();
    scan.setClipData(clip);
    activity.onActivityResult(PrescriptionScanner.REQUEST, Activity.RESULT_OK, scan);
    // From a clip of two images and a PDF, only the PDF reaches the page.
    assertArrayEquals(new Uri[]{uri("scan.pdf")}, files);
    chooseFile();
    // A result with no clip falls back to the intent's data URI.
    activity.onActivityResult(PrescriptionScanner.REQUEST, Activity.RESULT_OK, new Intent().setData(uri("p1.jpg")));
    assertArrayEquals(new Uri[]{uri("p1.jpg")}, files);
    chooseFile();
    activity.onActivityResult(MainActivity.FILE_REQUEST, Activity.RESULT_OK, new Intent().setData(uri("photo.jpg")));
    assertArrayEquals(new Uri[]{uri("photo.jpg")}, files);
    chooseFile();
    // A cancelled pick gives the page null rather than an empty array.
    activity.onActivityResult(MainActivity.FILE_REQUEST, Activity.RESULT_CANCELED, null);
    assertNull(files);
  }

  String pay(long amount) {
    bridge.pay("{\"keyId\":\"rzp_test_abc\",\"orderId\":\"order_1\",\"amount\":" + amount + ",\"currency\":\"INR\"}");
    var request = shadowOf(activity).getNextStartedActivityForResult().intent;
    var payment = Robolectric.buildActivity(RazorpayPaymentActivity.class, request).setup().get();
    var checkout = shadowOf(payment).getNextStartedActivityForResult();
    // A zero amount must open no checkout, while a positive one must open it.
    assertEquals(amount > 0, checkout != null);
    if (checkout != null) {
      assertEquals("com.razorpay.CheckoutActivity", checkout.intent.getComponent().getClassName());
      // The checkout is cancelled, then the payment screen's own result code is relayed back to
      // MainActivity.
      shadowOf(payment).receiveResult(checkout.intent, Activity.RESULT_CANCELED, null);
    }
    assertTrue(payment.isFinishing());
    shadowOf(activity).receiveResult(request, shadowOf(payment).getResultCode(), null);
    return web.getLastEvaluatedJavascript();
  }

  @Test public void paymentOutcomeReachesThePage() {
    assertTrue(pay(0).contains("\"cancelled\""));
    assertTrue(pay(100).contains("\"cancelled\""));
    // RESULT_OK maps to paid even with no data intent.
    activity.onActivityResult(MainActivity.PAYMENT_REQUEST, Activity.RESULT_OK, null);
    assertTrue(web.getLastEvaluatedJavascript().contains("{\"status\":\"paid\"}"));
  }
}
