/*
 * Checks the byte-level stream rules behind the players. These cover how MediaDecoder chooses
 * between std, CS, HHDV-headed and raw input, and how StreamParser and FrameAssembler handle std
 * packets. They also cover CsDecoder feeding StreamDecoder, VideoInfo URL fields,
 * FrameIntervalCalculator, MTS message round trips and ByteRingBuffer. decoder wires a
 * MediaDecoder to out, and expect compares one entry of out. Streams are built by StdStreamWriter
 * and CsStreamWriter and are often fed in small pieces through feed, so each parser must join data
 * across buffer boundaries.
 */
package com.quatano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.quatano.utils.csmedia.CsDecoder;
import com.quatano.utils.csmedia.MediaPacket;
import com.quatano.utils.csmedia.MediaPacketTypez;
import com.quatano.utils.csmedia.StreamDecoder;
import com.quatano.utils.message.MsgFactory;
import com.quatano.utils.message.OptionalTextMsg;
import com.quatano.utils.message.TextBlobMsg;
import com.quatano.utils.message.TextPairMsg;
import com.quatano.utils.stdmedia.FrameAssembler;
import com.quatano.utils.stdmedia.MediaFrame;
import com.quatano.utils.stdmedia.Packet;
import com.quatano.utils.stdmedia.StdFrameTypez;
import com.quatano.utils.stdmedia.StreamParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import standin.CsStreamWriter;
import standin.StdStreamWriter;

@RunWith(RobolectricTestRunner.class) // the parsers log through android.util.Log
public class StreamRulesTest {
    record F(StdFrameTypez type, byte[] data, long ts) {}

    final List<F> out = new ArrayList<>();

    MediaDecoder decoder() {
        // The decoder hands over a buffer, an offset and a length. Copying that slice keeps each
        // entry's bytes fixed whatever happens to the buffer afterwards.
        return new MediaDecoder((t, b, o, l, ts) -> out.add(new F(t, Arrays.copyOfRange(b, o, o + l), ts)));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so a given length gives the same bytes on every run.
        new Random(n).nextBytes(b);
        return b;
    }

