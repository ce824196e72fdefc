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
        return this.packets.length == (int) packet.total;
    }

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

    public MediaFrame assemble() {
        long totalSize = 0;
        for (Packet evt : this.packets) {
            totalSize += evt.payload.length;
        }
        if (totalSize > 1024 * 900) {
            return null;
        }
        if (this.buffer == null) {
            this.buffer = ByteBuffer.allocate(1024 * 900);
        }
        else {
            this.buffer.clear();
        }
        for (Packet evt : this.packets) {
            this.buffer.put(evt.payload);
        }
        Packet evt2 = this.packets[0];
        MediaFrame frame = new MediaFrame();
        frame.streamId = evt2.streamId;
        frame.type = evt2.type;
        frame.timestamp = evt2.timestamp;
        frame.data = java.util.Arrays.copyOf(buffer.array(), (int) totalSize);
        return frame;
    }

    public void clear2() {
        this.packets = null;
        if (this.buffer != null) {
            this.buffer.clear();
            this.buffer = null;
        }
    }
}
