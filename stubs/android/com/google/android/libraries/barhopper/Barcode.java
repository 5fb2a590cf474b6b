// Stand-in for the outside barcode library's result type: one barcode found in a camera frame.
// Decoding itself is ZXing's (see com.google.glass.barcode.BarcodeScanner); a QR code is format 9.
package com.google.android.libraries.barhopper;

public class Barcode {
  public int format;
  public String rawValue;

  public Barcode(int format, String rawValue) {
    this.format = format;
    this.rawValue = rawValue;
  }
}
