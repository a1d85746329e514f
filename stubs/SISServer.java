/*
 * Stand-in for the SISServer, the message server of the SIS system, which is another program and
 * not part of this project. Run it with no build step: java stubs/SISServer.java
 * It listens on 127.0.0.1 port 7999. A client's message 23 registers that client under its Name
 * and is answered with message 26; every other line a client sends is printed and relayed to
 * every other connected client; every line typed on standard input is sent to every connected
 * client, so a person can play the GUI. Lines are keys and values joined by "$$$".
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class SISServer
{
    private static final Map<PrintStream, String> clients = new LinkedHashMap<PrintStream, String>();
    
    public static void main(final String[] args) throws IOException {
        final ServerSocket server = new ServerSocket(7999, 50, InetAddress.getLoopbackAddress());
        System.out.println("SISServer stand-in listening on 127.0.0.1:7999");
        final Thread typed = new Thread(() -> relay(new BufferedReader(new InputStreamReader(System.in)), null));
        typed.setDaemon(true);
        typed.start();
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> {
                try {
                    final PrintStream out = new PrintStream(socket.getOutputStream(), true);
                    synchronized (clients) {
                        clients.put(out, "unregistered");
                    }
                    relay(new BufferedReader(new InputStreamReader(socket.getInputStream())), out);
                    synchronized (clients) {
                        System.out.println(clients.remove(out) + " disconnected");
                    }
                }
                catch (IOException e) {
                    System.out.println(e);
                }
            }).start();
        }
    }
    
    /**
     * Sends each line read to every client but the sender; a null sender is standard input.
     */
    private static void relay(final BufferedReader in, final PrintStream sender) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                final Map<String, String> msg = new LinkedHashMap<String, String>();
                final String[] parts = line.split("\\$\\$\\$");
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    msg.put(parts[i], parts[i + 1]);
                }
                synchronized (clients) {
                    if (sender != null && "23".equals(msg.get("MsgID"))) {
                        clients.put(sender, msg.get("Name"));
                        System.out.println(msg.get("Name") + " registered");
                        sender.println("MsgID$$$26$$$Description$$$Connected to SISServer");
                        continue;
                    }
                    System.out.println((sender == null ? "typed" : clients.get(sender)) + ": " + line);
                    for (final PrintStream out : clients.keySet()) {
                        if (out != sender) {
                            out.println(line);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            System.out.println(e);
        }
    }
}
