/*
 * Connects to a local message server on port 7999, registers under the name Uploader, then reads
 * key/value messages one line at a time and acts on each by its MsgID. An email address sent in a
 * 1002 message is kept in the static emails field. Each later 1005 message turns its Date, Time,
 * Temp and Alert values into an SSL SMTP email to that address, or to the first sendTo entry while
 * no address has arrived. A 22 message ends the process, while 24, 25 and 26 only print a line.
 * MsgEncoder and MsgDecoder frame each message as key/value pairs joined by "$$$".
 */
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class CreateUploader
{
    
    /**
     * Set in main to the same socket stream the registration was written to; ProcessMsg does not
     * write to it.
     */
    static OutputStream outstream;
    static MsgEncoder mEncoder;
    
    static Socket universal;
    static final String SMTP_HOST_NAME = "smtp.mailhost.example";
    static final String SMTP_PORT = "587";
    static final String emailMsgTxt = "Test Message Contents";
    static final String emailSubjectTxt = "Data of Jane Doe Final Project 2310 SIS System.";
    static final String emailFromAddress = "uploader@mailhost.example";
    static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
    static final String[] sendTo = { "recipient@mailhost.example" };
    /**
     * Null until a 1002 message supplies an address, which then replaces the sendTo default for
     * every later 1005 alert; a later 1002 overwrites it.
     */
    public static String emails;
    
    public static void main(final String[] args) throws Exception {
        
        // Register with the SIS server, then handle incoming messages forever.
        universal = new Socket("127.0.0.1", 7999);
        mEncoder = new MsgEncoder();
        final MsgDecoder decoder = new MsgDecoder(universal.getInputStream());
        final KeyValueList list = new KeyValueList();
        // Registration message, MsgID 23, naming this client to the server. On the wire it becomes
        // MsgID$$$23$$$Description$$$Connect to SISServer$$$Name$$$Uploader.
        list.addPair("MsgID", "23");
        list.addPair("Description", "Connect to SISServer");
        list.addPair("Name", "Uploader");
        mEncoder.sendMsg(list, universal.getOutputStream());
        outstream = universal.getOutputStream();
        while (true) {
            // Blocks until the server sends a full line. Each line is one message, and the loop
            // ends through System.exit in ProcessMsg or when the server closes the connection.
            final KeyValueList msg = decoder.getMsg();
            // A null message means end of stream, so main returns instead of looping on a closed
            // connection.
            if (msg == null) {
                break;
            }
            ProcessMsg(msg);
        }
    }
    
    /**
     * Builds one message and hands it to Transport.send, which throws MessagingException if the
     * SMTP exchange fails. The exception is not caught here or in ProcessMsg, so it propagates out
     * of main and ends the read loop.
     */
    static void sendSSLMessage(final String recipient, final String subject, final String message, final String from, final String lastName, final String firstName, final String date, final String time, final String alert, final String temp) throws MessagingException, UnsupportedEncodingException
    {
        final boolean debug = true;
        final Properties props = new Properties();
        // The system properties mail.smtp.host and mail.smtp.port override the built-in host and
        // port, and the SSL socket factory port is copied from the resolved port.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", SMTP_HOST_NAME));
        props.put("mail.smtp.auth", "true");
        props.put("mail.debug", "true");
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", SMTP_PORT));
        props.put("mail.smtp.socketFactory.port", props.getProperty("mail.smtp.port"));
        props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
        // With fallback off, a failed SSL connect fails the send instead of going on over a plain
        // socket.
        props.put("mail.smtp.socketFactory.fallback", "false");
        // getDefaultInstance returns one shared session per JVM, so the properties and
        // authenticator from the first call are kept for every later send.
        final Session session = Session.getDefaultInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("uploader@mailhost.example", "YOUR_PASSWORD");
            }
        });
        session.setDebug(debug);
        final Message msg = new MimeMessage(session);
        final InternetAddress addressFrom = new InternetAddress(from);
        msg.setFrom(addressFrom);
        final InternetAddress addressTo = new InternetAddress(recipient);
        msg.setRecipient(Message.RecipientType.TO, addressTo);
        msg.setSubject(subject);
        // The related multipart's first part wraps an alternative multipart (the short text plus
        // the HTML body), and its second part is a plain-text copy of the same data.
        final Multipart mainPart = new MimeMultipart("related");
        final Multipart multipart = new MimeMultipart("alternative");
        final BodyPart messageBodyPart1 = new MimeBodyPart();
        messageBodyPart1.setContent(multipart);
        mainPart.addBodyPart(messageBodyPart1);
        final BodyPart adjunctTextPart = new MimeBodyPart();
        adjunctTextPart.setText("SIS DATA:");
        multipart.addBodyPart(adjunctTextPart);
        final BodyPart messageBodyPart2 = new MimeBodyPart();
        // Values are escaped only in the HTML part, so an alert such as a<b cannot add markup
        // there; the plain-text part below keeps them as received.
        messageBodyPart2.setContent("Here is the Temperature data (This is an automatic massage send from SIS system): LastName: " + escapeHtml(lastName) + " FirstName: " + escapeHtml(firstName) + "\n Date" + escapeHtml(date) + "\n Time" + escapeHtml(time) + "\n Alert" + escapeHtml(alert) + "\n Temp: " + escapeHtml(temp), "text/html");
        multipart.addBodyPart(messageBodyPart2);
        final BodyPart messageBodyPart3 = new MimeBodyPart();
        messageBodyPart3.setText("Here is the Temperature data (This is an automatic massage send from SIS system): LastName: " + lastName + " FirstName: " + firstName + "\n Date" + date + "\n Time" + time + "\n Alert" + alert + "\n Temp: " + temp);
        mainPart.addBodyPart(messageBodyPart3);
        msg.setContent(mainPart);
        Transport.send(msg);
        System.out.println("Successfully Sent mail to All Users, lol.\n");
    }
    
    /**
     * Null becomes the text "null" through String.valueOf. Example: "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(final String value) {
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); ++k) {
            final char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Dispatches on the numeric MsgID. parseInt throws NumberFormatException for a non-numeric ID,
     * and IDs with no case are ignored.
     */
    static void ProcessMsg(final KeyValueList mMsg) throws Exception {
        final int iMsgID = Integer.parseInt(mMsg.getValue("MsgID"));
        switch (iMsgID) {
            case 22: {
                // Ends the JVM at once, so the break below is never reached and the socket is not
                // closed first.
                System.exit(0);
                break;
            }
            case 1005: {
                System.out.println("Message MsgName:MonitorToUploader MsgID:1005 received, start processing.");
                final String date = mMsg.getValue("Date");
                final String time = mMsg.getValue("Time");
                final String temp = mMsg.getValue("Temp");
                // The key must match the sender's "Alert" exactly.
                final String alert = mMsg.getValue("Alert");
                // Alerts that arrive before any 1002 message go to sendTo[0]. The last and first
                // names passed are fixed rather than taken from the message.
                if (emails == null) {
                    System.out.println("Email is null but still send to email recipient@mailhost.example");
                    sendSSLMessage(sendTo[0], emailSubjectTxt, "Msg" + alert, emailFromAddress, "Sample", "Alex", date, time, alert, temp);
                }
                else {
                    System.out.println("Email is not null");
                    sendSSLMessage(emails, emailSubjectTxt, "Msg" + alert, emailFromAddress, "Sample", "Alex", date, time, alert, temp);
                }
                break;
            }
            case 1002: {
                System.out.println("Message MsgName:GUIToUploader MsgID:1002 received, start processing.");
                // Stored without checks; a malformed address only fails later, when
                // InternetAddress parses it in sendSSLMessage.
                emails = mMsg.getValue("Email");
                break;
            }
            case 24: {
                System.out.println("Algorithm Activated");
                break;
            }
            case 25: {
                System.out.println("Algorithm Deactivated");
                break;
            }
            case 26: {
                System.out.println("Connect to SISServer successful.");
                break;
            }
        }
    }
}
