/*
 * Returns a new, empty GetChildsRespMsg on every create call, so AndroidMsgBuilder can instantiate
 * child-node replies before filling them from received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.GetChildsRespMsg;

/**
 * 查询子节点返回
 * 
 */
class GetChildsRespMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public GetChildsRespMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new GetChildsRespMsg();
	}
}
