/*
 * Receives Firebase messages for the customer app and posts them on per-category "pharmacy_"
 * channels. onMessageReceived accepts a message only if alerts are allowed, a user is signed in,
 * the audience is "customer" and the recipient hash matches. It then picks a category and a tag
 * and drops out-of-order or repeated notices using timestamps and ids kept in MobileFeatures
 * preferences. Next it builds a notification that opens MainActivity at a whitelisted view and
 * refreshes the order widget for order and delivery notices. Finally it posts under
 * MobileFeatures.notificationLock after rechecking the user. The static helpers for channels,
 * siren channels, branding and clearing are shared with other classes. onNewToken stores each new
 * token and syncs it when alerts are allowed.
 */
package in.ixtenix.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class ErpMessagingService extends FirebaseMessagingService {
  /**
   * Parallel to LABELS: index i names the same category in both arrays, and the first three get
   * high importance.
   */
  static final String[] KEYS = {"orders", "delivery", "payments", "refill", "offers"};
  static final String[] LABELS = {"Order updates", "Delivery and pickup updates", "Payment updates", "Optional refill reminders", "Offers and promotions"};

  /**
   * One channel per category, "pharmacy_orders" and so on. Creating an id that already exists does
   * not reset the user's settings for it, so repeat calls are harmless.
   */
  static void channels(Context c) {
    var m = c.getSystemService(NotificationManager.class);
    for (int i = 0; i < KEYS.length; i++) {
      var ch = new NotificationChannel(
        "pharmacy_" + KEYS[i],
        LABELS[i],
        i < 3 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
      );
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      m.createNotificationChannel(ch);
    }
  }

  /**
   * Clamps seconds to 1..30, so 45 gives "erp_<category>_siren_v1_30" and 0 gives suffix 1.
   * Importance is copied from the "erp_<category>" base channel, or is high if that is absent. A
   * category outside KEYS (indexOf -1) takes the first label. The channel is created only when
   * missing, because a channel's sound is fixed once created.
   */
  static String sirenChannel(Context c, String category, int seconds) {
    var safe = Math.max(1, Math.min(30, seconds));
    var m = c.getSystemService(NotificationManager.class);
    var base = m.getNotificationChannel("erp_" + category);
    var id = "erp_" + category + "_siren_v1_" + safe;
    if (m.getNotificationChannel(id) == null) {
      var index = java.util.Arrays.asList(KEYS).indexOf(category);
      var label = LABELS[Math.max(0, index)] + " · " + safe + "s siren";
      var ch = new NotificationChannel(id, label, base == null ? NotificationManager.IMPORTANCE_HIGH : base.getImportance());
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      var name = "erp_siren_" + safe;
      var rawId = c.getResources().getIdentifier(name, "raw", c.getPackageName());
      var sound = rawId == 0
        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        : Uri.parse("android.resource://" + c.getPackageName() + "/" + rawId);
      var audio = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
      ch.setSound(base != null && base.getSound() == null ? null : sound, audio);
      m.createNotificationChannel(ch);
    }
    return id;
  }

  /**
   * Renders the app icon into a 256x256 bitmap used as the large icon.
   */
  static void brandErp(Context c, Notification.Builder n) {
    var app = c.getDrawable(R.drawable.app_icon);
    var badge = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    var canvas = new Canvas(badge);
    app.setBounds(0, 0, 256, 256);
    app.draw(canvas);
    n.setSmallIcon(R.drawable.ic_notification_erp)
      .setLargeIcon(badge)
      .setColor(Color.rgb(16, 44, 41));
  }

  /**
   * Whitelist for the view extra: null or empty gives "shop", a 32-hex promotion or UUID-shaped
   * prescription passes, listed names pass, and anything else, e.g. "admin", becomes
   * "notifications".
   */
  static String safeView(String view) {
    if (view == null || view.isEmpty()) return "shop";
    if (view.matches("promotion:[a-f0-9]{32}")) return view;
    if (view.matches("prescription:[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return view;
    return java.util.Arrays.asList("track", "bills", "store-orders", "purchases", "regular", "notifications", "notification-settings").contains(view)
      ? view : "notifications";
  }

  static void clear(Context c) {
    var m = c.getSystemService(NotificationManager.class);
    // Removes the "cv_" tagged notices, the untagged id 8202, and every active notice tagged
    // "pharmacy_", which is how onMessageReceived posts.
    for (var category : KEYS) m.cancel("cv_" + category, 0);
    m.cancel(8202);
    for (var n : m.getActiveNotifications()) {
      if (n.getTag() != null && n.getTag().startsWith("pharmacy_")) m.cancel(n.getTag(), n.getId());
    }
  }

  @Override
  public void onNewToken(String token) {
    // Stored whether or not alerts are allowed; syncing happens only when they are.
    MobileFeatures.prefs(this).edit().putString("token", token).apply();
    if (MobileFeatures.alertsAllowed(this)) MobileFeatures.sync(this, token, false, false);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    var p = MobileFeatures.prefs(this);
    // Captured now and compared again just before posting.
    var notificationOwner = p.getString("user", "");
    if (!MobileFeatures.alertsAllowed(this) || notificationOwner.isEmpty()) return;
    if (!"customer".equals(message.getData().get("audience"))) return;
    // The recipient field carries the SHA-256 hex of the signed-in user.
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(notificationOwner.getBytes(StandardCharsets.UTF_8));
      var expected = new StringBuilder();
      // value & 255 maps a signed byte to 0..255, so -1 prints "ff"; the 64 lowercase hex
      // characters are compared case-sensitively.
      for (var value : digest) expected.append(String.format(Locale.ROOT, "%02x", value & 255));
      if (!expected.toString().equals(message.getData().get("recipient"))) return;
    } catch (Exception ignored) {
      return;
    }
    var category = message.getData().get("category");
    // Missing or unknown categories fall back to "orders".
    if (!java.util.Arrays.asList(KEYS).contains(category)) category = "orders";
    var entityId = message.getData().get("entityId");
    // A 24-hex entity id makes notices for one entity replace each other and keeps their
    // de-duplication keys separate; otherwise the category is the key.
    var notificationTag = entityId != null && entityId.matches("[a-f0-9]{24}") ? entityId : category;
    if ("resolved".equals(message.getData().get("event"))) {
      getSystemService(NotificationManager.class).cancel("pharmacy_" + notificationTag, 0);
      return;
    }
    // Per-category opt-out; the default comes from MobileFeatures.categoryDefault.
    if (!p.getBoolean("notify_" + category, MobileFeatures.categoryDefault(category))) return;
    channels(this);
    var index = java.util.Arrays.asList(KEYS).indexOf(category);
    var title = message.getData().get("title");
    var body = message.getData().get("body");
    // A notification payload overrides the data fields even with null values, which then fall back
    // below.
    if (message.getNotification() != null) {
      title = message.getNotification().getTitle();
      body = message.getNotification().getBody();
    }
    if (title == null) title = LABELS[index];
    if (body == null) body = "Open Northwind Chemists to view your order updates.";
    var intent = new Intent(this, MainActivity.class)
      .putExtra("view", safeView(message.getData().get("view")))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Skip notices older than this entity's last one or repeating its last id.
    if (!"test".equals(message.getData().get("event"))) {
      var id = message.getData().get("id");
      long eventAt;
      // A missing or non-numeric "at" drops the message.
      try { eventAt = Long.parseLong(message.getData().get("at")); }
      catch (Exception ignored) { return; }
      // With a stored time of 1000, at 900 is dropped and at 1000 with a new id passes; a repeated
      // id is dropped whatever its time.
      if (eventAt < p.getLong("notice_at_" + notificationTag, 0)
          || (id != null && id.equals(p.getString("notice_id_" + notificationTag, "")))) return;
      p.edit().putLong("notice_at_" + notificationTag, eventAt)
        .putString("notice_id_" + notificationTag, id == null ? "" : id).apply();
    }
    // The tag's hash makes the request code, so each tag keeps its own PendingIntent, whose extras
    // are replaced by later notices.
    var pending = PendingIntent.getActivity(this, notificationTag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try { Integer.parseInt(message.getData().get("soundSeconds")); } catch (Exception ignored) {}
    var channel = "pharmacy_" + category;
    var item = new Notification.Builder(this, channel)
      .setSmallIcon(R.drawable.ic_notification_cv)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOngoing("delivery".equals(category) && "shipped".equals(message.getData().get("status")))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setGroup("pharmacy_orders");
    // The logo is looked up by name; without it no large icon is set.
    int res = getResources().getIdentifier("customer_logo_foreground", "drawable", getPackageName());
    if (res != 0) item.setLargeIcon(BitmapFactory.decodeResource(getResources(), res));
    item.setColor(Color.rgb(23, 109, 86));
    var notice = item.build();
    if (!"test".equals(message.getData().get("event"))
        && java.util.Arrays.asList("orders", "delivery").contains(category)) {
      // The title doubles as the widget's order status, written before the final user check.
      MobileFeatures.prefs(this).edit()
        .putString("customerOrderStatus", title)
        .putLong("customerOrderAt", System.currentTimeMillis())
        .apply();
      CustomerOrderWidget.refresh(this);
    }
    // Post only if alerts are still allowed for the same signed-in user.
    synchronized (MobileFeatures.notificationLock) {
      if (!MobileFeatures.alertsAllowed(this) || !notificationOwner.equals(MobileFeatures.prefs(this).getString("user", ""))) return;
      // Tag "pharmacy_<tag>" with id 0 replaces the previous notice for that tag; a
      // SecurityException, such as lacking notification permission, is swallowed.
      try { getSystemService(NotificationManager.class).notify("pharmacy_" + notificationTag, 0, notice); }
      catch (SecurityException ignored) {}
    }
  }
}
