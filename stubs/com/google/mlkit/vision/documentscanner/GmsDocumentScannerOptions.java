/*
 * Stand-in for ML Kit's document scanner options (play-services-mlkit-document-scanner, which no
 * registry here serves): only the members the app calls. See GmsDocumentScanner.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
  public static final int RESULT_FORMAT_JPEG = 101;
  public static final int RESULT_FORMAT_PDF = 102;
  final boolean jpeg;
  final boolean pdf;
  final int pageLimit;

  private GmsDocumentScannerOptions(Builder b) {
    jpeg = b.formats.contains(RESULT_FORMAT_JPEG);
    pdf = b.formats.contains(RESULT_FORMAT_PDF);
    pageLimit = b.pageLimit;
  }

  public static class Builder {
    private java.util.List<Integer> formats = java.util.List.of(RESULT_FORMAT_JPEG);
    private int pageLimit = Integer.MAX_VALUE;

    /** The picker has no camera, so every scanner mode picks files alike. */
    public Builder setScannerMode(int mode) { return this; }

    /** The picker is the only source, so gallery import cannot be turned off. */
    public Builder setGalleryImportAllowed(boolean allowed) { return this; }

    public Builder setResultFormats(int format, int... more) {
      formats = new java.util.ArrayList<>(java.util.List.of(format));
      for (int f : more) formats.add(f);
      return this;
    }

    public Builder setPageLimit(int limit) { pageLimit = limit; return this; }

    public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
  }
}
