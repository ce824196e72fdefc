/*
 * Receives record bytes and download progress; isDataFull lets the receiver hold back reads.
 */
package com.quatano.player.playback;

public interface CacheDataListener {
    void  onData(byte[] buf);
    void  onDownloadProgress(float progress);
    boolean isDataFull();
}
