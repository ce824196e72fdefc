/*
 * Turns an arbitrary byte stream into packets. feed appends bytes to a 2 MiB ring buffer and scans
 * it, and each complete packet found goes to every PacketListener. Scanning skips bytes until one
 * equals the first magic byte; matchPacket then validates the 25-byte header and waits until the
 * whole payload has arrived before consuming anything. A bad header costs only one byte, so the
 * scan resynchronises on the next candidate. feed and reset hold the ring buffer's lock, so
 * listeners run inside it on the feeding thread.
 */
package com.quatano.utils.stdmedia;

import android.util.Log;

import com.quatano.utils.ByteRingBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

/*
媒体流语法分析器，该类不接触任何媒体的意义，只单纯根据协议，从数据流中解析出数据包

流中的数据包结构（小端序）
    "SSAV",         // 4    魔法数字
    type,           // 1    报文类型
    stream_id,      // 4    帧编号标识
    packet_no,      // 2    第几包
    packet_total,   // 2    总包数
    timestamp,      // 8    帧时间戳
    payload.length, // 4    包负荷的长度
    payload         // x    数据
* */
public class StreamParser {
    private final ByteRingBuffer buffer;
    /**
     * Scratch copy of the 25-byte header (4+1+4+2+2+8+4), reused across matches and read by the
     * readShort, readInt and readLong helpers.
     */
    private final byte[] header;
    /**
     * Copy-on-write lets addListener run while a notification is iterating, without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PacketListener> listeners;

    //region ----- constructor -----
    public StreamParser(){
        this.buffer = new ByteRingBuffer(1024 * 1024 * 2);
        this.header = new byte[25];
        this.listeners = new CopyOnWriteArrayList<PacketListener>();
    }
    //endregion

    public void reset(){
        synchronized (this.buffer) {
            this.buffer.clear();
        }
    }

    /**
     * Decodes little-endian fields from header at a byte offset. readShort masks to 0..65535, and
     * readInt returns a long so that values above Integer.MAX_VALUE stay positive.
     */
    private int readShort(int start) {
        ByteBuffer bf = ByteBuffer.allocate(2);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.put(header, start, 2);
        bf.flip();
        return bf.getShort() & 0xFFFF;
    }

    private long readInt(int start) {
        ByteBuffer bf = ByteBuffer.allocate(4);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.put(header, start, 4);
        bf.flip();
        return bf.getInt() & 0xFFFFFFFFL;
    }

    private long readLong(int start) {
        ByteBuffer bf= ByteBuffer.allocate(8);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.put(header, start, 8);
        bf.flip();

        return bf.getLong() & 0xFFFFFFFFFFFFFFFFL;
    }

    private ParseResult matchPacket() {
        // There are too few bytes for even a header, so it waits without consuming anything.
        if (buffer.available() < this.header.length) {
            return ParseResult.More;
        }

        // The header is peeked, not consumed; nothing leaves the ring buffer unless the full
        // packet is present.
        buffer.peekBytes(this.header);

        if (this.header[0] != Packet.magic[0] ||
                this.header[1] != Packet.magic[1] ||
                this.header[2] != Packet.magic[2] ||
                this.header[3] != Packet.magic[3]) {
            Log.d("", "MediaPacketDecoder._match, invalid header");
            return ParseResult.False;
        }
        int index = Packet.magic.length;

        int typeValue = this.header[index] & 0xFF;
        // Accepts codes 0 to 4; the byte is masked, so it cannot be negative.
        if (typeValue < StdFrameTypez.DESC.getValue() || (typeValue >= StdFrameTypez.UNKNOWN.getValue())) {
            Log.d("", "MediaPacketDecoder._match, invalid type");
            return ParseResult.False;
        }
        index += 1;

        // Offsets: type at 4, stream_id at 5, packet_no at 9, packet_total at 11, timestamp at 13
        // and length at 21.
        long streamId = readInt(index);
        index += 4;

        int packetNo = readShort(index);
        if (packetNo <= 0) {
            Log.d("", "MediaPacketDecoder._match, packet_no <= 0");
            return ParseResult.False;
        }
        index += 2;

        int packetTotal = readShort(index);
        if (packetTotal <= 0) {
            Log.d("", "MediaPacketDecoder._match, packet_total <= 0");
            return ParseResult.False;
        }
        if (packetNo > packetTotal) {
            Log.d("", "MediaPacketDecoder._match, packet_no > packet_total");
            return ParseResult.False;
        }
        index += 2;

        long timestamp = readLong(index);
        index += 8;

        // Casting to int makes lengths of 2^31 and above negative, which the check rejects. For
        // example, bytes 00 00 04 00 give 262144, the largest allowed, while 01 00 04 00 give
        // 262145, which fails.
        int length = (int) readInt(index);
        if (length < 0 || length > 1024 * 256) {
            Log.d("", "MediaPacketDecoder._match, invalid size");
            return ParseResult.False;
        }

        // The header is valid but the payload is incomplete, so everything stays in place for the
        // next feed.
        if (buffer.available() < this.header.length + length ) {
            return ParseResult.More;
        }
        Packet packet = new Packet();

        packet.timestamp = timestamp;
        packet.type = StdFrameTypez.valueOf(typeValue);
        // Stream ids above Integer.MAX_VALUE become negative here.
        packet.streamId = (int)streamId;
        packet.index = (short) packetNo;
        packet.total = (short) packetTotal;
        // Discards the header just peeked, then reads the payload that follows it.
        buffer.readBytes(this.header.length);
        packet.payload = buffer.readBytes(length);
        // Listeners run before scanStream looks for the next packet.
        notifyListeners(packet);
        return ParseResult.True;
    }

    private void notifyListeners(Packet packet) {
        // Null entries, which CopyOnWriteArrayList permits, are skipped.
        for (PacketListener li : listeners) {
            if (li != null) {
                li.onPacket(this, packet);
            }
        }
    }

    public void addListener(PacketListener listener) {
        listeners.add(listener);
    }

    /**
     * Writing and scanning share one lock with reset, so concurrent feeds are handled one at a
     * time and a reset cannot land mid-scan.
     */
    public void feed(byte[] bytes) {
        synchronized(this.buffer) {
            this.buffer.write(bytes);
            this.scanStream();
        }
    }

    private void scanStream() {
        while (true) {
            if (this.buffer.available() <= 0) {
                return;
            }
            // Cheaply skips bytes that cannot start a packet before trying the full header check.
            if (this.buffer.peekByte() != Packet.magic[0]) {
                this.buffer.readByte();
                continue;
            }

            ParseResult rs = this.matchPacket();
            // Drops only one byte, so a real packet starting inside the rejected header is still
            // found.
            if (rs == ParseResult.False) {
                this.buffer.readByte();
                continue;
            }
            // A partial packet: keep the bytes and resume on the next feed.
            if (rs == ParseResult.More) {
                return;
            }

            // matched a packet
        }
    }
}
