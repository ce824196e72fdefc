/*
 * Playback request built by requestData: channel, formatted time range, device path, byte offset
 * and session id.
 */
package com.quatano.player.playback.msg;

public class PlaybackCmd  implements IPlaybackMsg {
    public int Channel;
    public String TimeFrom;
    public String TimeTo;
    public String FilePath;
    public long Offset;
    public String SessionId;
}
