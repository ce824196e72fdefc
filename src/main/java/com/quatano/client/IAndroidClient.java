package com.quatano.client;

import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PtzMsg;

import java.util.List;

/**
 * 接口
 * 
 */
public interface IAndroidClient {

	/**
	 * 获取下级服务器列表
	 * 
	 * @param ip
	 * @param port
	 */
	boolean GetServers(String ip, int port);

	/**
	 * 添加设备ID到到查询状态队列中
	 * 
	 * @param ids
	 */
	void addDeviceIds(List ids);

	/**
	 * 添加状态回调监听
	 * 
	 * @param statusListener
	 */
	void addStatusListener(IClientStatusListener statusListener);

	/**
	 * 关闭连接
	 */
	void close();

	/**
	 * 关闭报警
	 * 
	 * @param deviceId
	 *            设备ID
	 */
	void closeAlarm(String deviceId);

	/**
	 * 获取组织结构下级
	 * 
	 * @param groupId
	 *            组ID
	 * @param top
	 *            是否只获取第一层级的数据
	 */
	boolean getGroupChild(String groupId, boolean top);

	/**
	 * 返回服务器地址
	 * 
	 * @return 服务器地址
	 */
	String getServerIp();

	/**
	 * 获取当前会话ID
	 * 
	 * @return 当前会话ID
	 */
	String getSessionId();

	/** 是否活着，登录成功后为真，断线后为假 */
	boolean isAlive();

	/**
	 * 当前是否处于登录状态
	 */
	boolean isLogin();

	/**
	 * 用户登录
	 * 
	 * @param reqMsg
	 *            登录请求
	 */
	boolean login(LoginReqMsg reqMsg);

	/**
	 * 打开到服务器的链接
	 * 
	 * @param ip
	 *            服务器IP
	 * @param port
	 *            服务器端口
	 */
	boolean open(String ip, int port);

	/**
	 * 打开报警
	 * 
	 * @param id
	 *            设备ID
	 */
	void openAlarm(String id);

	/**
	 * 打开播放
	 * 
	 * @param playReqMsg
	 *            播放信息
	 */
	boolean play(PlayReqMsg playReqMsg);

	/**
	 * PTZ请求
	 * 
	 * @param ptzMsg
	 *            ptz
	 */
	boolean ptz(PtzMsg ptzMsg);

	/**
	 * 删除设备ID到到查询状态队列中
	 * 
	 * @param ids
	 */
	void removeDeviceIds(List ids);

	/**
	 * 移除状态监听
	 * 
	 * @param statusListener
	 */
	void removeStatusListener(IClientStatusListener statusListener);

}
