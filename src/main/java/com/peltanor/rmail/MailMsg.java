/*
 * Builds an Internet mail message as CRLF-separated text from public fields and added parts, then
 * delivers it by speaking SMTP over a plain socket. Callers fill the public fields, register
 * addresses with addRecipient, addCC and addBCC, add parts with addPart or addFile, and then call
 * mail(). mail() fills a default Message-ID, Date and boundary through initFields, assembles
 * headers and bodies into mailContent, keeps copies in rawHDR and rawMsg, and hands off to a fresh
 * inner SMTP object. SMTP, SMTPIn and SMTPOut are inner classes, so the session reads the same
 * address arrays, counters, credentials and mailContent, and it reports through the shared
 * setStatusText. SendMail opens the socket, wraps its streams and runs send(), whose dialogue
 * yields 0, -1 or the first unexpected reply code.
 */
package com.peltanor.rmail;

import com.peltanor.rmime.MimeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * MailMsg is a utility class to send an email.
 * 
 * You can register a "ProgressSMTPListener" to get status information. <br>
 * 
 */
public class MailMsg{

  // E-mail properties
  public String from="", nameFrom="";
  public String subject="";
  public String smtpServer="";
  /**
   * CC and BCC addresses live in fixed 100-slot arrays filled from index 0 by addCC and addBCC,
   * with ccs and bccs counting the used slots; a 101st add throws ArrayIndexOutOfBoundsException.
   */
  private String cc[ ]= new String[100];
  private String bcc[ ]= new String[100];
  public String replyTo="";
  public String msgId="";
  public String charSet="us-ascii";
  public String ContentType="";
  public String ContentSubType="";
  /**
   * Each entry is appended as one extra header line, exactly as given, after Reply-To; unlike the
   * other header values its line breaks are not stripped.
   */
  public String[ ] otherFields;
  /**
   * Holds the latest text passed to setStatusText, so after mail() returns it shows the last step
   * reached or the last server reply description.
   */
  public String smtpStatus;
  /**
   * Sent as the HELO and EHLO argument, and used as the part after the @ in a generated
   * Message-ID.
   */
  public String smtpMyAddress="127.0.0.1";
  public int smtpPort=25;
  /**
   * rawHDR receives the header block built by mail(), which includes the part header when there is
   * exactly one part; rawMsg receives the complete text before dot-stuffing.
   */
  public String rawHDR,rawMsg;
  public ProgressSMTPListener liste;
  public String FileName;
  /**
   * While empty, initFields generates a date on the next mail(); a caller-set value is sent
   * unchanged apart from line-break removal.
   */
  public String smtpDate="";

  /**
   * Used only when autMethod is AUTH_LOGIN or AUTH_PLAIN; the values are Base64-encoded by
   * MimeEncoder from getBytes(), which uses the platform default charset.
   */
  public String authUser="";
  public String authPwd="";
  public final static int AUTH_LOGIN = 1;
  public final static int AUTH_PLAIN = 0;
  public final static int AUTH_NONE = 2;
  /**
   * Selects the authentication step in send(). AUTH_NONE is the default and skips both EHLO and
   * AUTH.
   */
  public int autMethod=AUTH_NONE;

  // Internal fields
  private String boundary="";
  private String mimeVersion="MIME-Version: 1.0";
  /**
   * Each primary recipient goes into the To: header and gets its own RCPT TO; recipients counts
   * the used slots of this 100-entry array.
   */
  String mailto[ ]= new String[100];
  int recipients=0;
  int ccs=0;
  int bccs=0;
  /**
   * Holds up to 50 parts in the order they were added; partCounter decides between the single-part
   * and multipart layouts in mail().
   */
  MailMsgPart parts[ ]= new MailMsgPart[50];
  public int partCounter=0;

  /**
   * Complete message text built by mail() and read by SMTP.send(); mail() rebuilds it from scratch
   * on every call.
   */
  String mailContent;

  public MailMsg(){}

  /**
   * When true, progress, replies and outgoing commands are echoed to standard output; passwords
   * are masked with asterisks, but in LOGIN mode the Base64 user name is printed.
   */
  public boolean debug=false;
  
  /**
   * Every step of the dialogue, in MailMsg and in the inner SMTP classes, reports through here, so
   * smtpStatus and the listener always see the same latest text.
   */
  private void setStatusText( String s ) {
    smtpStatus=s;
    if ( debug )
      System.out.println("STATUS: "+s+" ,time: "+System.currentTimeMillis() );
    
    if ( liste != null )
      liste.progressText(s);
  }

