package com.quatano.utils.csmedia;

import com.quatano.utils.ByteRingBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
Finds the packets of a CS media stream and hands each to the feeder. It does not look at what
the media means, only at the layout.

Opening header (ASCII text)
    "type=cs\r\nvideo=H264\r\n\r\n"
    key=value lines, each ending in "\r\n", the first one "type=...", ended by an empty line,
    at most 1024 bytes in all. Comes out as one HEADER packet whose data is the header bytes
    as sent (the providers pick the codec from the video= value).

Frame packets after it (little endian)
    "CSAV",         // 4    magic
    type,           // 1    MediaPacketTypez value, 1..6 (VIDEO..TALK)
    timestamp,      // 8    milliseconds
    payload.length, // 4    at most 1 MB
    payload         // x    one whole frame

A header may come again at any packet boundary. Bytes that start neither a header nor a frame
packet are skipped until "type=" or "CSAV" is found again (so an HHDV/LAUN block, which
MediaDecoder already passes on as HEAD, is skipped too).
*/
public class CsDecoder {
    private static final byte[] magic = {0x43, 0x53, 0x41, 0x56}; // "CSAV"
    private static final byte[] headerStart = {0x74, 0x79, 0x70, 0x65, 0x3D}; // "type="
    private static final int headerMax = 1024;
    private static final int payloadMax = 1024 * 1024;
    private static final int capacity = 1024 * 1024 * 2;

    private enum Match { True, False, More }

    private final MediaFeeder feeder;
    private final ByteRingBuffer buffer = new ByteRingBuffer(capacity);
    private final byte[] frameHeader = new byte[17];

    public CsDecoder(MediaFeeder feeder) {
        this.feeder = feeder;
    }

    // Drops any part packet. The next packet may be a header or a frame (e.g. after a seek).
    public void reset() {
        synchronized (buffer) {
            buffer.clear();
        }
    }

    public void feed(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        synchronized (buffer) {
            // Write as much as fits, then scan. A part packet is at most about 1 MB, so each
            // scan leaves room for the next piece.
            int off = 0;
            while (off < bytes.length) {
                int len = Math.min(bytes.length - off, capacity - buffer.available());
                buffer.writeRange(bytes, off, len);
                off += len;
                scanStream();
            }
        }
    }

    private void scanStream() {
        while (buffer.available() > 0) {
            byte first = buffer.peekByte();
            Match rs = Match.False;
            if (first == magic[0]) {
                rs = matchFrame();
            } else if (first == headerStart[0]) {
                rs = matchHeader();
            }
            if (rs == Match.More) {
                return;
            }
            if (rs == Match.False) {
                buffer.readByte();
            }
        }
    }

    // Whether the unread bytes start with the pattern; More when too few to tell.
    private Match startsWith(byte[] pattern) {
        byte[] bs = new byte[Math.min(buffer.available(), pattern.length)];
        buffer.peekBytes(bs);
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] != pattern[i]) {
                return Match.False;
            }
        }
        return bs.length < pattern.length ? Match.More : Match.True;
    }

    private Match matchHeader() {
        Match rs = startsWith(headerStart);
        if (rs != Match.True) {
            return rs;
        }
        byte[] bs = new byte[Math.min(buffer.available(), headerMax)];
        buffer.peekBytes(bs);
        for (int i = 3; i < bs.length; i++) {
            if (bs[i - 3] == '\r' && bs[i - 2] == '\n' && bs[i - 1] == '\r' && bs[i] == '\n') {
                PacketInput p = new PacketInput();
                p.type = MediaPacketTypez.HEADER;
                p.timestamp = System.currentTimeMillis();
                p.data = buffer.readBytes(i + 1);
                feeder.onPacketInput(p);
                return Match.True;
            }
        }
        // no empty line yet: wait, unless the header is already too long
        return bs.length < headerMax ? Match.More : Match.False;
    }

    private Match matchFrame() {
        Match rs = startsWith(magic);
        if (rs != Match.True) {
            return rs;
        }
        if (buffer.available() < frameHeader.length) {
            return Match.More;
        }
        buffer.peekBytes(frameHeader);
        ByteBuffer bf = ByteBuffer.wrap(frameHeader).order(ByteOrder.LITTLE_ENDIAN);
        MediaPacketTypez type = MediaPacketTypez.valueOf(bf.get(4) & 0xFF);
        if (type == null || type == MediaPacketTypez.HEADER) {
            return Match.False;
        }
        long timestamp = bf.getLong(5);
        long length = bf.getInt(13) & 0xFFFFFFFFL;
        if (length > payloadMax) {
            return Match.False;
        }
        if (buffer.available() < frameHeader.length + length) {
            return Match.More;
        }
        buffer.readBytes(frameHeader.length);
        PacketInput p = new PacketInput();
        p.type = type;
        p.timestamp = timestamp;
        p.data = buffer.readBytes((int) length);
        feeder.onPacketInput(p);
        return Match.True;
    }
}
