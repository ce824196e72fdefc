// Part of the stand-in servers: writes media in std "SSAV" packets (the layout in the project's
// StreamParser), a frame split into packets of at most 64 KB.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class StdStreamWriter {
    public static final int HEAD = 1, IFRAME = 2, PFRAME = 3;
    private static final int maxPayload = 64 * 1024;

    /** The opening HEAD packet, whose text names the codec. */
    public static byte[] head(String codec, long millis) {
        return frame(HEAD, 0, millis, ("dt=std\r\nvc=" + codec + "\r\n").getBytes());
    }

    public static byte[] frame(int type, int frameNo, long millis, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = Math.max(1, (data.length + maxPayload - 1) / maxPayload);
        for (int i = 0; i < total; i++) {
            int off = i * maxPayload;
            int len = Math.min(maxPayload, data.length - off);
            ByteBuffer b = ByteBuffer.allocate(25 + len).order(ByteOrder.LITTLE_ENDIAN);
            b.put(new byte[] {'S', 'S', 'A', 'V'}).put((byte) type).putInt(frameNo);
            b.putShort((short) (i + 1)).putShort((short) total).putLong(timestamp(millis)).putInt(len);
            b.put(data, off, len);
            out.write(b.array(), 0, b.capacity());
        }
        return out.toByteArray();
    }

    /** A time as the std timestamp: year-2000, month, day, hour, minute, second, milli. */
    static long timestamp(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return (long) (c.get(Calendar.YEAR) - 2000) << 56 | (long) (c.get(Calendar.MONTH) + 1) << 48
                | (long) c.get(Calendar.DAY_OF_MONTH) << 40 | (long) c.get(Calendar.HOUR_OF_DAY) << 32
                | (long) c.get(Calendar.MINUTE) << 24 | (long) c.get(Calendar.SECOND) << 16
                | c.get(Calendar.MILLISECOND);
    }
}