  /**
   * Removes every CR and LF so that a value placed in a header or SMTP command stays on one line;
   * null is returned unchanged.
   */
  private String stripLineBreaks( String s ) {
    if ( s==null )
      return s;
    return s.replace("\r","").replace("\n","");
  }


  /**
   * n is 1-based: getPart(1) returns the first added part, and any n above partCounter returns
   * null; an n of 0 or below throws ArrayIndexOutOfBoundsException.
   */
  public MailMsgPart getPart( int n ) {
    if ( n<=partCounter )
      return parts[n-1];
    return null;
  }



  /**
   * Fills only fields that are still empty, so repeated mail() calls reuse the first generated
   * Message-ID and Date.
   */
  private void initFields() {
    String miliseconds="";
    // Any exception while formatting is swallowed, which leaves the affected field as it was.
    try {
      if ( msgId.compareTo("")==0 ) {
          // The Message-ID is the current local time down to milliseconds plus smtpMyAddress,
          // written as <timestamp@address>.
          SimpleDateFormat formatter = new SimpleDateFormat ("yy.MM.dd.mm.ss.SSS");
          Date currentTime  = Calendar.getInstance().getTime();
          String currentDate = formatter.format(currentTime);
          msgId="<"+currentDate+"@"+smtpMyAddress+">";
      }

      if ( smtpDate.compareTo("")==0 ) {
          // The pattern leaves two spaces after the day as a slot. substring(0,3) keeps the day
          // and the first space, the English month abbreviation is inserted, and the rest begins
          // with the second space, giving "dd Mon yyyy HH:mm:ss Z". Mapping the month by hand
          // keeps it English whatever the default locale would give for MMM.
          SimpleDateFormat formatter = new SimpleDateFormat ("dd  yyyy HH:mm:ss Z");
          Date currentTime  = Calendar.getInstance().getTime();
          String currentDate = formatter.format(currentTime);
          int month = Calendar.getInstance().get(Calendar.MONTH);
          String monthStr="Jan";
          if ( month==Calendar.JANUARY ) monthStr="Jan";
          if ( month==Calendar.FEBRUARY ) monthStr="Feb";
          if ( month==Calendar.MARCH ) monthStr="Mar";
          if ( month==Calendar.APRIL ) monthStr="Apr";
          if ( month==Calendar.MAY ) monthStr="May";
          if ( month==Calendar.JUNE ) monthStr="Jun";
          if ( month==Calendar.JULY ) monthStr="Jul";
          if ( month==Calendar.AUGUST ) monthStr="Aug";
          if ( month==Calendar.SEPTEMBER ) monthStr="Sep";
          if ( month==Calendar.OCTOBER ) monthStr="Oct";
          if ( month==Calendar.NOVEMBER ) monthStr="Nov";
          if ( month==Calendar.DECEMBER ) monthStr="Dec";
          smtpDate=currentDate.substring(0,3)+monthStr+currentDate.substring(3,currentDate.length());
      }

    } catch ( Exception e ) {

    }
    
    // A boundary that is already set is kept; only an empty one is replaced.
    if ( boundary.compareTo("")==0 )
       boundary = "--=RMail_"+miliseconds;
  }




  /**
   * Attach a file to the mail.
   */
  public boolean addFile( File f ) {
    // Every file becomes an Application/Octet-Stream part with Encoding 1, named after the file;
    // the whole file is read into one array sized from f.length().
    MailMsgPart p = new MailMsgPart();
    p.ContentType="Application";
    p.ContentSubType="Octet-Stream";
    p.Encoding = 1;
    p.FileName=f.getName();

  // Any exception while reading the file or handing the bytes to the part returns false before
  // addPart runs, so partCounter is unchanged after a failed file.
  try {
    byte data[] = new byte[(int)f.length()];
    try ( FileInputStream in = new FileInputStream(f) ) {
      in.read(data);
    }
    p.setBinaryData(data);
  }
  catch ( Exception e ) {
    return false;
  }



    addPart(p);
    return true;
  }




