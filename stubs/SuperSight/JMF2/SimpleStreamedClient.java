// Stand-in for the SuperSight.JMF2 message library, which can't be had: a message link over TCP.
// Each message goes as a 4-byte big-endian length and the message's bytes.
// open(ip, port, timeoutMs, readTimeoutMs): timeoutMs bounds the connect, and the builder's
// keep-alive message, while it gives one, is sent every third of it; readTimeoutMs is how long the
// link may stay silent before it times out and is dropped, 0 for never.
package SuperSight.JMF2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleStreamedClient implements IStreamedClient {
    private final IMsgBuilder builder;
    private final List<IMsgListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Socket socket;
    private DataOutputStream output;

    public SimpleStreamedClient(IMsgBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean open(String ip, int port, int timeoutMs, int readTimeoutMs) {
        dispose();
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            s.setSoTimeout(readTimeoutMs);
            synchronized (this) {
                socket = s;
                output = new DataOutputStream(s.getOutputStream());
            }
        } catch (IOException e) {
            return false;
        }
        for (IMsgListener l : listeners) {
            l.onClientOnline(this);
        }
        Thread reader = new Thread(() -> readLoop(s), "SimpleStreamedClient-read");
        reader.setDaemon(true);
        reader.start();
        Thread keepAlive = new Thread(() -> keepAliveLoop(s, Math.max(timeoutMs / 3, 100)), "SimpleStreamedClient-keepAlive");
        keepAlive.setDaemon(true);
        keepAlive.start();
        return true;
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                IMsg msg = builder.build(ByteBuffer.wrap(data));
                if (msg != null) {
                    for (IMsgListener l : listeners) {
                        l.onGotMsg(this, msg);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            for (IMsgListener l : listeners) {
                l.onTimeout(this);
            }
        } catch (IOException | RuntimeException e) {
            // the link ended
        }
        close(s);
        for (IMsgListener l : listeners) {
            l.onClientOffline(this);
        }
    }

    private void keepAliveLoop(Socket s, int intervalMs) {
        while (socket == s) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
            IMsg msg = builder.getKeepAliveMsg();
            if (msg != null && socket == s) {
                send(msg);
            }
        }
    }

    @Override
    public boolean send(IMsg msg) {
        byte[] data = msg.toArray();
        Socket s;
        synchronized (this) {
            s = socket;
            if (s == null) {
                return false;
            }
            try {
                output.writeInt(data.length);
                output.write(data);
                output.flush();
                return true;
            } catch (IOException e) {
                // the reader sees the closed socket and reports the link offline
            }
        }
        close(s);
        return false;
    }

    private synchronized void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
        if (socket == s) {
            socket = null;
            output = null;
        }
    }

    @Override
    public void dispose() {
        Socket s = socket;
        if (s != null) {
            close(s);
        }
    }

    @Override
    public void addMsgListener(IMsgListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMsgListener(IMsgListener listener) {
        listeners.remove(listener);
    }
}
