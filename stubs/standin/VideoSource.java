// Part of the stand-in servers: the moving test picture they send, as H.264 (JCodec) or JPEG.
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/*
The picture: the top three quarters are eight colour bars, left to right white, yellow, cyan,
green, magenta, red, blue, black. The bottom quarter is a dark grey (40, 40, 40) band with a
white square as tall as the band that moves 4 pixels to the right every frame and wraps around.

H.264 is one Annex B access unit per frame: every 25th frame (the first one too) an IDR frame
with SPS and PPS in front, P-frames in between. Colours are BT.601, limited range.
*/
public class VideoSource {
    private static final int gop = 25;
    private static final Color[] bars = {
        Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
        Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK
    };
    private static final Color band = new Color(40, 40, 40);

    private final int width;
    private final int height;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private int frame = 0;
    private boolean keyFrame = false;

    // width and height must be multiples of 16
    public VideoSource(int width, int height) {
        if (width <= 0 || height <= 0 || width % 16 != 0 || height % 16 != 0) {
            throw new IllegalArgumentException("size must be multiples of 16: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        encoder.setKeyInterval(gop);
    }

    public BufferedImage nextPicture() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int barsHeight = height * 3 / 4;
        for (int i = 0; i < bars.length; i++) {
            int x0 = width * i / bars.length;
            int x1 = width * (i + 1) / bars.length;
            g.setColor(bars[i]);
            g.fillRect(x0, 0, x1 - x0, barsHeight);
        }
        g.setColor(band);
        g.fillRect(0, barsHeight, width, height - barsHeight);
        int size = Math.min(width / 4, height - barsHeight);
        g.setColor(Color.WHITE);
        g.fillRect((frame * 4) % (width - size + 1), barsHeight, size, height - barsHeight);
        g.dispose();
        frame++;
        return img;
    }

    public byte[] nextH264() {
        Picture pic = toYuv(nextPicture());
        ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(pic));
        VideoEncoder.EncodedFrame ef = encoder.encodeFrame(pic, out);
        keyFrame = ef.isKeyFrame();
        ByteBuffer data = ef.getData();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    public boolean lastWasKeyFrame() {
        return keyFrame;
    }

    public byte[] nextJpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(nextPicture(), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // RGB to YUV 4:2:0, BT.601 limited range. JCodec keeps samples as (value - 128) in bytes and
    // wants the picture labelled YUV420J.
    private Picture toYuv(BufferedImage img) {
        Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] yp = pic.getPlaneData(0);
        byte[] up = pic.getPlaneData(1);
        byte[] vp = pic.getPlaneData(2);
        int[] rgb = img.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < rgb.length; i++) {
            int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
            yp[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16 - 128);
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int c = rgb[(2 * y + k / 2) * width + 2 * x + k % 2];
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                up[y * width / 2 + x] = (byte) ((-38 * r - 74 * g + 112 * b + 128) >> 8);
                vp[y * width / 2 + x] = (byte) ((112 * r - 94 * g - 18 * b + 128) >> 8);
            }
        }
        return pic;
    }
}
