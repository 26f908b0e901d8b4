/*
 * Creates the notification channels, then initializes MobileFeatures, at application start.
 */
package in.ixtenix.erp;

import android.app.Application;

public class ErpApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    ErpMessagingService.channels(this);
    MobileFeatures.initialize(this);
  }
}
