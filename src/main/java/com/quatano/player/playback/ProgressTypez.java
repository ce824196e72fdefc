/*
 * Tags that say which kind of progress an IProgressListener update carries.
 */
package com.quatano.player.playback;

public enum ProgressTypez {
    Play,
    Cache,
    SetFailed
}
