/*
 * Returns a new, empty LoginRespMsg on every create call, so AndroidMsgBuilder can decode login
 * replies that SimpleAndroidClient then inspects for success.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.LoginRespMsg;

/**
 * 登录响应构造者
 * 
 */
class LoginRespMsgCreator implements IMsgCreator {

    final AndroidMsgBuilder builder;

    public LoginRespMsgCreator(AndroidMsgBuilder builder) {
        this.builder = builder;
    }

    /** 创建 */
    public IMsg create() {
        return new LoginRespMsg();
    }
}
