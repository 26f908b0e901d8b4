/*
 * Opens the customer biometric settings through MobileFeatures for an activity.
 */
package in.ixtenix.erp;

import android.app.Activity;

final class ErpSettingsSheet {
  static void show(Activity activity) {
    MobileFeatures.customerBiometricSettings(activity);
  }
}
