/*
 * Callback that StreamParser invokes, on the feeding thread, for each packet it parses.
 */
package com.quatano.utils.stdmedia;

public interface PacketListener {
    void onPacket(StreamParser sender, Packet packet);
}
