/*
 * Returns a new, empty PtzMsg on every create call, letting AndroidMsgBuilder instantiate that
 * message type while decoding.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgCreator;
import SuperSight.Phone.Common.PtzMsg;

/**
 * Ptz
 * 
 */
class PtzMsgCreator implements IMsgCreator {
	final AndroidMsgBuilder builder;

	public PtzMsgCreator(AndroidMsgBuilder builder) {
		this.builder = builder;
	}

	/** 创建 */
	public IMsg create() {
		return new PtzMsg();
	}
}
