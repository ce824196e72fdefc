/*
 * Returns a new, empty PlayReqMsg on every create call, letting AndroidMsgBuilder instantiate that
 * message type while decoding received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.PlayReqMsg;

/**
 * 
 * 播放
 * 
 */
class PlayReqMsgCreator implements IMsgCreator {

    final AndroidMsgBuilder builder;

    public PlayReqMsgCreator(AndroidMsgBuilder builder) {
        this.builder = builder;
    }

    /** 创建 */
    public IMsg create() {
        return new PlayReqMsg();
    }
}
