/*
 * Opens Razorpay Checkout from a JSON "options" extra after checking its fields. It finishes with
 * RESULT_OK on payment success and RESULT_CANCELED otherwise; no payment id or data is returned to
 * the caller.
 */
package in.ixtenix.erp;

import android.app.Activity;
import android.os.Bundle;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

/** Launches native Razorpay Checkout. */
public class RazorpayPaymentActivity extends Activity implements PaymentResultWithDataListener {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A recreated instance cancels rather than opening a second checkout for the same order.
        if (state != null) { setResult(RESULT_CANCELED); finish(); return; }
        try {
            // A missing extra or malformed JSON throws, which the catch below turns into a cancel.
            JSONObject options = new JSONObject(getIntent().getStringExtra("options"));
            String key = options.getString("keyId");
            String order = options.getString("orderId");
            long amount = options.getLong("amount");
            // Accepts only matching key and order formats, an amount from 1 to 10,000,000,000
            // inclusive (0 or 10,000,000,001 is rejected) and INR currency.
            if (!key.matches("rzp_(live|test)_[A-Za-z0-9]+")
                    || !order.matches("order_[A-Za-z0-9]+")
                    || amount <= 0 || amount > 10_000_000_000L
                    || !"INR".equals(options.getString("currency"))) throw new IllegalArgumentException();
            Checkout checkout = new Checkout();
            checkout.setKeyID(key);
            JSONObject payload = new JSONObject()
                    .put("name", "Example Store")
                    .put("description", options.optString("description", "Payment for selected bills"))
                    .put("order_id", order).put("amount", amount).put("currency", "INR")
                    .put("theme", new JSONObject().put("color", "#176d56"));
            // Notes and prefill are forwarded only when present as JSON objects.
            JSONObject notes = options.optJSONObject("notes");
            if (notes != null) payload.put("notes", notes);
            JSONObject prefill = options.optJSONObject("prefill");
            if (prefill != null) payload.put("prefill", prefill);
            checkout.open(this, payload);
        } catch (Exception e) { setResult(RESULT_CANCELED); finish(); }
    }

    @Override public void onPaymentSuccess(String id, PaymentData data) {
        setResult(RESULT_OK); finish();
    }

    /**
     * The error code and message are discarded; the caller sees only a cancel.
     */
    @Override public void onPaymentError(int code, String message, PaymentData data) {
        setResult(RESULT_CANCELED); finish();
    }
}
