package com.peltanor.rmail;

/**
 * Receives the status texts of a MailMsg while it is sent.
 */
public interface ProgressSMTPListener{

  void progressText( String s );
}