  /**
   * Appends at index partCounter, and a 51st part throws ArrayIndexOutOfBoundsException. When the
   * second part arrives, an empty top-level ContentType and ContentSubType default to
   * Multipart/Mixed, while values the caller set earlier are kept.
   */
  public void addPart( MailMsgPart p ) {
    parts[partCounter]=p;
    partCounter++;

    if ( partCounter>1 && ContentType.compareTo("")==0 ) ContentType="Multipart";
    if ( partCounter>1 && ContentSubType.compareTo("")==0 ) ContentSubType="Mixed";
  }


  /**
   * Duplicates are not filtered, and a 101st call throws ArrayIndexOutOfBoundsException.
   */
  public void addRecipient( String dest ) {
    mailto[recipients]= dest;
    recipients++;
  }

  public void addCC( String dest ) {
    cc[ccs]= dest;
    ccs++;
  }

  public void addBCC( String dest ) {
    bcc[bccs]= dest;
    bccs++;
  }


  /**
   * Sends the current MailMsg
   * @return Error code: 0 OK, -1  unable to connect or no reply, SMTP error code otherwise
   */
  public int mail() {
    // initFields must run before any header is written so that Date, Message-ID and boundary have
    // values. mailContent is reset so that a repeated call builds fresh text rather than
    // appending.
    String cr="\r",lf="\n";
    initFields();
    mailContent="";

    // With a display name the header takes the form From: "name" <address>; without one, the bare
    // address is used.
    if ( nameFrom.length()>0 )
      mailContent+="From: \""+stripLineBreaks(nameFrom)+"\" <"+stripLineBreaks(from)+">";
    else
      mailContent+="From: "+stripLineBreaks(from);

    mailContent+=cr+lf+"To: ";
    for ( int j=0; j<recipients; j++ ) {
      // Further addresses are folded onto continuation lines. For recipients a and b the header is
      // "To: a," followed by a line of five spaces and b.
      if ( j>0 ) mailContent+=","+cr+lf+"     ";
      mailContent+=stripLineBreaks(mailto[j]);
    }
    mailContent+=cr+lf+"Subject: "+stripLineBreaks(subject);

    mailContent+=cr+lf+"Date: "+stripLineBreaks(smtpDate);
    mailContent+=cr+lf+"Message-ID: "+stripLineBreaks(msgId);


    if ( ccs>0 ) {
      mailContent+=cr+lf+"cc: ";
      for ( int j=0; j<ccs; j++ ) {
        if ( j>0 ) mailContent+=","+cr+lf+"     ";
        mailContent+=stripLineBreaks(cc[j]);
      }
    }

    // Only the bare bcc: label is written. The BCC addresses reach the server solely as RCPT TO
    // commands in send(), so they never appear in the header other recipients see.
    if ( bccs>0 )
      mailContent+=cr+lf+"bcc: ";

    if ( replyTo.compareTo("")!=0 )
      mailContent+=cr+lf+"Reply-To: "+stripLineBreaks(replyTo);

    if ( otherFields!=null )
      for ( int j=0; j<otherFields.length; j++ ) {
        mailContent+=cr+lf+otherFields[j];
      }

    mailContent+=cr+lf+mimeVersion;

    // With two or more parts the message declares the top-level type and boundary, and rawHDR is
    // captured before the blank line that ends the headers.
    if ( partCounter>1 ) {
      mailContent+=cr+lf+"Content-Type: "+ContentType+"/"+ContentSubType+";";
      mailContent+=cr+lf+"     boundary=\""+boundary+"\"";
      rawHDR=mailContent;
      mailContent+=cr+lf;
    }

    // In the multipart layout each part is preceded by a --boundary delimiter; every part then
    // writes its own header, a blank line, and its data followed by CRLF. With exactly one part no
    // top-level Content-Type is written, so the part header supplies it. With zero parts the text
    // ends right after the headers.
    for ( int i = 0; i<partCounter; i++ ) {
        if ( partCounter>1 )
          mailContent+=cr+lf+"--"+boundary;

        String partHdr=parts[i].getHeader();
        if ( partHdr.compareTo("")!=0 )
          mailContent+=cr+lf+partHdr;

       if ( partCounter==1 )
        rawHDR=mailContent;

       // This CRLF ends the last header line; the CRLF on the next line then forms the empty
       // separator line before the data.
       mailContent+=cr+lf;

       mailContent+=cr+lf+parts[i].getData();

       mailContent+=cr+lf;
    }

    // The closing --boundary-- delimiter ends the multipart body.
    if ( partCounter>1 )
      mailContent+=cr+lf+"--"+boundary+"--";

      rawMsg=mailContent;

      // The new SMTP object is inner to this MailMsg, so it reads mailContent and the address
      // fields directly, and its return code becomes the result of mail().
      return  ( new SMTP()).SendMail();
  }






/**
 * Wraps the socket input stream. Reads do not block on an empty stream, because only bytes already
 * reported by available() are taken.
 */
class SMTPIn {
  private InputStream in=null;
  SMTPIn(Socket s) throws IOException {
     in = s.getInputStream();
  }

