/*
 * Returns a new, empty QueryDeviceStatusReqMsg on every create call, letting AndroidMsgBuilder
 * instantiate that message type while decoding received data.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.QueryDeviceStatusReqMsg;

/**
 * 查询在线状态
 * 
 */
class QueryDeviceStatusReqMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public QueryDeviceStatusReqMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new QueryDeviceStatusReqMsg();
	}
}
