/*
 * Checks that a 1003 message makes CreateInputProcessor send one 1006 message for each data row of
 * TempSensor.txt, in file order, over its shared socket, and then send nothing more. The test
 * accepts that socket itself and decodes what arrives. It runs the replay twice to show that a
 * second 1003 starts again from the first row. No thread may end with an uncaught exception.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class CreateInputProcessorTest
{
    @Test
    void eachReplaySendsTheReadingsInOrderThenStops() throws Exception {
        // Row 0 is a header; the subList at the loop skips it, and each remaining row gives one
        // expected message.
        final List<String> rows = Files.readAllLines(Paths.get("TempSensor.txt"));
        final KeyValueList replay = new KeyValueList();
        replay.addPair("MsgID", "1003");
        final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        // Collects exceptions from any thread the processor may start, which would otherwise only
        // be printed; the check after each run needs this list to stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try (ServerSocket server = new ServerSocket(0)) {
            // The connection is queued in the listen backlog, so the accept below returns this
            // socket's peer.
            CreateInputProcessor.universal = new Socket("127.0.0.1", server.getLocalPort());
            CreateInputProcessor.mEncoder = new MsgEncoder();
            final Socket monitor = server.accept();
            final MsgDecoder in = new MsgDecoder(monitor.getInputStream());
            for (int run = 0; run < 2; ++run) {
                // With this limit, a missing reading fails the test with SocketTimeoutException
                // instead of hanging.
                monitor.setSoTimeout(2000);
                CreateInputProcessor.ProcessMsg(replay);
                for (final String row : rows.subList(1, rows.size())) {
                    final String[] column = row.split(",");
                    final KeyValueList reading = in.getMsg();
                    assertEquals("1006", reading.getValue("MsgID"));
                    assertEquals(column[2], reading.getValue("Date"));
                    assertEquals(column[1], reading.getValue("Temp"));
                }
                // A shorter wait; the timeout asserted next proves that no extra message follows
                // the last row.
                monitor.setSoTimeout(500);
                assertThrows(SocketTimeoutException.class, in::getMsg);
                assertEquals(List.of(), uncaught);
            }
        }
        finally {
            // Restores the default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
