package com.quatano.player.playback.msg;

/**
 * 回放消息标记接口
 */

public interface IPlaybackMsg {
}
