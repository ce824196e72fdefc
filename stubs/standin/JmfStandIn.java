// Part of the stand-in servers: the server end of a JMF2 link (4-byte big-endian length, then the
// message's bytes), as SimpleStreamedClient frames it.
package standin;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Reads length-prefixed JMF2 messages until the stream fails, passing each decoded one to handle;
 * send locks the socket so messages from several threads stay whole.
 */
public abstract class JmfStandIn extends StandIn {
    private final IMsgBuilder builder;

    protected JmfStandIn(int port, IMsgBuilder builder) throws IOException {
        super(port);
        this.builder = builder;
    }

    protected abstract void handle(Socket socket, IMsg msg) throws IOException;

    @Override
    protected void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                IMsg msg = builder.build(ByteBuffer.wrap(data));
                if (msg == null) {
                    log("unknown message of " + data.length + " bytes");
                } else {
                    handle(socket, msg);
                }
            }
        } finally {
            log("closed");
        }
    }

    protected void send(Socket socket, IMsg msg) throws IOException {
        byte[] data = msg.toArray();
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }
}