    static void feed(Consumer<byte[]> sink, byte[] bytes, int piece) {
        // The last piece may be shorter: 10 bytes in pieces of 4 arrive as 4, 4 and 2.
        for (int i = 0; i < bytes.length; i += piece) {
            sink.accept(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + piece)));
        }
    }

    void expect(int i, StdFrameTypez type, byte[] data, long ts) {
        assertEquals(type, out.get(i).type);
        assertArrayEquals(data, out.get(i).data);
        // A negative ts skips the timestamp check, for heads and raw data whose timestamp the test
        // does not fix.
        if (ts >= 0) assertEquals(ts, out.get(i).ts);
    }

    static final long T0 = 1715000000123L;

    @Test
    public void mediaDecoderYieldsHeadAndFramesOfStdCsAndRawStreams() {
        byte[] big = random(150_000), small = random(300);
        MediaDecoder std = decoder();
        std.feed(StdStreamWriter.head("H264", T0));
        feed(std::feed, cat(StdStreamWriter.frame(StdStreamWriter.IFRAME, 1, T0, big),
                StdStreamWriter.frame(StdStreamWriter.PFRAME, 2, T0 + 40, small)), 777);
        assertEquals(3, out.size());
        // A std head comes out as the text "dt=std\r\nvc=H264\r\n" with the head's timestamp. The
        // 150,000-byte frame, fed in 777-byte pieces, comes back whole.
        expect(0, StdFrameTypez.HEAD, "dt=std\r\nvc=H264\r\n".getBytes(), T0);
        expect(1, StdFrameTypez.VIDEO_IFRAME, big, T0);
        expect(2, StdFrameTypez.VIDEO_PFRAME, small, T0 + 40);

        out.clear();
        MediaDecoder cs = decoder();
        cs.feed(CsStreamWriter.header("H264"));
        feed(cs::feed, cat(CsStreamWriter.frame(true, 1000, big), CsStreamWriter.frame(false, 1040, small)), 777);
        assertEquals(3, out.size());
        // A CS head is passed on as the header bytes themselves. Frames keep their CS timestamps,
        // 1000 and 1040.
        expect(0, StdFrameTypez.HEAD, CsStreamWriter.header("H264"), -1);
        expect(1, StdFrameTypez.VIDEO_IFRAME, big, 1000);
        expect(2, StdFrameTypez.VIDEO_PFRAME, small, 1040);

        out.clear();
        MediaDecoder raw = decoder();
        // Raw input is a 500-byte first buffer starting 0, 0, 0, 1. The decoder emits a HEAD made
        // of its first 100 bytes, then every buffer unchanged as a VIDEO_IFRAME.
        byte[] first = cat(new byte[] {0, 0, 0, 1}, random(496));
        raw.feed(first);
        raw.feed(small);
        assertEquals(3, out.size());
        expect(0, StdFrameTypez.HEAD, Arrays.copyOf(first, 100), -1);
        expect(1, StdFrameTypez.VIDEO_IFRAME, first, -1);
        expect(2, StdFrameTypez.VIDEO_IFRAME, small, -1);
    }

    @Test
    public void stdParserSkipsBadHeadersAndAssemblerRebuildsSplitFrames() {
        List<Packet> packets = new ArrayList<>();
        StreamParser parser = new StreamParser();
        parser.addListener((sender, p) -> packets.add(p));
        byte[] a = StdStreamWriter.frame(StdStreamWriter.PFRAME, 7, T0, new byte[] {1, 2, 3});
        byte[] b = StdStreamWriter.frame(StdStreamWriter.PFRAME, 8, T0, new byte[] {4, 5});
        // Each of these four frames breaks one header field. The parser must drop them, and the
        // leading text, and still find frame b after them.
        byte[] badType = StdStreamWriter.frame(StdStreamWriter.PFRAME, 9, T0, new byte[8]);
        badType[4] = 9;
        byte[] noOverTotal = StdStreamWriter.frame(StdStreamWriter.PFRAME, 9, T0, new byte[8]);
        noOverTotal[9] = 3; // packet 3 of 1
        byte[] tooLong = StdStreamWriter.frame(StdStreamWriter.PFRAME, 9, T0, new byte[8]);
        tooLong[23] = 0x10; // length over 256 KB
        byte[] negative = StdStreamWriter.frame(StdStreamWriter.PFRAME, 9, T0, new byte[8]);
        negative[24] = (byte) 0x80; // length with the top bit set
        // several packets and junk in one feed
        parser.feed(cat("SSA SS junk".getBytes(), a, badType, noOverTotal, tooLong, negative, b));
        assertEquals(2, packets.size());
        assertArrayEquals(new byte[] {1, 2, 3}, packets.get(0).payload);
        // streamId is the id given to the writer, here 7.
        assertEquals(7, packets.get(0).streamId);
        assertArrayEquals(new byte[] {4, 5}, packets.get(1).payload);

        // a frame over 64 KB comes in several packets, rebuilt in any order; over 900 KB is dropped
        packets.clear();
        byte[] frame = random(200_000);
        parser.feed(StdStreamWriter.frame(StdStreamWriter.IFRAME, 10, T0, frame));
        parser.feed(StdStreamWriter.frame(StdStreamWriter.IFRAME, 11, T0, new byte[1000 * 1024]));
        parser.feed(b);
        // The 200,000-byte frame splits into 4 packets of at most 64 KB and the 1,024,000-byte
        // frame into 16, plus b, for 21. The parser passes the oversize frame's packets on; the
        // assembler drops them.
        assertEquals(4 + 16 + 1, packets.size());
        List<MediaFrame> frames = new ArrayList<>();
        FrameAssembler assembler = new FrameAssembler();
        assembler.addListener((sender, f) -> frames.add(f));
        // The four packets arrive in the order 2, 0, 3, 1, and no frame may appear until the last
        // of them.
        for (int i : new int[] {2, 0, 3, 1}) {
            assertEquals(0, frames.size());
            assembler.feedPacket(packets.get(i));
        }
        // The 16 oversize packets yield nothing, so b's packet yields the second frame.
        for (Packet p : packets.subList(4, packets.size())) assembler.feedPacket(p);
        assertEquals(2, frames.size());
        assertEquals(StdFrameTypez.VIDEO_IFRAME, frames.get(0).type);
        assertArrayEquals(frame, frames.get(0).data);
        assertEquals(T0, frames.get(0).toTimestamp());
        assertArrayEquals(new byte[] {4, 5}, frames.get(1).data);

        // a frame of more than 255 packets comes back whole
        packets.clear();
        frames.clear();
        byte[] many = random(15_000);
        for (int i = 0; i < 300; i++) {
            byte[] p = StdStreamWriter.frame(StdStreamWriter.IFRAME, 12, T0, Arrays.copyOfRange(many, i * 50, i * 50 + 50));
            // Rewrites bytes 9 to 12 as little-endian shorts for packet number i + 1 and total
            // 300. Numbers past 255 therefore need both bytes, and 300 packets of 50 bytes rebuild
            // the 15,000 bytes.
            ByteBuffer.wrap(p, 9, 4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (i + 1)).putShort((short) 300);
            parser.feed(p);
        }
        packets.forEach(assembler::feedPacket);
        assertEquals(1, frames.size());
        assertArrayEquals(many, frames.get(0).data);

        // a frame still collecting keeps its slot when an earlier slot is freed
        packets.clear();
        frames.clear();
        // Streams 20 and 21 each send two packets, interleaved. Stream 20 completes first and
        // frees its slot, yet stream 21's parts stay together and give 21, 1, 21, 2.
        for (int[] p : new int[][] {{20, 1}, {21, 1}, {20, 2}, {21, 2}}) {
            byte[] bytes = StdStreamWriter.frame(StdStreamWriter.PFRAME, p[0], T0, new byte[] {(byte) p[0], (byte) p[1]});
            ByteBuffer.wrap(bytes, 9, 4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) p[1]).putShort((short) 2);
            parser.feed(bytes);
        }
        packets.forEach(assembler::feedPacket);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {21, 1, 21, 2}, frames.get(1).data);
    }

    @Test
    public void csParserHandlesPartPacketsGarbageRepeatedHeadersAndReset() {
        List<MediaPacket> got = new ArrayList<>();
        StreamDecoder packets = new StreamDecoder(got::add);
        // CsDecoder passes what it parses to StreamDecoder, which turns it into MediaPacket
        // objects collected in got.
        CsDecoder cs = new CsDecoder(packets::feed);
        byte[] header = CsStreamWriter.header("H264");
        byte[] f1 = CsStreamWriter.frame(true, 1000, random(50));
        byte[] f2 = CsStreamWriter.frame(false, 1040, random(60));
        // Two starts followed by type bytes 0 and 9, which must be rejected.
        byte[] badTypes = {'C', 'S', 'A', 'V', 0, 'C', 'S', 'A', 'V', 9};
        byte[] openHeader = cat("type=".getBytes(), new byte[1100]); // no empty line within 1024 bytes
        // Fed one byte at a time. Partial words, rejected types, the unterminated header and the
        // HHDV bytes must produce nothing, leaving header, f1, header again and f2.
        feed(cs::feed, cat(header, "t ty typ C CS CSA ".getBytes(), badTypes, f1, openHeader,
                "HHDV".getBytes(), header, f2), 1);
        assertEquals(4, got.size());
        assertEquals(MediaPacketTypez.HEADER, got.get(0).getType());
        assertArrayEquals(header, got.get(0).getData());
        assertEquals(MediaPacketTypez.IFRAME, got.get(1).getType());
        assertEquals(1000, got.get(1).getTimestamp());
        // A packet's data is the frame without its first 17 bytes.
        assertArrayEquals(Arrays.copyOfRange(f1, 17, f1.length), got.get(1).getData());
        assertEquals(MediaPacketTypez.HEADER, got.get(2).getType());
        assertEquals(MediaPacketTypez.PFRAME, got.get(3).getType());
        assertArrayEquals(Arrays.copyOfRange(f2, 17, f2.length), got.get(3).getData());

        got.clear();
        // Thirty bytes of f1 are left pending. reset discards them, so f2 alone yields exactly one
        // packet, at 1040.
        cs.feed(Arrays.copyOf(f1, 30));
        cs.reset();
        cs.feed(f2);
        assertEquals(1, got.size());
        assertEquals(1040, got.get(0).getTimestamp());
    }

    @Test
    public void mediaDecoderChoosesKindFromFirstNonEmptyBuffer() {
        MediaDecoder hhdv = decoder();
        byte[] hhdvHead = "HHDV0001 some vendor header".getBytes();
        // A first buffer starting with HHDV becomes the head as it stands, and the frames after it
        // are read as CS frames.
        hhdv.feed(hhdvHead);
        hhdv.feed(CsStreamWriter.frame(true, 5, new byte[] {9}));
        assertEquals(2, out.size());
        expect(0, StdFrameTypez.HEAD, hhdvHead, -1);
        expect(1, StdFrameTypez.VIDEO_IFRAME, new byte[] {9}, 5);

        out.clear();
        // Only the first 100 bytes decide the kind. 120 zero bytes push the std head past them, so
        // the buffer is treated as raw: a head, then the whole buffer as one frame.
        MediaDecoder late = decoder(); // the std words after byte 100 are not seen: raw
        byte[] first = cat(new byte[120], StdStreamWriter.head("H264", T0));
        late.feed(first);
        assertEquals(StdFrameTypez.HEAD, out.get(0).type);
        expect(1, StdFrameTypez.VIDEO_IFRAME, first, -1);

        out.clear();
        // The empty buffer is skipped and the head makes the stream std. flush drops the 60-byte
        // partial frame but keeps std, so the next full frame still parses.
        MediaDecoder std = decoder(); // an empty first buffer decides nothing; flush keeps the kind
        std.feed(new byte[0]);
        std.feed(StdStreamWriter.head("H264", T0));
        std.feed(Arrays.copyOf(StdStreamWriter.frame(StdStreamWriter.IFRAME, 1, T0, random(99)), 60));
        std.flush();
        std.feed(StdStreamWriter.frame(StdStreamWriter.PFRAME, 2, T0, new byte[] {7}));
        assertEquals(2, out.size());
        expect(0, StdFrameTypez.HEAD, "dt=std\r\nvc=H264\r\n".getBytes(), T0);
        expect(1, StdFrameTypez.VIDEO_PFRAME, new byte[] {7}, T0);
    }

    @Test
    public void videoInfoParsesAndFormatsMediaUrls() {
        // Eleven parts: MTS host and port, the eight device fields ending with the remark, then
        // after a space a registered MTS host and port.
        VideoInfo full = new VideoInfo("10.0.0.1:7000:MHik:cam1:8000:admin:pwd:3:1:door 10.0.0.2:7001");
        assertEquals("10.0.0.1", full.getMtsIp());
        assertEquals(7000, full.getMtsPort());
        assertEquals("MHik", full.getDeviceType());
        assertEquals("cam1", full.getDeviceIp());
        assertEquals(8000, full.getDevicePort());
        assertEquals("admin", full.getDeviceUid());
        assertEquals("pwd", full.getDevicePwd());
        assertEquals(3, full.getChannel());
        assertEquals(1, full.getStreamz());
        assertEquals("door", full.getRemark());
        assertEquals("10.0.0.2", full.getRegMtsIp());
        assertEquals(7001, full.getRegMtsPort());
        // toMediaUrl rebuilds the full text, and toVideoUrl is the same text without the leading
        // MTS host and port.
        assertEquals("10.0.0.1:7000:MHik:cam1:8000:admin:pwd:3:1:door 10.0.0.2:7001", full.toMediaUrl());
        assertEquals("MHik:cam1:8000:admin:pwd:3:1:door 10.0.0.2:7001", full.toVideoUrl());

        VideoInfo plain = new VideoInfo("MHik:cam1:8000:admin:pwd:3:0:door"); // 8 fields: no MTS prefix
        assertNull(plain.getMtsIp());
        assertEquals("MHik", plain.getDeviceType());
        assertEquals("door", plain.getRemark());
        assertNull(plain.getRegMtsIp());
        assertEquals("MHik:cam1:8000:admin:pwd:3:0:door", plain.toMediaUrl());

        // A port that is not a number reads as 0. With no ':' after the space, the space stays in
        // the remark and there is no registered MTS.
        VideoInfo odd = new VideoInfo("MHik:cam1:x:admin:pwd:3:0:front door"); // no ':' after the space
        assertEquals("front door", odd.getRemark());
        assertEquals(0, odd.getDevicePort());
        assertNull(odd.getRegMtsIp());
        // Fields missing from a short URL read as an empty password and channel 0.
        VideoInfo shortUrl = new VideoInfo("MHik:cam1");
        assertEquals("", shortUrl.getDevicePwd());
        assertEquals(0, shortUrl.getChannel());
    }

    @Test
    public void frameIntervalDefaultsEstimatesAndClamps() {
        FrameIntervalCalculator c = new FrameIntervalCalculator();
        // The first 24 calls return the default of 40. The 25th, at 2400 after calls at 0 through
        // 2300, gives 2400 / 24 = 100.
        for (int i = 0; i < 24; i++) assertEquals(40, c.computeInterval(i * 100L));
        assertEquals(100, c.computeInterval(2400));
        // After 24 calls at 0, the span is divided by 24. 720 gives 30 and 12000 gives 500. 719
        // gives 29 and 12024 gives 501, and both fall back to 40, so only results from 30 to 500
        // are used.
        long[][] spanToResult = {{720, 30}, {719, 40}, {12000, 500}, {12024, 40}};
        for (long[] s : spanToResult) {
            FrameIntervalCalculator fresh = new FrameIntervalCalculator();
            for (int i = 0; i < 24; i++) fresh.computeInterval(0);
            assertEquals("span " + s[0], s[1], fresh.computeInterval(s[0]));
        }
    }

    @Test
    public void mtsMessagesReadBackLongTextsAndEmptyParts() {
        MsgFactory factory = new MsgFactory();
        String longText = "m".repeat(200);
        TextPairMsg pair = new TextPairMsg();
        pair.name = longText;
        pair.value = "turn up begin " + longText;
        // Texts of 200 characters must survive toArray and MsgFactory.build unchanged.
        TextPairMsg pairBack = (TextPairMsg) factory.build(ByteBuffer.wrap(pair.toArray()));
        assertEquals(longText, pairBack.name);
        assertEquals(pair.value, pairBack.value);

        OptionalTextMsg optional = new OptionalTextMsg(); // a refusal: no value
        optional.key = longText;
        OptionalTextMsg optionalBack = (OptionalTextMsg) factory.build(ByteBuffer.wrap(optional.toArray()));
        assertEquals(longText, optionalBack.key);
        // A value that was never set comes back as null rather than an empty text.
        assertNull(optionalBack.value);

        TextBlobMsg blob = new TextBlobMsg();
        blob.text = longText;
        TextBlobMsg blobBack = (TextBlobMsg) factory.build(ByteBuffer.wrap(blob.toArray()));
        assertEquals(longText, blobBack.text);
        // A payload that was never set comes back as a zero-length array, not null.
        assertEquals(0, blobBack.payload.length);
    }

    @Test
    public void ringBufferCompactsAndRefusesOverflow() {
        // Capacity 10. After writing 9 and reading 6, three bytes are unread and only 1 byte of
        // tail room remains, so writing 4 more moves the unread bytes to the front first.
        ByteRingBuffer b = new ByteRingBuffer(10);
        b.write(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        b.readBytes(6);
        b.write(new byte[] {9, 10, 11, 12}); // 3 unread + 4 fit, tail too short: compacts
        assertEquals(7, b.available());
        assertArrayEquals(new byte[] {6, 7, 8, 9, 10, 11, 12}, b.readBytes(7));
        b.write(new byte[3]);
        // 3 stored plus 8 would exceed the capacity of 10, so the write throws and leaves the 3
        // bytes in place.
        assertThrows(RuntimeException.class, () -> b.write(new byte[8]));
        assertEquals(3, b.available());
        // Asking for more bytes than are available throws rather than returning a short array.
        assertThrows(RuntimeException.class, () -> b.readBytes(4));
    }
}
