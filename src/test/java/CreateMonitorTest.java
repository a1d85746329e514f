/*
 * Checks that a 1001 query makes CreateMonitor stream each reading from Starting through Ending to
 * the socket as a 1004 message. A reading outside AlertLow to AlertHigh, or any reading when
 * Sending is true, also gives a 1005 message, which arrives before that reading's 1004. Each test
 * gets a fresh socket pair, and the messages are read back in order through a decoder on the
 * accepted end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CreateMonitorTest
{
    private MsgDecoder server;
    
    @BeforeEach
    void connect() throws Exception {
        // Only the listener closes at the end of this block; the accepted socket stays open for
        // the test.
        try (ServerSocket listener = new ServerSocket(0)) {
            CreateMonitor.universal = new Socket("127.0.0.1", listener.getLocalPort());
            CreateMonitor.mEncoder = new MsgEncoder();
            final Socket accepted = listener.accept();
            // A reading that never arrives fails the test after 8 seconds instead of hanging it.
            accepted.setSoTimeout(8000);
            this.server = new MsgDecoder(accepted.getInputStream());
        }
    }
    
    /**
     * Rate and AlertLow are fixed at 5 and 15; only the window, the high limit and Sending vary
     * between queries.
     */
    private static void query(final String starting, final String ending, final String alertHigh, final String sending) throws Exception {
        final KeyValueList msg = new KeyValueList();
        msg.addPair("MsgID", "1001");
        msg.addPair("Rate", "5");
        msg.addPair("Starting", starting);
        msg.addPair("Ending", ending);
        msg.addPair("AlertLow", "15");
        msg.addPair("AlertHigh", alertHigh);
        msg.addPair("Sending", sending);
        CreateMonitor.ProcessMsg(msg);
    }
    
    /**
     * Arguments alternate key and value, and each message is checked against exactly one read; the
     * key is passed as the failure message.
     */
    private void expect(final String... pairs) throws Exception {
        final KeyValueList msg = this.server.getMsg();
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i + 1], msg.getValue(pairs[i]), pairs[i]);
        }
    }
    
    @Test
    void streamsTheRangeToTheGuiAndAlertsToTheUploader() throws Exception {
        query("13:00:05", "13:00:10", "22.5", "false");
        // 21.7 lies between 15 and 22.5, so this reading gives Alert 0 and no 1005.
        expect("MsgID", "1004", "Date", "2026-12-01", "HH", "13", "MM", "00", "SS", "05", "Temp", "21.7", "Alert", "0");
        // 22.9 exceeds AlertHigh 22.5, so a 1005 with Alert "Alert" comes before that reading's
        // 1004.
        expect("MsgID", "1005", "Date", "2026-12-01", "Time", "13:00:10", "Temp", "22.9", "Alert", "Alert");
        expect("MsgID", "1004", "SS", "10", "Temp", "22.9", "Alert", "1");
    }
    
    @Test
    void sendingStartingAndSecondQuery() throws Exception {
        // Starting before the first reading starts at it; Sending=true uploads a normal reading.
        query("12:30:00", "13:00:00", "25", "true");
        // 20.4 is within 15 to 25, yet Sending=true still sends a 1005, marked "Normal".
        expect("MsgID", "1005", "Time", "13:00:00", "Temp", "20.4", "Alert", "Normal");
        expect("MsgID", "1004", "SS", "00", "Alert", "0");
        // A second 1001 streams from its own first row; the last run's timer ends first.
        Thread.sleep(200);
        // Starting equals Ending, so exactly one reading is expected.
        query("13:00:10", "13:00:10", "25", "false");
        expect("MsgID", "1004", "SS", "10", "Temp", "22.9", "Alert", "0");
        // Starting after the last reading finds no rows.
        query("14:00:00", "14:01:00", "25", "false");
    }
}
