/*
 * Collects the packets of one multi-packet frame by position and joins their payloads into a
 * MediaFrame. A slot is free while packets is null. addPacket fills it, isComplete reports when
 * every position is set, assemble builds the frame, and clear frees the slot again; FrameAssembler
 * calls clear after each assembly.
 */
package com.quatano.utils.stdmedia;

import java.nio.ByteBuffer;

public class FrameSlot {
    final FrameAssembler owner;
    public int streamId;
    ByteBuffer buffer;
    private Packet[] packets;

    public FrameSlot(FrameAssembler assembler) {
        this.owner = assembler;
        buffer = null;
    }

    public boolean isFree() {
        return this.packets == null;
    }

    public boolean isComplete() {
        if (this.packets == null) {
            return false;
        }
        // all packet is ready?
        for (int i = 0; i < this.packets.length; i++) {
            if (this.packets[i] == null) {
                return false;
            }
        }
        Packet packet = this.packets[0];
        // Every entry is set and addPacket keeps the totals equal, so this compares the array
        // length with the total of packet 1.
        return this.packets.length == packet.total;
    }

    /**
     * The first packet sizes the array from its total and fixes streamId. Later packets are
     * refused if they carry a different stream, a different total or an index already filled.
     * Callers must ensure 1 <= index <= total.
     */
    public boolean addPacket(Packet packet) {
        if (this.packets == null) {
            this.packets = new Packet[packet.total];
            this.packets[packet.index - 1] = packet;
            this.streamId = packet.streamId;
            return true;
        }

        if (this.streamId != packet.streamId) {
            return false;
        }
        if (packets.length != packet.total) {
            return false;
        }
        if (packets[packet.index - 1] != null) {
            return false;
        }
        packets[packet.index - 1] = packet;
        return true;
    }

    /**
     * Call only when isComplete is true; a null entry would throw here.
     */
    public MediaFrame assemble() {
        long totalSize = 0;
        for (Packet packet : this.packets) {
            totalSize += packet.payload.length;
        }
        // Frames over 900 KiB (921600 bytes) are refused before any copying.
        if (totalSize > 1024 * 900) {
            return null;
        }
        if (this.buffer == null) {
            this.buffer = ByteBuffer.allocate(1024 * 900);
        }
        else {
            this.buffer.clear();
        }
        for (Packet packet : this.packets) {
            this.buffer.put(packet.payload);
        }
        // Type and timestamp come from packet 1, and the payloads above were concatenated in index
        // order.
        Packet first = this.packets[0];
        MediaFrame frame = new MediaFrame();
        frame.streamId = first.streamId;
        frame.type = first.type;
        frame.timestamp = first.timestamp;
        // Copies out only totalSize bytes, so the frame does not share the scratch buffer.
        frame.data = java.util.Arrays.copyOf(buffer.array(), (int) totalSize);
        return frame;
    }

    public void clear() {
        // Drops the buffer as well, so the next assemble allocates a new one.
        this.packets = null;
        if (this.buffer != null) {
            this.buffer.clear();
            this.buffer = null;
        }
    }
}
