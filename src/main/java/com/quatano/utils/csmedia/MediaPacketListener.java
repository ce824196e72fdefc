package com.quatano.utils.csmedia;

// Receives each media packet StreamDecoder produces
public interface MediaPacketListener {
    void onMediaPacket(MediaPacket mediaPacket);
}
