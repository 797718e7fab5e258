package com.peltanor.rmail;

import java.util.Base64;

/**
 * One MIME part of a MailMsg: a text or a file.
 * Encoding 0 sends the data as it is, 1 in Base64.
 */
public class MailMsgPart{

  public String ContentType="";
  public String ContentSubType="";
  public String FileName="";
  public int Encoding=0;

  private byte data[]= new byte[0];

  public void setBinaryData( byte d[] ) {
    data=d;
  }

  /** The part's header lines joined by CRLF, "" when it has none. */
  public String getHeader() {
    String hdr="";
    if ( ContentType.length()>0 ) {
      hdr+="Content-Type: "+ContentType+"/"+ContentSubType;
      if ( FileName.length()>0 )
        hdr+="; name=\""+FileName+"\"";
    }
    if ( Encoding==1 )
      hdr+=( hdr.length()>0 ? "\r\n" : "" )+"Content-Transfer-Encoding: base64";
    if ( FileName.length()>0 )
      hdr+=( hdr.length()>0 ? "\r\n" : "" )+"Content-Disposition: attachment; filename=\""+FileName+"\"";
    return hdr;
  }

  public String getData() {
    if ( Encoding==1 )
      return Base64.getMimeEncoder().encodeToString(data);
    return new String(data);
  }
}
