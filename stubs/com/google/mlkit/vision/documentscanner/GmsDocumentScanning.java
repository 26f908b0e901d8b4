/*
 * Stand-in for ML Kit's document scanner entry point (not served here): see GmsDocumentScanner.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
  private GmsDocumentScanning() {}

  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }
}
