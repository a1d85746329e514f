/*
 * Writes a KeyValueList as one line of alternating keys and values joined by "$$$", the framing
 * that MsgDecoder reads back.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

class MsgEncoder
{
    private PrintStream printOut;
    private final String delimiter = "$$$";
    
    public MsgEncoder() {
        this.printOut = null;
    }
    
    /**
     * Wraps the given stream in a new PrintStream on every call. A null message writes nothing,
     * and an empty list writes an empty line.
     */
    public void sendMsg(final KeyValueList msg, final OutputStream out) throws IOException {
        this.printOut = new PrintStream(out);
        if (msg == null) {
            return;
        }
        String outMsg = new String();
        for (int i = 0; i < msg.size(); ++i) {
            // The first pair starts the line without a leading delimiter. For example,
            // (MsgID,23),(Name,Uploader) gives MsgID$$$23$$$Name$$$Uploader.
            if (outMsg.equals("")) {
                outMsg = msg.keyAt(i) + this.delimiter + msg.valueAt(i);
            }
            else {
                outMsg = outMsg + this.delimiter + msg.keyAt(i) + this.delimiter + msg.valueAt(i);
            }
        }
        this.printOut.println(outMsg);
    }
}
