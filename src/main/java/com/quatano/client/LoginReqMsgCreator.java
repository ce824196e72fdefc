/*
 * Returns a new, empty LoginReqMsg on every create call, letting AndroidMsgBuilder instantiate
 * that message type while decoding received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.LoginReqMsg;

/**
 * 登录请求构造者
 * 
 */
class LoginReqMsgCreator implements IMsgCreator {

    final AndroidMsgBuilder builder;

    public LoginReqMsgCreator(AndroidMsgBuilder builder) {
        this.builder = builder;
    }

    /** 创建 */
    public IMsg create() {
        return new LoginReqMsg();
    }
}
