// Stand-in for the MTS media server (it commands cameras and can't be had here). It answers an
// OptionalTextMsg play request with a media URL, then sends a moving test picture that it encodes
// itself, in TextBlobMsg payloads at 25 frames a second, for at most maxSeconds: std packets by
// default, or CS or raw H.264 as the format setting asks. It prints the play requests and the
// TextPairMsg PTZ commands it receives.
package standin;

import SuperSight.JMF2.IMsg;

import com.quatano.utils.message.MsgFactory;
import com.quatano.utils.message.OptionalTextMsg;
import com.quatano.utils.message.TextBlobMsg;
import com.quatano.utils.message.TextPairMsg;

import java.io.IOException;
import java.net.Socket;

public class MtsServer extends JmfStandIn {
    public enum Format { STD, CS, RAW }

    private final Format format;
    private final int maxSeconds;

    public MtsServer(int port, Format format, int maxSeconds) throws IOException {
        super(port, new MsgFactory());
        this.format = format;
        this.maxSeconds = maxSeconds;
    }

    @Override
    protected void handle(Socket socket, IMsg msg) throws IOException {
        if (msg instanceof OptionalTextMsg) {
            OptionalTextMsg req = (OptionalTextMsg) msg;
            log("play " + req.key);
            OptionalTextMsg answer = new OptionalTextMsg();
            answer.key = req.key;
            answer.value = "mts/" + req.value;
            send(socket, answer);
            Thread t = new Thread(() -> stream(socket, answer.value), "MtsServer-stream");
            t.setDaemon(true);
            t.start();
        } else if (msg instanceof TextPairMsg) {
            TextPairMsg pair = (TextPairMsg) msg;
            log("ptz " + pair.value + " @" + pair.name);
        }
    }

    private void stream(Socket socket, String mediaUrl) {
        VideoSource video = new VideoSource(320, 240);
        long start = System.currentTimeMillis();
        try {
            if (format == Format.STD) {
                blob(socket, mediaUrl, StdStreamWriter.head("H264", start));
            } else if (format == Format.CS) {
                blob(socket, mediaUrl, CsStreamWriter.header("H264"));
            }
            for (int i = 0; i < maxSeconds * 25 && !socket.isClosed(); i++) {
                byte[] frame = video.nextH264();
                boolean key = video.lastWasKeyFrame();
                long millis = start + i * 40L;
                if (format == Format.STD) {
                    frame = StdStreamWriter.frame(key ? StdStreamWriter.IFRAME : StdStreamWriter.PFRAME, i + 1, millis, frame);
                } else if (format == Format.CS) {
                    frame = CsStreamWriter.frame(key, millis, frame);
                }
                blob(socket, mediaUrl, frame);
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private void blob(Socket socket, String mediaUrl, byte[] payload) throws IOException {
        TextBlobMsg blob = new TextBlobMsg();
        blob.text = mediaUrl;
        blob.payload = payload;
        send(socket, blob);
    }
}
