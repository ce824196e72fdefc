/*
 * One parsed packet: the header fields from the stream plus its payload bytes, where index counts
 * from 1 up to total within a frame.
 */
package com.quatano.utils.stdmedia;

public class Packet {
    public final static byte[] magic = {0x53, 0x53, 0x41, 0x56}; // "SSAV";

    public StdFrameTypez type;
    public int streamId;
    public short index;
    public short total;
    public long timestamp;

    public byte[] payload;
}
