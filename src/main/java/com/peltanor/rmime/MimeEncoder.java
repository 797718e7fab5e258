package com.peltanor.rmime;

import java.util.Base64;

/**
 * MIME encodings used by the mailer.
 */
public class MimeEncoder{

  /** Base64 of the data, as one line. */
  public static String encodeB64( byte data[] ) {
    return Base64.getEncoder().encodeToString(data);
  }
}
