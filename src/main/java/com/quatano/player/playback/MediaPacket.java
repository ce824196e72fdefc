/*
 * Holds one media payload with its timestamp. A new packet starts valid and not complete, and its
 * data stays null until setData is called. setData keeps the given array itself.
 */
package com.quatano.player.playback;

public class MediaPacket {
    private boolean valid;
    private long timestamp;
    private byte[] data;
    private boolean complete;

    public MediaPacket() {
        this.valid = true;
        this.complete = false;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
