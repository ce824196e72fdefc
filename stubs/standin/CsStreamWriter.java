package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/*
Part of the stand-in servers: writes the CS media stream that
com.quatano.utils.csmedia.CsDecoder reads (layout in its top comment).

Send header() as the first message on its own, so MediaDecoder sees "type=" and "video=" in the
first buffer it gets, then one frame() per frame.
*/
public class CsStreamWriter {
    private static final byte[] magic = {0x43, 0x53, 0x41, 0x56}; // "CSAV"
    private static final byte iframe = 2;
    private static final byte pframe = 3;
    private static final int payloadMax = 1024 * 1024;

    // "type=cs\r\nvideo=<codec>\r\n\r\n", codec e.g. "H264" or "MJPEG"
    public static byte[] header(String codec) {
        return ("type=cs\r\nvideo=" + codec + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    // One frame packet: magic, type (2 = I-frame, 3 = P-frame), timestamp ms, length, data
    public static byte[] frame(boolean keyFrame, long timestampMs, byte[] data) {
        if (data.length > payloadMax) {
            throw new IllegalArgumentException("frame larger than 1 MB: " + data.length);
        }
        ByteBuffer bf = ByteBuffer.allocate(17 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        bf.put(magic);
        bf.put(keyFrame ? iframe : pframe);
        bf.putLong(timestampMs);
        bf.putInt(data.length);
        bf.put(data);
        return bf.array();
    }
}
