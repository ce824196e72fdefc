package com.quatano.utils.csmedia;

// One packet found in the stream: the opening text header (HEADER) or a frame packet
public class PacketInput {
    MediaPacketTypez type;
    long timestamp;     // milliseconds
    byte[] data;        // header bytes as sent, or the frame payload
}
