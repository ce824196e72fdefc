package com.quatano.utils.csmedia;

// Turns the packets CsDecoder finds into MediaPackets.
// In the CS layout a frame is always one packet, so nothing is held between packets.
public class StreamDecoder {
    private final MediaPacketListener listener;

    public StreamDecoder(MediaPacketListener listener) {
        this.listener = listener;
    }

    public void reset() {
        // no partial frame to drop
    }

    public void feed(PacketInput packetInput) {
        if (packetInput == null || packetInput.type == null || packetInput.data == null) {
            return;
        }
        if (listener != null) {
            listener.onMediaPacket(new MediaPacket(packetInput.type, packetInput.timestamp, packetInput.data));
        }
    }
}
