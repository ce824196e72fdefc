/*
 * Callback for progress values tagged with the kind of progress they carry.
 */
package com.quatano.player.playback;

public interface IProgressListener {
    void onProgress(ProgressTypez progressTypez, float progress);
}
