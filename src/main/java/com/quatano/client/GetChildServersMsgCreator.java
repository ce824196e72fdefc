/*
 * Returns a new, empty GetChildServersMsg on every create call, letting AndroidMsgBuilder
 * instantiate that message type while decoding received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.GetChildServersMsg;

/**
 * 查询下级
 * 
 */
class GetChildServersMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public GetChildServersMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new GetChildServersMsg();
	}
}
