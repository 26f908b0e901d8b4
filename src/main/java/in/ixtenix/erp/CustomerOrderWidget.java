/*
 * Home-screen widget showing the latest order or delivery notice, as ErpMessagingService stores it
 * in customerOrderStatus and customerOrderAt.
 */
package in.ixtenix.erp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

public class CustomerOrderWidget extends AppWidgetProvider {
  /**
   * Builds one RemoteViews from the stored notice and pushes it to every placed instance of this
   * widget. Because of that, any code with a Context can call it after saving a new notice, not
   * only the system through onUpdate.
   */
  static void refresh(Context c) {
    var p = MobileFeatures.prefs(c);
    var at = p.getLong("customerOrderAt", 0);
    var views = new RemoteViews(c.getPackageName(), R.layout.delivery_widget);
    // A stored time of 0, which is also the default when nothing was saved, shows the empty text.
    // Otherwise the status and its formatted date and time go on two lines.
    views.setTextViewText(R.id.widget_status, at == 0 ? "No recent orders"
      : p.getString("customerOrderStatus", "") + "\n" + DateUtils.formatDateTime(c, at, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
    var m = AppWidgetManager.getInstance(c);
    m.updateAppWidget(m.getAppWidgetIds(new ComponentName(c, CustomerOrderWidget.class)), views);
  }

  @Override
  public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    // The ids passed in are not used, since refresh looks up every instance itself.
    refresh(c);
  }
}
