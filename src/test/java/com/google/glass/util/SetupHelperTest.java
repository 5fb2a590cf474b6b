/*
 * Tests how SetupHelper.parseBarcodeValue turns a scanned query-style string into a Bundle.
 * Percent-encoded values are decoded and unknown keys are dropped. Null input, input missing ssid,
 * encryption or username, an unknown encryption, or a bad escape all give null.
 */
package com.google.glass.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupHelperTest {

  @Test
  public void parseBarcodeValue_decodesTheKnownKeys() {
    Bundle code = SetupHelper.parseBarcodeValue(
        "ssid=My%20Home&encryption=WEP&psk=a%26b&username=owner%40example.com&password=pw&x=1");
    assertEquals("My Home", code.getString("ssid"));
    assertEquals("WEP", code.getString("encryption"));
    assertEquals("a&b", code.getString("psk"));
    assertEquals("owner@example.com", code.getString("username"));
    assertEquals("pw", code.getString("password"));
    assertFalse(code.containsKey("x"));
  }

  @Test
  public void parseBarcodeValue_rejectsWhatLoginCannotUse() {
    assertNull(SetupHelper.parseBarcodeValue(null));
    // A URL is not key=value pairs and gives null.
    assertNull(SetupHelper.parseBarcodeValue("http://example.com/"));
    assertNull(SetupHelper.parseBarcodeValue("encryption=WPA&username=u"));
    assertNull(SetupHelper.parseBarcodeValue("ssid=s&encryption=WPA"));
    assertNull(SetupHelper.parseBarcodeValue("ssid=s&username=u"));
    // WPA3 is not one of the encryption values the parser accepts.
    assertNull(SetupHelper.parseBarcodeValue("ssid=s&encryption=WPA3&username=u"));
    assertNull(SetupHelper.parseBarcodeValue("ssid=%zz&encryption=WPA&username=u"));
  }
}
