/*
 * Receives byte arrays read from a connection, either each chunk or a whole body.
 */
package com.quatano.player.playback;

public interface ByteSink {
    void accept(byte[] data);
}
