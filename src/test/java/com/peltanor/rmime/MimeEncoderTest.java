/*
 * Checks that encodeB64 gives unwrapped Base64 and that decoding its output restores the input.
 */
package com.peltanor.rmime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MimeEncoderTest {

  @Test
  void encodesOnOneLine() {
    // The input is long enough that a MIME encoder would wrap the output.
    String s = "\0user\0password, long enough to take more than seventy-six characters of Base64";
    String b64 = MimeEncoder.encodeB64(s.getBytes());
    assertEquals("AHVzZXIAcGFzc3dvcmQsIGxvbmcgZW5vdWdo", b64.substring(0, 36));
    assertEquals(-1, b64.indexOf('\n'));
    assertEquals(s, new String(java.util.Base64.getDecoder().decode(b64)));
  }
}
