/*
 * Stand-in for ML Kit's scan result (not served here): the document picker's Uris, split into
 * JPEG pages, up to the page limit, and the first PDF. See GmsDocumentScanner.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GmsDocumentScanningResult {
  static Context context;
  static int pageLimit = Integer.MAX_VALUE;
  private final List<Page> pages = new ArrayList<>();
  private Pdf pdf;

  public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
    var picked = new ArrayList<Uri>();
    if (data.getClipData() != null) {
      for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
    } else if (data.getData() != null) picked.add(data.getData());
    if (picked.isEmpty()) return null;
    var result = new GmsDocumentScanningResult();
    for (var uri : picked) {
      if (isPdf(uri)) { if (result.pdf == null) result.pdf = new Pdf(uri); }
      else if (result.pages.size() < pageLimit) result.pages.add(new Page(uri));
    }
    return result;
  }

  /** By the provider's type, or by the name when the provider gives none. */
  private static boolean isPdf(Uri uri) {
    var type = context == null ? null : context.getContentResolver().getType(uri);
    if (type != null) return type.equals("application/pdf");
    return uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".pdf");
  }

  public List<Page> getPages() { return pages; }

  public Pdf getPdf() { return pdf; }

  public static class Page {
    private final Uri uri;
    Page(Uri uri) { this.uri = uri; }
    public Uri getImageUri() { return uri; }
  }

  public static class Pdf {
    private final Uri uri;
    Pdf(Uri uri) { this.uri = uri; }
    public Uri getUri() { return uri; }
  }
}
