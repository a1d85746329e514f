/*
 * Checks that CreateUploader mails 1005 readings only over SMTP with SSL. A GreenMail server runs
 * in a child JVM, started by this class's own main. It uses a key pair that keytool generates
 * once, and the test JVM trusts that key through the javax.net.ssl properties. Each test starts a
 * fresh child server and stops it afterwards. The mails are then read back over IMAP.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreateUploaderTest
{
    /**
     * One password serves keystore creation, the trust store property and GreenMail's keystore
     * properties.
     */
    private static final String KEYSTORE_PASSWORD = "changeit";
    /**
     * Created once in the BeforeAll method and shared by every test and every child server.
     */
    private static Path keystore;
    private Process mailServer;
    
    /**
     * Runs GreenMail in a JVM of its own, SMTP (args[0] "smtp") or SMTP over SSL ("smtps") on the
     * SMTPS test port, and IMAP: in the Uploader's JVM, GreenMail is refused the default mail
     * Session that the Uploader holds with its Authenticator.
     */
    public static void main(final String[] args) throws Exception {
        // The SMTPS test port keeps its number but takes the protocol from args[0], so "smtp"
        // serves plain SMTP where the Uploader expects SSL. Authentication is disabled, so the
        // IMAP login in inbox succeeds with any password.
        new GreenMail(new ServerSetup[] { new ServerSetup(ServerSetupTest.SMTPS.getPort(), null, args[0]), ServerSetupTest.IMAP }).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
        // Readiness signal; the parent blocks on reading this line before any test sends mail.
        System.out.println("started");
        // Keeps the JVM alive until standard input yields a byte; System.exit then ends it despite
        // GreenMail's running threads.
        System.in.read();
        System.exit(0);
    }
    
    @BeforeAll
    static void trustTheMailServer() throws Exception {
        keystore = Files.createTempDirectory("mail").resolve("mail.p12");
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start().waitFor();
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("mail.smtp.host", "127.0.0.1");
        // Points mail.smtp.host and mail.smtp.port at the child server's SMTPS port.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTPS.getPort()));
    }
    
    private void startMailServer(final String protocol) throws Exception {
        // The child runs this class's main on the same class path. Standard error is inherited,
        // and standard output is piped so the parent can read the readiness line.
        this.mailServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dgreenmail.tls.keystore.file=" + keystore, "-Dgreenmail.tls.keystore.password=" + KEYSTORE_PASSWORD, "-cp", System.getProperty("java.class.path"), "CreateUploaderTest", protocol).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        new BufferedReader(new InputStreamReader(this.mailServer.getInputStream())).readLine();
    }
    
    @AfterEach
    void stopMailServer() throws Exception {
        // Waiting after destroy lets the child exit before the next test starts a server on the
        // same ports.
        this.mailServer.destroy();
        this.mailServer.waitFor();
    }
    
    /**
     * Arguments alternate key and value, as in a KeyValueList.
     */
    private static void process(final String... pairs) throws Exception {
        final KeyValueList msg = new KeyValueList();
        for (int i = 0; i < pairs.length; i += 2) {
            msg.addPair(pairs[i], pairs[i + 1]);
        }
        CreateUploader.ProcessMsg(msg);
    }
    
    /**
     * Logs in with the address as user name and returns the messages in that user's INBOX.
     */
    private static Message[] inbox(final String address) throws Exception {
        final Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), address, "any");
        final Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }
    
    @Test
    void mailsEachReadingToTheAddressGiven() throws Exception {
        startMailServer("smtps");
        // Message 1002 sets the address that the following 1005 is mailed to.
        process("MsgID", "1002", "Email", "gui@example.test");
        process("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:10", "Temp", "22.9", "Alert", "Alert");
        final Message[] received = inbox("gui@example.test");
        assertEquals(1, received.length);
        assertEquals(CreateUploader.emailSubjectTxt, received[0].getSubject());
        final String body = GreenMailUtil.getBody(received[0]);
        // The body is expected to hold these keys and values written together, with the
        // temperature in its own "Temp: " form.
        for (final String text : new String[] { "Date2026-12-01", "Time13:00:10", "AlertAlert", "Temp: 22.9" }) {
            assertTrue(body.contains(text), text);
        }
    }
    
    @Test
    void mailsTheFixedRecipientUntilAnAddressIsGiven() throws Exception {
        startMailServer("smtps");
        // Clears the address so the fixed recipient is used; the field is static, so an address
        // set by another test would otherwise remain.
        CreateUploader.emails = null;
        process("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:00", "Temp", "28.0", "Alert", "Alert");
        assertEquals(1, inbox("recipient@mailhost.example").length);
    }
    
    @Test
    void sendsNothingWhenTheServerSpeaksNoSsl() throws Exception {
        // The server speaks plain SMTP, so the Uploader's SSL handshake fails and ProcessMsg is
        // expected to throw MessagingException.
        startMailServer("smtp");
        assertThrows(MessagingException.class, () -> process("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:00", "Temp", "28.0", "Alert", "Alert"));
    }
}
