// Part of the stand-in servers: a bare HTTP/1.0 server, one request a connection, that writes its
// answer's header names exactly as given (the client compares them case by case).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class HttpStandIn extends StandIn {

    protected HttpStandIn(int port) throws IOException {
        super(port);
    }

    /** Answers one request; target is the path with its query, body the request's body. */
    protected abstract void answer(String target, byte[] body, OutputStream out) throws IOException;

    @Override
    protected void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String target = line(in).split(" ")[1];
        int length = 0;
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        answer(target, body, socket.getOutputStream());
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** The status line and headers, each header a "Name: value" line. */
    protected static void head(OutputStream out, String... headers) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.0 200 OK\r\n");
        for (String h : headers) {
            sb.append(h).append("\r\n");
        }
        out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
