/*
 * Offers static start and stop hooks; both bodies are empty, so calls change nothing.
 */
package in.ixtenix.erp;

import android.content.Context;

final class StaffDelivery {
    static void start(Context context, String value) {}
    static void stop(Context context) {}
}
