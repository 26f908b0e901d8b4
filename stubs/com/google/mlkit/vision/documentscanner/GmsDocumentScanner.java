/*
 * Stand-in for ML Kit's document scanner client (not served here). The camera scanner is a device,
 * so the phone's document picker stands for it: the scan intent opens the picker for the formats
 * asked for (JPEG pages, a PDF), and GmsDocumentScanningResult turns the picked Uris into the
 * scan's result.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GmsDocumentScanner {
  private final GmsDocumentScannerOptions options;

  GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

  public Task<IntentSender> getStartScanIntent(Activity activity) {
    GmsDocumentScanningResult.context = activity.getApplicationContext();
    GmsDocumentScanningResult.pageLimit = options.pageLimit;
    var types = new ArrayList<String>();
    if (options.jpeg) types.add("image/jpeg");
    if (options.pdf) types.add("application/pdf");
    var pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]))
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit > 1);
    try {
      return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }
}
