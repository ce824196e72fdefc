/*
 * Returns a new, empty GetChildsReqMsg on every create call, letting AndroidMsgBuilder instantiate
 * that message type while decoding received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.GetChildsReqMsg;

/**
 * 查询子节点
 * 
 */
class GetChildsReqMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public GetChildsReqMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new GetChildsReqMsg();
	}
}
