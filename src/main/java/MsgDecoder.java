/*
 * Turns each text line read from the server stream into a KeyValueList, treating the tokens
 * between delimiters as alternating keys and values.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

class MsgDecoder
{
    private BufferedReader bufferIn;
    private final String delimiter = "$$$";
    
    public MsgDecoder(final InputStream in) {
        this.bufferIn = new BufferedReader(new InputStreamReader(in));
    }
    
    public KeyValueList getMsg() throws IOException {
        // Returns null at end of stream so callers can stop reading.
        final String line = this.bufferIn.readLine();
        if (line == null) {
            return null;
        }
        final KeyValueList msg = new KeyValueList();
        // StringTokenizer treats each '$' as its own delimiter character. Runs of '$' collapse,
        // empty tokens are dropped, and a key or value containing '$' is split. An odd token count
        // makes the second nextToken throw NoSuchElementException.
        final StringTokenizer st = new StringTokenizer(line, this.delimiter);
        while (st.hasMoreTokens()) {
            final String tmpKey = st.nextToken();
            final String tmpValue = st.nextToken();
            msg.addPair(tmpKey, tmpValue);
        }
        return msg;
    }
}
