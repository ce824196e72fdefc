/*
 * Callback told when the playback speed setting changes.
 */
package com.quatano.player.playback;

public interface ISpeedChangeListener {
    void onSpeendChange(PlaybackSpeed playbackSpeed);
}
