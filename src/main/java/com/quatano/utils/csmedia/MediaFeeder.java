package com.quatano.utils.csmedia;

// Receives each packet CsDecoder finds in the stream
public interface MediaFeeder {
    void onPacketInput(PacketInput packetInput);
}
