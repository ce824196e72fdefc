/*
 * Returns a new, empty KeepAliveMsg on every create call, used by AndroidMsgBuilder to decode
 * incoming keep-alive messages from the stream.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.KeepAliveMsg;

/**
 * 心跳包构造者
 * 
 */
class KeepAliveMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public KeepAliveMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new KeepAliveMsg();
	}
}
