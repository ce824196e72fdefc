// Part of the stand-in servers (the platform, its streams, the MTS server and the record server
// command cameras and can't be had here): what all of them share. Each listens on 127.0.0.1 only,
// on the port it is given (0 for any free port), prints each thing it receives and keeps the
// lines so a run or a test can see what reached it.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandIn {
    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();
    final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    protected StandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves one connection, on its own thread, until it ends. */
    protected abstract void serve(Socket socket) throws IOException;

    protected void log(String line) {
        System.out.println("[" + getClass().getSimpleName() + "] " + line);
        synchronized (received) {
            received.add(line);
        }
    }

    /** The lines received so far that start with prefix. */
    public List<String> received(String prefix) {
        List<String> lines = new ArrayList<>();
        synchronized (received) {
            for (String line : received) {
                if (line.startsWith(prefix)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Drops every open connection. */
    public void dropConnections() {
        for (Socket s : connections) {
            close(s);
        }
    }

    public void close() {
        close(server);
        dropConnections();
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> {
                    try {
                        serve(s);
                    } catch (IOException | RuntimeException e) {
                        // the peer went away
                    } finally {
                        connections.remove(s);
                        close(s);
                    }
                }, getClass().getSimpleName() + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }
}
