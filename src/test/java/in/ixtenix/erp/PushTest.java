/*
 * Robolectric tests that deliver RemoteMessages straight to ErpMessagingService with a signed-in
 * user and alerts allowed. They check which notices post, the channel and tag each one uses, and
 * which view tapping it opens. They also check which older, repeated or resolved notices are
 * dropped or cancelled, how new tokens reach the page, and that placed order widgets follow order
 * notices. message builds one default order notice, and each test overrides only the fields under
 * test.
 */
package in.ixtenix.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notices, opening them, the push token and the order widget. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /** SHA-256 hex of "alice". */
  static final String ALICE = "2bd806c97f0e00af1a1fc3328fa763a9269723c8db8fac4f93af71db186d6e90";
  /**
   * Entity id of the default notice. Posted notices are tagged "pharmacy_" plus this value.
   */
  static final String ENTITY = "0123456789abcdef01234567";
  ErpMessagingService service;
  NotificationManager manager;

  @Before public void signedInWithAlerts() {
    var app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Push is turned on and a user is signed in, so the default message passes every check.
    MobileFeatures.prefs(app).edit().putBoolean("push", true).putString("user", "alice").commit();
    service = Robolectric.setupService(ErpMessagingService.class);
    manager = app.getSystemService(NotificationManager.class);
  }

  /** A customer order notice for alice; pairs replace its fields, a null value removes one. */
  static RemoteMessage message(String... pairs) {
    Map<String, String> data = new HashMap<>(Map.of("audience", "customer", "recipient", ALICE, "category", "orders",
        "title", "Order packed", "id", "n1", "at", "1000", "entityId", ENTITY));
    // Arguments come as key, value pairs. For example, message("at", null) drops the time field.
    for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] == null) data.remove(pairs[i]); else data.put(pairs[i], pairs[i + 1]);
    return new RemoteMessage.Builder("shop@fcm").setData(data).build();
  }

  String postedTitle(String tag) {
    Notification n = shadowOf(manager).getNotification("pharmacy_" + tag, 0);
    return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
  }

  static String url() { return shadowOf(MainActivity.page).getLastLoadedUrl(); }

  @Test public void noticeIsPostedOnItsChannelAndOpensItsView() {
    service.onMessageReceived(message("category", "delivery", "view", "track"));
    // The notice is tagged by its entity and posted on its category's channel.
    Notification n = shadowOf(manager).getNotification("pharmacy_" + ENTITY, 0);
    assertEquals("pharmacy_delivery", n.getChannelId());
    var controller = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
    assertTrue(url().endsWith("?view=track"));

    // Without an entity id, the test expects the tag to fall back to the category. An unrecognised
    // view opens the notifications view.
    service.onMessageReceived(message("entityId", null, "view", "admin"));
    controller.newIntent(shadowOf(shadowOf(manager).getNotification("pharmacy_orders", 0).contentIntent).getSavedIntent());
    assertTrue(url().endsWith("?view=notifications"));
  }

  @Test public void noticesNotForThisCustomerPostNothing() {
    var p = MobileFeatures.prefs(service);
    // Each message below fails one check: wrong audience, a recipient differing only in case, an
    // optional category off by default, a category turned off, no user, or push off.
    service.onMessageReceived(message("audience", "staff"));
    service.onMessageReceived(message("recipient", ALICE.toUpperCase()));
    service.onMessageReceived(message("category", "refill"));
    p.edit().putBoolean("notify_orders", false).commit();
    service.onMessageReceived(message());
    p.edit().remove("notify_orders").remove("user").commit();
    service.onMessageReceived(message());
    p.edit().putString("user", "alice").putBoolean("push", false).commit();
    service.onMessageReceived(message());
    assertEquals(0, shadowOf(manager).size());
    p.edit().putBoolean("push", true).putBoolean("notify_refill", true).commit();
    // Once its category is opted in, the same refill notice posts.
    service.onMessageReceived(message("category", "refill"));
    assertEquals(1, shadowOf(manager).size());
  }

  @Test public void olderOrRepeatedNoticesAreDroppedAndResolvedCancels() {
    service.onMessageReceived(message());
    // An older time, a repeated id even with a newer time, and a missing time are all expected to
    // leave the first notice in place.
    service.onMessageReceived(message("id", "n2", "at", "900", "title", "older"));
    service.onMessageReceived(message("at", "2000", "title", "repeated"));
    service.onMessageReceived(message("id", "n3", "at", null, "title", "no time"));
    assertEquals("Order packed", postedTitle(ENTITY));
    // A new id with the same time replaces the notice.
    service.onMessageReceived(message("id", "n4", "title", "same time"));
    assertEquals("same time", postedTitle(ENTITY));
    // A test event replaces it despite a repeated id and an older time.
    service.onMessageReceived(message("event", "test", "id", "n4", "at", "1", "title", "test"));
    assertEquals("test", postedTitle(ENTITY));
    // A resolved event cancels the notice for that entity.
    service.onMessageReceived(message("event", "resolved"));
    assertNull(postedTitle(ENTITY));
  }

  @Test public void newTokenReachesTheTrustedPageOnlyWhileAlertsAreAllowed() {
    Robolectric.buildActivity(MainActivity.class).setup();
    service.onNewToken("token-1");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(MainActivity.page).getLastEvaluatedJavascript().contains("\"token\":\"token-1\",\"paused\":false"));
    MobileFeatures.prefs(service).edit().putBoolean("push", false).commit();
    service.onNewToken("token-2");
    shadowOf(Looper.getMainLooper()).idle();
    // The new token is stored even while push is off, but the page still shows the earlier token.
    assertEquals("token-2", MobileFeatures.prefs(service).getString("token", ""));
    assertTrue(shadowOf(MainActivity.page).getLastEvaluatedJavascript().contains("token-1"));
  }

  @Test public void orderNoticesUpdateEveryWidget() {
    var widgets = shadowOf(AppWidgetManager.getInstance(service));
    // Two widget instances check that every instance is updated.
    int[] ids = widgets.createWidgets(CustomerOrderWidget.class, R.layout.delivery_widget, 2);
    service.onMessageReceived(message("title", "Out for delivery"));
    // A later payments notice must not change what the widgets show.
    service.onMessageReceived(message("category", "payments", "title", "Paid"));
    for (int id : ids) {
      var status = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_status)).getText().toString();
      assertTrue(status, status.startsWith("Out for delivery\n"));
    }
  }
}
