/*
 * Keeps a daily quiet window in preferences as quietEnabled, quietStart and quietEnd, in HH:mm on
 * Asia/Kolkata time. store and receive write it, active tests an instant, and clip shortens a
 * duration so it stops at the next start.
 */
package in.ixtenix.erp;

import android.content.Context;

import org.json.JSONObject;

final class ErpQuietHours {
  static boolean valid(String value) {
    // Two-digit 24-hour times: "07:30" passes, "7:30" and "24:00" fail.
    return value != null && value.matches("([01][0-9]|2[0-3]):[0-5][0-9]");
  }

  static void store(Context context, JSONObject item) {
    if (item == null) return;
    var start = item.optString("start", "22:00");
    var end = item.optString("end", "08:00");
    // If either time is invalid, nothing is stored, not even the enabled flag.
    if (valid(start) && valid(end)) MobileFeatures.prefs(context).edit()
      .putBoolean("quietEnabled", item.optBoolean("enabled", false))
      .putString("quietStart", start).putString("quietEnd", end).apply();
  }

  static void receive(Context context, java.util.Map<String, String> data) {
    if (!data.containsKey("quietEnabled")) return;
    try {
      // put with a null value removes the key, so a missing time falls back to the optString
      // defaults.
      store(context, new JSONObject()
        .put("enabled", Boolean.parseBoolean(data.get("quietEnabled")))
        .put("start", data.get("quietStart"))
        .put("end", data.get("quietEnd")));
    } catch (Exception ignored) {}
  }

  static boolean active(boolean enabled, String start, String end, long time) {
    if (!enabled || !valid(start) || !valid(end)) return false;
    var local = java.time.Instant.ofEpochMilli(time).atZone(java.time.ZoneId.of("Asia/Kolkata")).toLocalTime();
    var begin = java.time.LocalTime.parse(start);
    var stop = java.time.LocalTime.parse(end);
    // Equal start and end make the whole day quiet.
    if (begin.equals(stop)) return true;
    // Start is inclusive and end exclusive: 13:00–15:00 includes 13:00 but not 15:00.
    if (begin.isBefore(stop)) return !local.isBefore(begin) && local.isBefore(stop);
    // The window wraps past midnight.
    return !local.isBefore(begin) || local.isBefore(stop);
  }

  static boolean active(Context context) {
    var p = MobileFeatures.prefs(context);
    return active(p.getBoolean("quietEnabled", false), p.getString("quietStart", "22:00"), p.getString("quietEnd", "08:00"), System.currentTimeMillis());
  }

  /**
   * Returns seconds unchanged when disabled, 0 inside the window, else the smaller of seconds and
   * the time to the next start: at 21:59:50 with start 22:00, 30 becomes 10.
   */
  static int clip(Context context, int seconds) {
    var p = MobileFeatures.prefs(context);
    if (!p.getBoolean("quietEnabled", false)) return seconds;
    if (active(context)) return 0;
    var now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Asia/Kolkata"));
    var start = now.toLocalDate().atTime(java.time.LocalTime.parse(p.getString("quietStart", "22:00"))).atZone(now.getZone());
    if (!start.isAfter(now)) start = start.plusDays(1);
    return (int) Math.min(seconds, java.time.Duration.between(now, start).getSeconds());
  }
}
