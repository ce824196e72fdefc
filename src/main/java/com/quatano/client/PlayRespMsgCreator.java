/*
 * Returns a new, empty PlayRespMsg on every create call, so AndroidMsgBuilder can decode play
 * replies from the stream.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.PlayRespMsg;

/**
 * 播放响应构造者
 * 
 */
class PlayRespMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public PlayRespMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new PlayRespMsg();
	}
}
