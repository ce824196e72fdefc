/*
 * Callback that FrameAssembler invokes with each completed frame, on the thread that feeds
 * packets.
 */
package com.quatano.utils.stdmedia;

public interface FrameListener {
    void onFrame(FrameAssembler sender, MediaFrame args);
}