  /**
   * Returns up to 255 buffered characters, or an empty string when none are waiting. Each byte is
   * cast straight to a char, so bytes map to code points 0-255; waitForResponse calls this
   * repeatedly to build a full reply.
   */
  String ReadFromStream()
                    throws IOException
  {
    String t="";
    while ( in.available()>0 && t.length()<255 )
                t+=(char) in.read();
    return t;
  }



  /**
   * Closing a socket's input stream also closes the socket itself.
   */
  void Close()
          throws IOException
  {
    in.close();
    in=null;
  }
}

class SMTPOut
{
  private OutputStream out=null;

  SMTPOut(Socket s)
          throws IOException
  {
    out = s.getOutputStream();
  }

  /**
   * Text is encoded with the platform default charset through getBytes(), and an empty string
   * writes nothing.
   */
  void WriteToStream(String send)
                   throws IOException
  {
    if ( send.length()>0 )
      out.write( send.getBytes() );
  }

  /**
   * Closing a socket's output stream also closes the socket, so this first close in SendMail ends
   * the connection.
   */
  void Close()
          throws IOException
  {
    out.close();
    out=null;
  }
}

/** SMTP client session used to send the message. */
public class SMTP {


/**
 * The positions in this table must stay in step with the SMTP_* index constants below. For
 * example, Commands[SMTP_RCPT_TO] is "RCPT TO:" and Commands[SMTP_CRLF] is the line terminator.
 */
final String Commands[]={ "HELO", "MAIL FROM:", "RCPT TO:", "DATA",
                          "QUIT", "NOOP", "TURN", "RSET", "VRFY",
                          "EXPN", "SEND FROM:", "SOML FROM:", "SAML FROM:",
                          "\r\n.\r\n", "\r\n", " ", "AUTH", "EHLO"};

final int SMTP_HELO=0;
final int SMTP_MAIL_FROM=1;
final int SMTP_RCPT_TO=2;
final int SMTP_DATA=3;
final int SMTP_QUIT=4;
final int SMTP_NOOP=5;
final int SMTP_TURN=6;
final int SMTP_RSET=7;
final int SMTP_VRFY=8;
final int SMTP_EXPN=9;
final int SMTP_SEND_FROM=10;
final int SMTP_SOML_FROM=11;
final int SMTP_SAML_FROM=12;
final int SMTP_CRLF_CRLF=13;
final int SMTP_CRLF=14;
final int SMTP_SPC=15;
final int SMTP_AUTH=16;
final int SMTP_EHLO=17;

/**
 * SMTP reply codes that send() compares replies against and getErrorDesc turns into text.
 */
final int SMTP_ERR_UNREC_COMMAND=500;
final int SMTP_ERR_PARAM_ERROR=501;
final int SMTP_ERR_IMPLEMENT_COMMAND=502;
final int SMTP_ERR_SEQUENCE_COMMAND=503;
final int SMTP_ERR_PARAM_COMMAND=504;
final int SMTP_ERR_SYSTEM_REPLY=211;
final int SMTP_ERR_HELP=214;
final int SMTP_ERR_READY=220;
final int SMTP_ERR_CLOSING=221;
final int SMTP_ERR_UNAVAILABLE=421;
final int SMTP_ERR_COMPLETED=250;
final int SMTP_ERR_FORWARD=251;
final int SMTP_ERR_MAIL_ACTION_NOT_TAKEN=450;
final int SMTP_ERR_ACTION_NOT_TAKEN=550;
final int SMTP_ERR_ACTION_ABORTED=451;
final int SMTP_ERR_USER_NOT_LOCAL=551;
final int SMTP_ERR_SYSTEM_STORAGE=452;
final int SMTP_ERR_MAIL_STORAGE=552;
final int SMTP_ERR_NAME_NOT_ALLOWED=553;
final int SMTP_ERR_MAIL_START=354;
final int SMTP_ERR_TRANS_FAILED=554;

/**
 * 334 is the server's challenge during AUTH and 235 its success reply. getErrorDesc has no text
 * for either, so their status line shows only the number.
 */
final int SMTP_CHALLENGE=334;
final int SMTP_LOGGED=235;


/**
 * Milliseconds allowed for a whole reply, which is 50 seconds counted from the start of each
 * waitForResponse call.
 */
final int WAIT_TIMEOUT=50000;

/**
 * Any code not listed, including -1 from a timeout, maps to an empty string.
 */
public String getErrorDesc( int errorCode )
{
  if ( errorCode==SMTP_ERR_UNREC_COMMAND)
    return "Syntax error, command unrecognized";
  else if ( errorCode==SMTP_ERR_PARAM_ERROR )
    return "Syntax error in parameters or arguments";
  else if ( errorCode==SMTP_ERR_IMPLEMENT_COMMAND )
    return "Command not implemented";
  else if ( errorCode==SMTP_ERR_SEQUENCE_COMMAND )
    return "Bad sequence of commands";
  else if ( errorCode==SMTP_ERR_PARAM_COMMAND )
    return "Command parameter not implemented";
  else if ( errorCode==SMTP_ERR_SYSTEM_REPLY )
    return "System status, or system help reply";
  else if ( errorCode==SMTP_ERR_HELP )
    return "Help message";
  else if ( errorCode==SMTP_ERR_READY )
    return "<domain> Service ready";
  else if ( errorCode==SMTP_ERR_CLOSING )
    return "<domain> Service closing transmission channel";
  else if ( errorCode==SMTP_ERR_UNAVAILABLE )
    return "<domain> Service not available, closing transmission channel";
  else if ( errorCode==SMTP_ERR_COMPLETED )
    return "Requested mail action okay, completed";
  else if ( errorCode==SMTP_ERR_FORWARD )
    return "User not local; will forward to <forward-path>";
  else if ( errorCode==SMTP_ERR_MAIL_ACTION_NOT_TAKEN )
    return "Requested mail action not taken: mailbox unavailable";
  else if ( errorCode==SMTP_ERR_ACTION_NOT_TAKEN )
    return "Requested action not taken: mailbox unavailable";
  else if ( errorCode==SMTP_ERR_ACTION_ABORTED )
    return "Requested action aborted: error in processing";
  else if ( errorCode==SMTP_ERR_USER_NOT_LOCAL )
    return "User not local; please try <forward-path>";
  else if ( errorCode==SMTP_ERR_SYSTEM_STORAGE )
    return "Requested action not taken: insufficient system storage";
  else if ( errorCode==SMTP_ERR_MAIL_STORAGE )
    return "Requested mail action aborted: exceeded storage allocation";
  else if ( errorCode==SMTP_ERR_NAME_NOT_ALLOWED )
    return "Requested action not taken: mailbox name not allowed";
  else if ( errorCode==SMTP_ERR_MAIL_START )
    return "Start mail input; end with <CRLF>.<CRLF>";
  else  if ( errorCode== SMTP_ERR_TRANS_FAILED )
    return "Transaction failed";
  return "";
}



/**
 * Text of the current reply; it is reset at the start of each waitForResponse and afterwards holds
 * the last reply received.
 */
String buffer="";

/**
 * Collects input until a complete reply, possibly spanning several lines, ends in a newline, then
 * returns its leading three-digit code. It returns -1 on timeout or when the reply does not start
 * with a number.
 */
private int waitForResponse( SMTPIn in ) throws IOException
{   // RETURN -1 = UNKNOWN RESPONSE OR TIMEOUT
   if ( debug ) {
    System.out.println("");
    System.out.print("Response: ");
   }

   long startTime=System.currentTimeMillis();
   buffer="";
   while ( System.currentTimeMillis()-startTime < WAIT_TIMEOUT) {
      buffer+=in.ReadFromStream();

      // a reply ends with its last line: "nnn text" or "nnn", not "nnn-text"
      int last=buffer.lastIndexOf('\n',buffer.length()-2)+1;
      // Trace for "250-a\r\n250 b\r\n": the search starts two characters before the end and finds
      // the newline at index 6, so last is 7 and index 10 holds a space, which ends the wait. With
      // only "250-a\r\n", last is 0 and index 3 holds a hyphen, so reading continues.
      if ( buffer.endsWith("\n") && !buffer.startsWith("-",last+3) )
      {
        if ( debug )
                System.out.println(buffer);

          try {
            // The code comes from the first three characters of the buffer, since every line of a
            // multi-line reply carries the same code.
            int result = Integer.parseInt(buffer.substring(0,3));
            setStatusText("SRV: "+result+" "+getErrorDesc(result));

           return result;
         }
         catch ( NumberFormatException e )
         {
           setStatusText("Unknown response");
           return -1;
         }
      }
    }
    setStatusText("No response");
    return -1;
}




/**
 * Runs the dialogue in a fixed order: greeting, HELO, optional EHLO and AUTH, MAIL FROM, one RCPT
 * TO per address, DATA, body, terminating dot, QUIT. Most unexpected replies return their code at
 * once and nothing further is sent; 0 is returned only after the server answers 221 to QUIT.
 */
private int send( SMTPIn in, SMTPOut out )
                             throws IOException
{
  char cr='\r',lf='\n';

  int result = waitForResponse(in);
  // The server must open with 220 before anything is sent.
  if ( result!=SMTP_ERR_READY ) {
    setStatusText("Connection failed");
    return result;
  }
  else setStatusText("Connected to server");

   setStatusText("HELO...");
    // SAY HELO
    out.WriteToStream(Commands[SMTP_HELO]);
    out.WriteToStream(Commands[SMTP_SPC]);
    out.WriteToStream(stripLineBreaks(smtpMyAddress));
    out.WriteToStream(Commands[SMTP_CRLF]);

    if ( debug )
          System.out.println("Connecting, time: "+System.currentTimeMillis());

   result = waitForResponse(in);
   if ( result!= SMTP_ERR_COMPLETED )
      { setStatusText( getErrorDesc(result) );
        return result;
      }
      else setStatusText( "OK");



    // EHLO before authentication
    if ( autMethod!=AUTH_NONE){
     // With authentication, EHLO is sent after the plain HELO so that the server announces its
     // extensions before AUTH; the reply must be 250.
     out.WriteToStream(Commands[SMTP_EHLO]+Commands[SMTP_SPC]+stripLineBreaks(smtpMyAddress)+Commands[SMTP_CRLF]);
     result = waitForResponse(in);
     if ( result!= SMTP_ERR_COMPLETED )
      { setStatusText( getErrorDesc(result) );
      return result;
      }
    }




    // AUTHORIZE
    if ( autMethod==AUTH_LOGIN) {
     // LOGIN exchange: AUTH LOGIN must get 334, the Base64 user name must get 334, and the Base64
     // password must get 235.
     out.WriteToStream(Commands[SMTP_AUTH]+" LOGIN"+Commands[SMTP_CRLF]);
     if ( debug)
          System.out.println(Commands[SMTP_AUTH]+" LOGIN"+Commands[SMTP_CRLF]);

     result = waitForResponse(in);
      if ( result!= SMTP_CHALLENGE )
      { setStatusText( getErrorDesc(result) );
        return result;
      }
     else setStatusText( "OK");

     out.WriteToStream( MimeEncoder.encodeB64(authUser.getBytes())+Commands[SMTP_CRLF]);
     if ( debug)
           System.out.println( MimeEncoder.encodeB64(authUser.getBytes())+Commands[SMTP_CRLF]);

     result = waitForResponse(in);
      if ( result!= SMTP_CHALLENGE )
      { setStatusText( getErrorDesc(result) );
        return result;
      }

    out.WriteToStream( MimeEncoder.encodeB64(authPwd.getBytes())+Commands[SMTP_CRLF]);
     if ( debug )
           System.out.println( "*****"+Commands[SMTP_CRLF]);

    result = waitForResponse(in);
    if ( result!= SMTP_LOGGED )
      { setStatusText( getErrorDesc(result) );
        return result;
      }
     else setStatusText( "OK");
    }

    if ( autMethod==AUTH_PLAIN ) {
     out.WriteToStream(Commands[SMTP_AUTH]+" PLAIN"+Commands[SMTP_CRLF]);
     if ( debug )
           System.out.println(Commands[SMTP_AUTH]+" PLAIN"+Commands[SMTP_CRLF]);

     result = waitForResponse(in);
      if ( result!= SMTP_CHALLENGE )
      { setStatusText( getErrorDesc(result) );
        return result;
      }
      else setStatusText( "OK");

     // After a 334 challenge, PLAIN sends NUL, user, NUL, password as one Base64 token; the empty
     // first field is the authorization identity.
     String s = "\0"+authUser+"\0"+authPwd;
     out.WriteToStream( MimeEncoder.encodeB64(s.getBytes())+Commands[SMTP_CRLF]);
     if ( debug )
            System.out.println( "*****"+Commands[SMTP_CRLF]);

     result = waitForResponse(in);
      if ( result!= SMTP_LOGGED )
      { setStatusText( getErrorDesc(result) );
        return result;
      }
     else setStatusText( "OK");
    }


    // MAIL FROM
    out.WriteToStream(Commands[SMTP_MAIL_FROM]+"<"+stripLineBreaks(from)+">"+Commands[SMTP_CRLF]);
    if ( debug )
          System.out.println( "Email from "+from+" , time: "+System.currentTimeMillis() );

    result = waitForResponse(in);
    if ( result!= SMTP_ERR_COMPLETED ) {
      setStatusText( getErrorDesc(result) );
      return result;
    }
    else setStatusText( "OK");

    // Any reply other than 250 or 251 to a To: address aborts the send and returns that code.
    for ( int h=0; h<recipients; h++) {
      setStatusText("RCPT...");
        if ( debug )
          System.out.println( "Recipient "+mailto[h]+" , time: "+System.currentTimeMillis() );
    out.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(mailto[h])+">"+Commands[SMTP_CRLF]);

    result = waitForResponse(in);
    if ( result== SMTP_ERR_COMPLETED || result==SMTP_ERR_FORWARD )
      setStatusText( "OK");
    else
      {   setStatusText(getErrorDesc(result));
          return result;
      }
    }
    if ( ccs>0 ) {
    for ( int h=0; h<ccs; h++) {
      setStatusText("CC...");
    out.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(cc[h])+">"+Commands[SMTP_CRLF]);

    result = waitForResponse(in);
    // For CC addresses, and likewise BCC, only -1 or 0 stops the dialogue. A rejected address has
    // its description reported, immediately replaced by OK, and sending continues with the next
    // one.
    if ( result== -1 ||  result==0 )
          return result;
    if ( result!= SMTP_ERR_COMPLETED && result!=SMTP_ERR_FORWARD )
      setStatusText(getErrorDesc(result));
    setStatusText( "OK");

    }}
    if ( bccs>0 ) {
    for ( int h=0; h<bccs; h++) {
    out.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(bcc[h])+">"+Commands[SMTP_CRLF]);
    result = waitForResponse(in);
    // Same rule as for CC: a rejected BCC address does not stop the send.
    if ( result== -1 ||  result==0 )
          return result;
    if ( result!= SMTP_ERR_COMPLETED && result!=SMTP_ERR_FORWARD )
      setStatusText(getErrorDesc(result));
    setStatusText( "OK");
    }}

    setStatusText("DATA...");
    if ( debug )
          System.out.println( "Data  , time: "+System.currentTimeMillis() );
    // DATA
    out.WriteToStream(Commands[SMTP_DATA]);
    out.WriteToStream(Commands[SMTP_CRLF]);
    result = waitForResponse(in);
    // 354 is required before any message text is written.
    if ( result== SMTP_ERR_MAIL_START)
        setStatusText( "OK");
    else {
       setStatusText(getErrorDesc(result));
       return result;
    }

    setStatusText("DATA...");
    if ( debug )
          System.out.println( "Mail  , time: "+System.currentTimeMillis() );

    // send the content in chunks of at least 800 chars, split at line breaks
    int skip=0;
    String line;
    int currentp=0,p;
    // Example: with three 500-character lines joined by CRLF, the first break at 500 is under 800,
    // so the search moves on to the break at 1002. The chunk is characters 0 to 1001 with the
    // inner CRLF kept, and currentp jumps to 1004, past the break.
    while ( mailContent.length()>currentp ) {
       p=mailContent.indexOf(""+cr+lf,currentp);
       int n=mailContent.indexOf(""+lf,currentp);
       // skip is the length of the break found: 2 for CRLF, or 1 when a bare LF comes before the
       // next CRLF. This lets currentp step over exactly that separator.
       skip=2;
       if ( n<p && p>-1 ) {
           p=n;
           skip=1;
       }

       while ( p!= -1 && p-currentp<800 ) {
       p=mailContent.indexOf(""+cr+lf,p+skip);
       n=mailContent.indexOf(""+lf,p+skip);
       skip=2;
       if ( n<p && p>-1 ) {
           p=n;
           skip=1;
       }
       }


       // With no further break, the rest of the text forms the last chunk.
       if ( p==-1 ) {
         line=mailContent.substring(currentp,mailContent.length());
         currentp=mailContent.length();
       }
       else {
         line=mailContent.substring(currentp,p);
         currentp=p+skip;
       }

       // Dot-stuffing: a dot at the start of a chunk, or right after any LF inside it, is doubled.
       // A body line ".sig" therefore goes out as "..sig", and no line can look like the lone-dot
       // terminator.
       if ( line.startsWith(".") )
         line="."+line;
       out.WriteToStream(line.replace("\n.","\n.."));
       // Every chunk ends with CRLF, so the dot line written next forms the CRLF.CRLF end-of-data
       // marker.
       out.WriteToStream(Commands[SMTP_CRLF]);
    }

    // end of data
    out.WriteToStream("."+Commands[SMTP_CRLF]);
    if ( debug )
          System.out.println( "END  , time: "+System.currentTimeMillis() );

    result = waitForResponse(in);
    // 250 here means the server accepted the message.
    if ( result== SMTP_ERR_COMPLETED)
      setStatusText( "OK" );
    else    {
       setStatusText( getErrorDesc(result));
       return result;
    }


    // quit
    if ( debug )
          System.out.println( "QUIT  , time: "+System.currentTimeMillis() );

    setStatusText("QUIT...");

    out.WriteToStream(Commands[SMTP_QUIT]);
    out.WriteToStream(Commands[SMTP_CRLF]);

    result = waitForResponse(in);
    // Only 221 counts as success; any other reply to QUIT returns its code, even though the
    // message was already accepted.
    if ( result== SMTP_ERR_CLOSING )
      setStatusText( "BYE" );
    else{
      setStatusText( getErrorDesc(result) );
      return result;
    }

   return 0;
}




    /**
     * Created by mail(), it publishes an initial status before SendMail runs.
     */
    SMTP()
    {
      setStatusText("Disconnected");
    }


    /**
     * Perform the mail operation. 
     * @return Error code: 0 OK, -1  unable to connect or no reply, SMTP error code otherwise
     */
  public int SendMail() {
    // Opens the connection and wraps both socket streams; a failure at any of these steps returns
    // -1 before anything is sent.
    setStatusText("Connecting "+smtpServer+" at port "+smtpPort );
    Socket sock;

    try {
      sock=new Socket( smtpServer, smtpPort );
    }
    catch ( Exception e ) {
      setStatusText("unable to connect "+e.getMessage() );
      return -1;
    }

    SMTPIn fromServer;
    try {
      fromServer = new SMTPIn(sock);
    }
    catch ( Exception e ) {
      setStatusText("unable to connect (IS)"+e.getMessage() );
      return -1;
    }
    SMTPOut toServer;
    try {
      toServer = new SMTPOut(sock);
    }
    catch ( Exception e ) {
      setStatusText("unable to connect (OS)"+e.getMessage() );
      return -1;
    }


    setStatusText("connected" );



    // r stays -1 if send() throws an IOException, so a connection broken mid-dialogue reports -1.
    int r=-1;
    try {
      r= send(fromServer,toServer);
    }
    catch ( IOException e ) {
        setStatusText("error" );
    }

    setStatusText("disconnecting ...");

    // The output stream, the input stream and the socket are closed in turn, and each failure only
    // updates the status text, so every close is attempted.
    try {
    toServer.Close();
    }
    catch ( Exception e ) {
         setStatusText("error closing OUTPUT"+e.getMessage() );
    }
    try {
      fromServer.Close();
    }
    catch ( Exception e ) {
         setStatusText("error closing INPUT"+e.getMessage() );
    }

    try {
      sock.close();
      // A nonzero result from send() is returned after closing. An exception from sock.close()
      // makes the method return -1, even when the dialogue succeeded.
      if ( r!=0 )
        return r;
      setStatusText("OK");
      return 0;
    }
    catch ( Exception e ) {
         setStatusText("error closing SOCKET"+e.getMessage() );
    }
    return -1;
  }
}

}
