import com.peltanor.rmail.MailMsg;
import com.peltanor.rmail.MailMsgPart;
import com.peltanor.rmail.ProgressSMTPListener;
import java.io.File;

/**
 * A caller of the library: sends a text and a file.
 * java -cp target/classes example/SendMail.java server port from to file [user password]
 */
public class SendMail{

  public static void main( String args[] ) {
    MailMsg m = new MailMsg();
    m.smtpServer=args[0];
    m.smtpPort=Integer.parseInt(args[1]);
    m.from=args[2];
    m.nameFrom="Example Sender";
    m.addRecipient(args[3]);
    m.subject="Example with an attachment";

    MailMsgPart text = new MailMsgPart();
    text.ContentType="Text";
    text.ContentSubType="Plain";
    text.setBinaryData("Hello, the file is attached.".getBytes());
    m.addPart(text);
    if ( !m.addFile(new File(args[4])) )
      System.out.println("cannot read "+args[4]);

    if ( args.length>6 ) {
      m.autMethod=MailMsg.AUTH_LOGIN;
      m.authUser=args[5];
      m.authPwd=args[6];
    }

    m.liste = new ProgressSMTPListener() {
      public void progressText( String s ) {
        System.out.println("status: "+s);
      }
    };
    System.out.println("result: "+m.mail());
  }
}
