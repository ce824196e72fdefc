/*
 * Returns a new, empty QueryDeviceStatusRespMsg on every create call, so AndroidMsgBuilder can
 * decode device status replies from the incoming stream.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.QueryDeviceStatusRespMsg;

/**
 * 查询在线状态
 * 
 */
class QueryDeviceStatusRespMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public QueryDeviceStatusRespMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new QueryDeviceStatusRespMsg();
	}
}
