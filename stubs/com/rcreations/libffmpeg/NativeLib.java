// Stand-in for the native FFmpeg decoder library (libffmpeg), which can't be had: decodes with JCodec.
package com.rcreations.libffmpeg;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/*
Codec 0 is H.264 (Annex B access units), 1 is MPEG-4 Part 2. The picture size comes from the
stream (SPS / VOL header), so nothing decodes before the first one. Output is RGB 565,
little-endian, as Bitmap.copyPixelsFromBuffer wants it; colours are taken as BT.601 limited range.
The caller serialises all calls.
*/
public class NativeLib {
    private static final int maxSize = 4096;

    private static class Decoder {
        VideoDecoder codec;
        boolean h264;
        byte[] header;      // binary extra data (H.264: its SPS and PPS), put in front of packets until a picture comes
        byte[][] planes;    // YUV buffer for H.264 (it copies its references); MPEG-4 gets new ones
        int planeSize;
        byte[] rgb;         // last picture, RGB 565
        int width, height;
        boolean ready;
    }

    private final HashMap<Long, Decoder> decoders = new HashMap<>();
    private long lastHandle = 0;

    public long initVideoDecoder(int codecId, int flags, int width, int height, byte[] extra, int extraLen) {
        Decoder d = new Decoder();
        if (codecId == 0) {
            d.codec = new H264Decoder();
            d.h264 = true;
        } else if (codecId == 1) {
            d.codec = new MPEG4Decoder();
        } else {
            return 0;
        }
        int n = extra == null ? 0 : Math.min(extraLen, extra.length);
        if (n > 3 && extra[0] == 0 && extra[1] == 0 && (extra[2] == 1 || extra[2] == 0 && extra[3] == 1)) {
            d.header = Arrays.copyOf(extra, n);
            if (d.h264) {
                // only the parameter sets set the decoder up; the rest of the extra data is no frame
                List<ByteBuffer> sets = H264Utils.getRawNALUnitsOfType(ByteBuffer.wrap(d.header), NALUnitType.SPS);
                sets.addAll(H264Utils.getRawNALUnitsOfType(ByteBuffer.wrap(d.header), NALUnitType.PPS));
                d.header = sets.isEmpty() ? null : NIOUtils.toArray(H264Utils.joinNALUnits(sets));
            }
        }
        decoders.put(++lastHandle, d);
        return lastHandle;
    }

    public int getInitVideoResult(long handle) {
        return decoders.containsKey(handle) ? 0 : -1;
    }

    public void setDestVideoColorSpace(long handle, int colorSpace) {
        // only RGB 565 (3) is made
    }

    public int decodeFrame(long handle, byte[] data, int offset, int len) {
        Decoder d = decoders.get(handle);
        if (d == null || data == null || offset < 0 || offset >= data.length || len <= 0) {
            return -1;
        }
        len = Math.min(len, data.length - offset);
        ByteBuffer in = ByteBuffer.wrap(data, offset, len);
        if (d.header != null && !d.ready) {
            in = ByteBuffer.allocate(d.header.length + len).put(d.header).put(in);
            in.flip();
        }
        try {
            Size size = streamSize(d, in.duplicate());
            if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                int w = (size.getWidth() + 15) & ~15;
                int h = (size.getHeight() + 15) & ~15;
                if (w > maxSize || h > maxSize) {
                    return -2;
                }
                d.planeSize = Math.max(d.planeSize, w * h);
            }
            if (d.planeSize == 0) {
                return -3; // no SPS / VOL header seen yet
            }
            if (d.planes == null || d.planes[0].length < d.planeSize || !d.h264) {
                // chroma planes as big as luma, so 4:2:2 and 4:4:4 fit too
                d.planes = new byte[3][d.planeSize];
            }
            Picture pic = d.codec.decodeFrame(in, d.planes);
            if (pic == null || pic.getCroppedWidth() <= 0 || pic.getCroppedHeight() <= 0) {
                return 0;
            }
            toRgb565(d, pic);
            d.ready = true;
            return len;
        } catch (RuntimeException | Error e) {
            return -4; // garbage in the stream
        }
    }

    public boolean isFrameReady(long handle) {
        Decoder d = decoders.get(handle);
        return d != null && d.ready;
    }

    public int getDecodedFrameWidth(long handle) {
        Decoder d = decoders.get(handle);
        return d == null ? 0 : d.width;
    }

    public int getDecodedFrameHeight(long handle) {
        Decoder d = decoders.get(handle);
        return d == null ? 0 : d.height;
    }

    public int getDecodedFrameRGB(long handle, byte[] out, int len) {
        Decoder d = decoders.get(handle);
        if (d == null || !d.ready || out == null || Math.min(len, out.length) < d.rgb.length) {
            return -1;
        }
        System.arraycopy(d.rgb, 0, out, 0, d.rgb.length);
        return d.rgb.length;
    }

    public int getDecodedFrameRGBDirect(long handle, ByteBuffer out) {
        Decoder d = decoders.get(handle);
        if (d == null || !d.ready || out == null || out.isReadOnly() || out.capacity() < d.rgb.length) {
            return -1;
        }
        ByteBuffer dst = out.duplicate();
        dst.clear();
        dst.put(d.rgb);
        return d.rgb.length;
    }

    public void deallocVideoDecoder(long handle) {
        Decoder d = decoders.remove(handle);
        if (d != null && d.h264) {
            // H264Decoder keeps a thread pool for multi-slice frames and has no close()
            try {
                Field f = H264Decoder.class.getDeclaredField("tp");
                f.setAccessible(true);
                ExecutorService tp = (ExecutorService) f.get(d.codec);
                if (tp != null) {
                    tp.shutdown();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // left to the garbage collector
            }
        }
    }

    // Picture size from an SPS (H.264) or VOL header (MPEG-4) in the packet, or null
    private static Size streamSize(Decoder d, ByteBuffer in) {
        if (!d.h264) {
            VideoCodecMeta meta = d.codec.getCodecMeta(in);
            return meta == null ? null : meta.getSize();
        }
        List<ByteBuffer> sps = H264Utils.getRawSPS(in);
        return sps.isEmpty() ? null : H264Utils.getPicSize(SeqParameterSet.read(sps.get(0)));
    }

    // JCodec keeps samples as (value - 128); BT.601 limited range to RGB 565, low byte first
    private static void toRgb565(Decoder d, Picture pic) {
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        int x0 = pic.getStartX(), y0 = pic.getStartY();
        int cw = pic.getColor().compWidth[1], ch = pic.getColor().compHeight[1];
        byte[] yp = pic.getPlaneData(0), up = pic.getPlaneData(1), vp = pic.getPlaneData(2);
        int yStride = pic.getPlaneWidth(0), cStride = pic.getPlaneWidth(1);
        if (d.rgb == null || d.rgb.length != w * h * 2) {
            d.rgb = new byte[w * h * 2];
        }
        int o = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int c = 298 * (yp[y * yStride + x] + 128 - 16) + 128;
                int ci = (y >> ch) * cStride + (x >> cw);
                int u = up[ci], v = vp[ci];
                int r = clip((c + 409 * v) >> 8);
                int g = clip((c - 100 * u - 208 * v) >> 8);
                int b = clip((c + 516 * u) >> 8);
                int p = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
                d.rgb[o++] = (byte) p;
                d.rgb[o++] = (byte) (p >> 8);
            }
        }
        d.width = w;
        d.height = h;
    }

    private static int clip(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
