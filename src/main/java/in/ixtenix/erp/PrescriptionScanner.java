/*
 * Launches the Play services document scanner, limited to 6 pages with gallery import off and both
 * JPEG and PDF output. The scan returns to the host's activity result under REQUEST, and document
 * turns that result into a single Uri. If the scan intent cannot be obtained or started, the
 * caller's fallback runs instead.
 */
package in.ixtenix.erp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

/** Wrapper for Google Play document scanning services. */
final class PrescriptionScanner {
    static final int REQUEST = 7601;

    static void start(Activity host, Runnable fallback) {
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setScannerMode(2)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                                 GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .setPageLimit(6)
                .setGalleryImportAllowed(false)
                .build();
        GmsDocumentScanning.getClient(options).getStartScanIntent(host)
                .addOnSuccessListener(host, sender -> {
                    try { host.startIntentSenderForResult(sender, REQUEST, null, 0, 0, 0); }
                    catch (IntentSender.SendIntentException e) { fallback.run(); }
                })
                .addOnFailureListener(host, e -> fallback.run());
    }

    static Uri document(Intent data) {
        if (data == null) return null;
        GmsDocumentScanningResult result = GmsDocumentScanningResult.fromActivityResultIntent(data);
        if (result == null) return null;
        // A one-page scan yields that page's JPEG Uri. Any other count, for example three pages,
        // yields the combined PDF's Uri, or null when there is no PDF.
        return result.getPages() != null && result.getPages().size() == 1
                ? result.getPages().get(0).getImageUri()
                : (result.getPdf() != null ? result.getPdf().getUri() : null);
    }
}
