/*
 * Supplies a new, empty ClientErrorMsg on each create call, so AndroidMsgBuilder can instantiate
 * this message type while decoding incoming data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.ClientErrorMsg;

/** 客户端错误记录创造器 */
class ClientErrorMsgCreator implements IMsgCreator {

    final AndroidMsgBuilder builder;

    public ClientErrorMsgCreator(AndroidMsgBuilder builder) {
        this.builder = builder;
    }

    /** 创建 */
    public IMsg create() {
        return new ClientErrorMsg();
    }
}
