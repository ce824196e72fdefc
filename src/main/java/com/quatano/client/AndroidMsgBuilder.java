/*
 * Registers a creator for every message type the client can receive, so the inherited builder can
 * make an empty message of the right class while decoding. It also produces keep-alive messages
 * carrying the current session ID. The constructor fills the inherited creators map. setSessionId
 * must be called, which SimpleAndroidClient does after a successful login, before getKeepAliveMsg
 * returns anything.
 */
package com.quatano.client;

import SuperSight.JMF2.AbstractMsgBuilder;
import SuperSight.JMF2.IMsg;
import SuperSight.Phone.Common.ClientErrorMsg;
import SuperSight.Phone.Common.ClientErrorRet;
import SuperSight.Phone.Common.GetChildServersMsg;
import SuperSight.Phone.Common.GetChildsReqMsg;
import SuperSight.Phone.Common.GetChildsRespMsg;
import SuperSight.Phone.Common.KeepAliveMsg;
import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.LoginRespMsg;
import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PlayRespMsg;
import SuperSight.Phone.Common.PtzMsg;
import SuperSight.Phone.Common.QueryDeviceStatusReqMsg;
import SuperSight.Phone.Common.QueryDeviceStatusRespMsg;

import com.quatano.utils.StringUtils;

/**
 * 消息构建者
 * 
 */
public class AndroidMsgBuilder extends AbstractMsgBuilder {

	/**
	 * Session stamped into keep-alive messages. It stays null until setSessionId is called, and
	 * while null or empty no keep-alive is produced.
	 */
	private String sessionId;

	/** 初始化，反序列化时使用，向字典插入之前必须先注册消息实例创建者 */
	public AndroidMsgBuilder() {

		// Each entry maps a message type key to a creator that returns a new empty instance. A
		// type with no entry here cannot be created through this map.
		this.creators.put(KeepAliveMsg.MsgType, new KeepAliveMsgCreator(this));
		this.creators.put(GetChildServersMsg.MsgType,
				new GetChildServersMsgCreator(this));
		this.creators.put(GetChildsReqMsg.MsgType, new GetChildsReqMsgCreator(
				this));
		this.creators.put(GetChildsRespMsg.MsgType,
				new GetChildsRespMsgCreator(this));
		this.creators.put(QueryDeviceStatusReqMsg.MsgType,
				new QueryDeviceStatusReqMsgCreator(this));
		this.creators.put(QueryDeviceStatusRespMsg.MsgType,
				new QueryDeviceStatusRespMsgCreator(this));
		this.creators.put(LoginReqMsg.MsgType, new LoginReqMsgCreator(this));
		this.creators.put(LoginRespMsg.MsgType, new LoginRespMsgCreator(this));
		this.creators.put(PlayReqMsg.MsgType, new PlayReqMsgCreator(this));
		this.creators.put(PlayRespMsg.MsgType, new PlayRespMsgCreator(this));
		this.creators.put(PtzMsg.MsgType, new PtzMsgCreator(this));
		this.creators.put(ClientErrorMsg.MsgType,
				new ClientErrorMsgCreator(this));
		this.creators.put(ClientErrorRet.MsgType, new ClientErrorRetCreator(
				this));
	}

	/** 心跳包 */
	public IMsg getKeepAliveMsg() {
		// With no session yet, callers get null rather than a keep-alive carrying an empty ID.
		if (StringUtils.isEmpty(this.sessionId)) {
			return null;
		}
		IMsg msg = new KeepAliveMsg(this.sessionId);
		return msg;
	}

	/**
	 * 是否是心跳包
	 * 
	 * @param msg
	 */
	public boolean isKeepAliveMsg(IMsg msg) {
		// Compares simple class names, not the classes themselves, so a class named KeepAliveMsg
		// in any package matches. msg must not be null.
		if (KeepAliveMsg.class.getSimpleName().equals(
				msg.getClass().getSimpleName())) {
			return true;
		}
		return false;
	}

	/**
	 * 设置会话ID
	 * 
	 * @param sessionId
	 *            会话ID
	 */
	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
