import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Properties;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreateUploaderTest
{
    private static Process mailServer;
    
    /**
     * Runs GreenMail in a JVM of its own: in the Uploader's JVM, GreenMail is refused the default
     * mail Session that the Uploader holds with its Authenticator.
     */
    public static void main(final String[] args) throws Exception {
        new GreenMail(ServerSetupTest.SMTP_IMAP).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
        System.in.read();
        System.exit(0);
    }
    
    @BeforeAll
    static void startMailServer() throws Exception {
        mailServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "CreateUploaderTest").inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
        for (int tries = 0; ; ++tries) {
            try (Socket imap = new Socket("127.0.0.1", ServerSetupTest.IMAP.getPort())) {
                break;
            }
            catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
    }
    
    @AfterAll
    static void stopMailServer() {
        mailServer.destroy();
    }
    
    private static void process(final String... pairs) throws Exception {
        final KeyValueList msg = new KeyValueList();
        for (int i = 0; i < pairs.length; i += 2) {
            msg.addPair(pairs[i], pairs[i + 1]);
        }
        CreateUploader.ProcessMsg(msg);
    }
    
    private static Message[] inbox(final String address) throws Exception {
        final Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), address, "any");
        final Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }
    
    @Test
    void mailsEachReadingToTheAddressGiven() throws Exception {
        process("MsgID", "1002", "Email", "gui@example.test");
        process("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:10", "Temp", "22.9", "Alert", "Alert");
        final Message[] received = inbox("gui@example.test");
        assertEquals(1, received.length);
        assertEquals(CreateUploader.emailSubjectTxt, received[0].getSubject());
        final String body = GreenMailUtil.getBody(received[0]);
        for (final String text : new String[] { "Date2026-12-01", "Time13:00:10", "AlertAlert", "Temp: 22.9" }) {
            assertTrue(body.contains(text), text);
        }
    }
    
    @Test
    void mailsTheFixedRecipientUntilAnAddressIsGiven() throws Exception {
        CreateUploader.emails = null;
        process("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:00", "Temp", "28.0", "Alert", "Alert");
        assertEquals(1, inbox("recipient@mailhost.example").length);
    }
}
