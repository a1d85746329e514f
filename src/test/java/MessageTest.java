/*
 * Checks that a message written by MsgEncoder decodes to the same keys and values in the same
 * order. It also checks that each component's main connects to loopback port 7999 and first sends
 * message 23 with its own Name. The components are started one at a time, and each connection is
 * accepted and checked before the next starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class MessageTest
{
    /**
     * Lets the three main methods, which throw checked exceptions, share one array and one thread
     * body.
     */
    interface Main {
        void run(String[] args) throws Exception;
    }
    
    @Test
    void encodedPairsDecodeInOrder() throws Exception {
        final KeyValueList sent = new KeyValueList();
        sent.addPair("MsgID", "1001");
        sent.addPair("Starting", "13:00:00");
        sent.addPair("Sending", "true");
        // The encoder writes to memory, and the decoder reads those exact bytes back.
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        new MsgEncoder().sendMsg(sent, line);
        final KeyValueList read = new MsgDecoder(new ByteArrayInputStream(line.toByteArray())).getMsg();
        assertEquals(sent.size(), read.size());
        for (int i = 0; i < sent.size(); ++i) {
            assertEquals(sent.keyAt(i), read.keyAt(i));
            assertEquals(sent.valueAt(i), read.valueAt(i));
        }
    }
    
    @Test
    void eachComponentRegistersByName() throws Exception {
        final Main[] mains = { CreateInputProcessor::main, CreateMonitor::main, CreateUploader::main };
        final String[] names = { "InputProcessor", "Monitor", "Uploader" };
        // The fixed port 7999 is the one the components dial, so the test fails to bind if another
        // process holds it.
        try (ServerSocket server = new ServerSocket(7999, 50, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < mains.length; ++i) {
                final Main main = mains[i];
                final Thread component = new Thread(() -> {
                    try {
                        main.run(new String[0]);
                    }
                    catch (Exception e) {
                        // the test closed the connection
                    }
                });
                // A main still blocked after its check cannot keep the JVM from exiting.
                component.setDaemon(true);
                component.start();
                // Closing the client after the check ends the component's connection; the
                // resulting exception is swallowed in its thread.
                try (Socket client = server.accept()) {
                    final KeyValueList register = new MsgDecoder(client.getInputStream()).getMsg();
                    assertEquals("23", register.getValue("MsgID"));
                    assertEquals(names[i], register.getValue("Name"));
                }
            }
        }
    }
}
