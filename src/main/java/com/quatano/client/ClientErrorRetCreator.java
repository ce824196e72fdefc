/*
 * Returns a new, empty ClientErrorRet on every create call, registered by AndroidMsgBuilder so
 * replies of this type can be decoded.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.ClientErrorRet;

/**
 * 客户端错误回复
 * 
 */
class ClientErrorRetCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public ClientErrorRetCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new ClientErrorRet();
	}
}
