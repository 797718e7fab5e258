/*
 * Sends mail through MailMsg to an in-process GreenMail SMTP server on a dynamic port and checks
 * what arrives. Each test builds a plain-text message with textMail, changes fields, calls mail()
 * and asserts its return code: 0 on success, 535 for rejected login and -1 when the connection
 * fails. It then reads the result from GreenMail's received messages and per-user inboxes. One
 * test also checks the raw header and message strings kept on the MailMsg after sending.
 */
package com.peltanor.rmail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class MailMsgTest {

  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

  @TempDir
  File dir;

  /**
   * The port comes from the running server, so the dynamic port is always matched. Addresses are
   * added in the given order, and the single Text/Plain part "Hello" becomes part 1.
   */
  static MailMsg textMail( String... to ) {
    MailMsg m = new MailMsg();
    m.from = "sender@example.com";
    m.nameFrom = "Sender Name";
    m.subject = "Greetings";
    m.smtpServer = "localhost";
    m.smtpPort = greenMail.getSmtp().getPort();
    for ( String t : to )
      m.addRecipient(t);
    MailMsgPart p = new MailMsgPart();
    p.ContentType = "Text";
    p.ContentSubType = "Plain";
    p.setBinaryData("Hello".getBytes());
    m.addPart(p);
    return m;
  }

  /** Messages in the inbox of addr. */
  static int inbox( String addr ) throws Exception {
    // A null user means nothing was ever delivered to that address, so 0 is returned instead of
    // failing.
    GreenMailUser u = greenMail.getUserManager().getUserByEmail(addr);
    return u == null ? 0 : greenMail.getManagers().getImapHostManager().getInbox(u).getMessageCount();
  }

  @Test
  void sendsTextMailToEveryRecipient() throws Exception {
    MailMsg m = textMail("one@example.com", "two@example.org");
    // The body holds a line with a lone ".", which SMTP uses to end DATA, a 900-character line and
    // a line starting with dots. Because the test expects the body back unchanged, none of these
    // may cut or alter the message.
    String body = "Hello\r\n.\r\n" + "x".repeat(900) + "\r\n...";
    m.getPart(1).setBinaryData(body.getBytes());
    assertEquals(0, m.mail());

    MimeMessage[] got = greenMail.getReceivedMessages();
    // GreenMail lists one received copy per recipient, so two addresses give two entries.
    assertEquals(2, got.length);
    assertEquals(1, inbox("one@example.com"));
    assertEquals(1, inbox("two@example.org"));
    MimeMessage msg = got[0];
    assertEquals("\"Sender Name\" <sender@example.com>", msg.getHeader("From", null));
    // Several addresses are joined by a comma and folded onto a new line indented by five spaces.
    assertEquals("one@example.com,\r\n     two@example.org", msg.getHeader("To", null));
    assertEquals("Greetings", msg.getSubject());
    assertNotNull(msg.getSentDate());
    // m.msgId is read after mail() and must equal the Message-ID header that was sent.
    assertEquals(m.msgId, msg.getMessageID());
    assertEquals("1.0", msg.getHeader("MIME-Version", null));
    assertEquals(body, GreenMailUtil.getBody(msg).trim());
  }

  @Test
  void ccAndBccReceiveCopies() throws Exception {
    MailMsg m = textMail("to@example.com");
    m.addCC("cc1@example.com");
    m.addCC("cc2@example.com");
    m.addBCC("bcc@example.com");
    assertEquals(0, m.mail());

    for ( String a : new String[]{ "to@example.com", "cc1@example.com", "cc2@example.com", "bcc@example.com" } )
      assertEquals(1, inbox(a), a);
    MimeMessage msg = greenMail.getReceivedMessages()[0];
    assertEquals("cc1@example.com,\r\n     cc2@example.com", msg.getHeader("cc", null));
    // The Bcc address gets its own copy but must appear nowhere in the delivered text.
    assertFalse(GreenMailUtil.getWholeMessage(msg).contains("bcc@example.com"));
  }

  @Test
  void attachesFileAsMultipartMixed() throws Exception {
    byte[] bytes = new byte[200];
    // i*7 cast to byte covers values above 127, so the round trip checks true binary data; for
    // example, i=20 gives 140, stored as -116.
    for ( int i = 0; i < bytes.length; i++ )
      bytes[i] = (byte) (i * 7);
    File f = new File(dir, "data.bin");
    Files.write(f.toPath(), bytes);

    MailMsg m = textMail("to@example.com");
    assertTrue(m.addFile(f));
    // A missing file returns false and adds no part, so partCounter stays at 2.
    assertFalse(m.addFile(new File(dir, "missing.bin")));
    assertEquals(2, m.partCounter);
    assertEquals("data.bin", m.getPart(2).FileName);
    assertEquals(0, m.mail());

    MimeMessage msg = greenMail.getReceivedMessages()[0];
    assertTrue(msg.getContentType().startsWith("Multipart/Mixed"), msg.getContentType());
    Multipart mp = (Multipart) msg.getContent();
    assertEquals(2, mp.getCount());
    assertEquals("Hello", ((String) mp.getBodyPart(0).getContent()).trim());
    Part att = mp.getBodyPart(1);
    assertEquals("data.bin", att.getFileName());
    assertEquals(Part.ATTACHMENT, att.getDisposition());
    assertArrayEquals(bytes, att.getInputStream().readAllBytes());
  }

  @Test
  void sendsOwnPartsAndHeaders() throws Exception {
    MailMsg m = textMail("to@example.com");
    MailMsgPart html = new MailMsgPart();
    html.ContentType = "Text";
    html.ContentSubType = "Html";
    html.setBinaryData("<p>Hello</p>".getBytes());
    m.addPart(html);
    // The top-level type is set explicitly here, so the header must carry Alternative.
    m.ContentType = "Multipart";
    m.ContentSubType = "Alternative";
    m.replyTo = "reply@example.com";
    m.otherFields = new String[]{ "X-Mailer: test" };
    m.msgId = "<given@example.com>";
    // A fixed date is given, and the check on the Date header requires it to be sent exactly as
    // written.
    m.smtpDate = "Thu, 17 Dec 2026 10:00:00 +0000";
    assertEquals(0, m.mail());

    MimeMessage msg = greenMail.getReceivedMessages()[0];
    assertEquals("reply@example.com", msg.getHeader("Reply-To", null));
    assertEquals("test", msg.getHeader("X-Mailer", null));
    assertEquals("<given@example.com>", msg.getMessageID());
    assertEquals(m.smtpDate, msg.getHeader("Date", null));
    assertTrue(msg.getContentType().startsWith("Multipart/Alternative"), msg.getContentType());
    Multipart mp = (Multipart) msg.getContent();
    assertEquals("<p>Hello</p>", ((String) mp.getBodyPart(1).getContent()).trim());
    assertTrue(m.rawHDR.endsWith("boundary=\"--=RMail_\""), m.rawHDR);
    // The whole message begins with the stored header and ends with "--", as a closing MIME
    // boundary does.
    assertTrue(m.rawMsg.startsWith(m.rawHDR) && m.rawMsg.endsWith("--"), m.rawMsg);
  }

  @Test
  void authenticatesWithLoginAndPlain() throws Exception {
    greenMail.setUser("user@example.com", "user", "secret");
    // Both methods are tried with the right and the wrong password. Only the right one delivers,
    // so the inbox ends with 2 messages.
    for ( int method : new int[]{ MailMsg.AUTH_LOGIN, MailMsg.AUTH_PLAIN } ) {
      for ( String pwd : new String[]{ "secret", "wrong" } ) {
        MailMsg m = textMail("to@example.com");
        m.autMethod = method;
        m.authUser = "user";
        m.authPwd = pwd;
        assertEquals(pwd.equals("secret") ? 0 : 535, m.mail(), "method " + method + ", " + pwd);
      }
    }
    assertEquals(2, inbox("to@example.com"));
  }

  @Test
  void listenerGetsEveryStatusInOrder() {
    MailMsg m = textMail("to@example.com");
    List<String> seen = new ArrayList<>();
    // ProgressSMTPListener has one method, so List.add serves as the listener.
    m.liste = seen::add;
    m.debug = true;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // With debug set, server responses are printed to System.out, which is captured here and
    // restored in finally so that later output is not lost.
    System.setOut(new PrintStream(printed));
    try {
      assertEquals(0, m.mail());
    } finally {
      System.setOut(out);
    }

    int port = m.smtpPort;
    // The exact sequence is pinned, including server replies prefixed "SRV: ", so any added,
    // dropped or reordered status fails the test.
    assertEquals(List.of("Disconnected", "Connecting localhost at port " + port, "connected",
        "SRV: 220 <domain> Service ready", "Connected to server", "HELO...",
        "SRV: 250 Requested mail action okay, completed", "OK",
        "SRV: 250 Requested mail action okay, completed", "OK", "RCPT...",
        "SRV: 250 Requested mail action okay, completed", "OK", "DATA...",
        "SRV: 354 Start mail input; end with <CRLF>.<CRLF>", "OK", "DATA...",
        "SRV: 250 Requested mail action okay, completed", "OK", "QUIT...",
        "SRV: 221 <domain> Service closing transmission channel", "BYE", "disconnecting ...", "OK"), seen);
    assertEquals("OK", m.smtpStatus);
    assertTrue(printed.toString().contains("Response: 220 "), printed.toString());
  }

  @Test
  void returnsMinusOneWhenNoServerListens() throws Exception {
    MailMsg m = textMail("to@example.com");
    // The socket is closed before mail() runs, so nothing listens on that port and the connection
    // is refused.
    try ( ServerSocket s = new ServerSocket(0) ) {
      m.smtpPort = s.getLocalPort();
    }
    assertEquals(-1, m.mail());
    assertTrue(m.smtpStatus.startsWith("unable to connect"), m.smtpStatus);

    MailMsg dropped = textMail("to@example.com");
    // Stopping the server once the 354 reply arrives drops the link during DATA, so mail() must
    // fail with -1 and nothing is stored.
    dropped.liste = s -> { if ( s.startsWith("SRV: 354") ) greenMail.stop(); };
    assertEquals(-1, dropped.mail());
    assertEquals(0, greenMail.getReceivedMessages().length);
  }
}
