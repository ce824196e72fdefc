/*
 * Holds one packet that StreamDecoder builds from a PacketInput: its type, its millisecond
 * timestamp and its bytes. The package-private constructor means only csmedia code can create one.
 */
package com.quatano.utils.csmedia;

// A whole media packet: the header or one frame
public class MediaPacket {
    private final MediaPacketTypez type;
    private final long timestamp;
    private final byte[] data;

    MediaPacket(MediaPacketTypez type, long timestamp, byte[] data) {
        this.type = type;
        this.timestamp = timestamp;
        this.data = data;
    }

    public MediaPacketTypez getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    // milliseconds
    public long getTimestamp() {
        return timestamp;
    }
}
