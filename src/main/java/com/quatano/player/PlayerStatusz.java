package com.quatano.player;

/**
 * The statuses reported through notifyStatus. Msg is sent together with a text argument.
 */
public enum PlayerStatusz {
    //已建立
    Connected,
    //超时
    Timeout,
    //正在请求
    Reqing,
    //请求成功
    ReqSuccessed,
    //请求失败
    ReqFailed,
    //连接已断开
    DisConnected,
    //消息
    Msg,
    //当前播放的FPS
    Fps,
    Buffing,
    EndBuffing,
    Stoped,
    ShowLoad
}
