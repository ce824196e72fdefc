/*
 * Client that wraps a streamed message client, tracks connection and login state, and reports
 * changes to registered status listeners. Callbacks from the streamed client drive that state.
 * onClientOnline sets connected; a successful LoginRespMsg stores the session ID and starts the
 * status query thread; onClientOffline clears the session and, if it had been logged in, starts
 * the reconnect thread. Request methods check connected, loggedIn and a non-empty session before
 * sending. The two workers read package-private fields directly, so those fields are shared across
 * threads.
 */
package com.quatano.client;

import SuperSight.JMF2.IMsg;
import SuperSight.JMF2.IMsgBuilder;
import SuperSight.JMF2.IMsgClient;
import SuperSight.JMF2.IMsgListener;
import SuperSight.JMF2.IStreamedClient;
import SuperSight.JMF2.SimpleStreamedClient;
import SuperSight.Phone.Common.ClientErrorMsg;
import SuperSight.Phone.Common.ClientErrorRet;
import SuperSight.Phone.Common.CloseAlarmMsg;
import SuperSight.Phone.Common.ErrorMsg;
import SuperSight.Phone.Common.GetChildServersMsg;
import SuperSight.Phone.Common.GetChildsReqMsg;
import SuperSight.Phone.Common.KeepAliveMsg;
import SuperSight.Phone.Common.LoginReqMsg;
import SuperSight.Phone.Common.LoginRespMsg;
import SuperSight.Phone.Common.OpenAlarmMsg;
import SuperSight.Phone.Common.PlayReqMsg;
import SuperSight.Phone.Common.PtzMsg;
import SuperSight.Phone.Common.QueryDeviceStatusReqMsg;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.quatano.utils.CrashLogManager;
import com.quatano.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 简单的实现类
 * 
 * 
 */
public class SimpleAndroidClient implements IMsgListener, IAndroidClient {

	final int timeout = 10 * 1000;
	/**
	 * Largest number of device IDs QueryDeviceStatusWorker puts in one status query request.
	 */
	final int batchSize = 50;
	final String logTag = this.getClass().getSimpleName();

	/**
	 * Set by onClientOnline and cleared by onClientOffline and onTimeout. Read from worker
	 * threads, hence atomic.
	 */
	AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * Kept so ReconnectWorker can resend the same login after the connection comes back.
	 */
	LoginReqMsg lastLoginMsg;

	AtomicBoolean loggedIn = new AtomicBoolean(false);
	/**
	 * True from a successful login until the next offline callback. Unlike loggedIn, it is not
	 * cleared by close.
	 */
	private boolean alive;
	String serverIp;
	int serverPort;
	/**
	 * Filled from a successful login reply and reset to empty on offline. Requests needing a
	 * session refuse to send while it is empty.
	 */
	String sessionId;

	/**
	 * Prevents a second reconnect thread from starting, and turns the status reported on a
	 * successful login into ReConnectSuccess.
	 */
	private AtomicBoolean reconnecting = new AtomicBoolean(false);
	/**
	 * Identity of the current reconnect worker. Setting it to null or replacing it makes the
	 * running worker exit.
	 */
	Thread reconnectThread;

	/**
	 * Identity of the running status query worker. onClientOffline nulls it so the worker exits
	 * and a later login can start a new one.
	 */
	Thread queryThread;
	private List statusListeners = new ArrayList();
	/**
	 * IDs polled by the query worker, guarded by the list's own monitor.
	 */
	List deviceIds = new ArrayList();
	private Context context;

	private IStreamedClient streamedClient;

	private IMsgBuilder msgBuilder;

	/**
	 * 添加到查询状态队列中
	 * 
	 * @param ids
	 *            设备列表
	 */
	public void addDeviceIds(List ids) {
		synchronized (deviceIds) {
			deviceIds.addAll(ids);
			// Removes duplicates by rebuilding the list from a HashSet, so the earlier order is
			// not kept.
			HashSet hashSet = new HashSet(deviceIds);
			deviceIds.clear();
			deviceIds.addAll(hashSet);
		}
	}

	/**
	 * 添加状态监听
	 * 
	 * @param statusListener
	 *            状态监听
	 */
	public void addStatusListener(IClientStatusListener statusListener) {
		synchronized (statusListeners) {
			statusListeners.add(statusListener);
		}
	}

	/** 关闭 */
	public void close() {
		// Clears reconnectThread as well, so a running ReconnectWorker exits on its next check,
		// and resets reconnecting so a later drop can start a new one.
		loggedIn.compareAndSet(true, false);
		if (streamedClient != null) {
			streamedClient.dispose();
		}
		reconnectThread = null;
		reconnecting.set(false);
	}

	/**
	 * 关闭报警
	 * 
	 * @param id
	 *            设备ID
	 */
	public void closeAlarm(String id) {
		CloseAlarmMsg msg = new CloseAlarmMsg();
		msg.setId(id);
		streamedClient.send(msg);
	}

	/**
	 * 获取组或视图下所有设备和组织机构节点
	 * 
	 * @param groupId
	 *            The Group Id .
	 * @param onlyTop
	 *            The first child only.
	 */
	public boolean getGroupChild(String groupId, boolean onlyTop) {

		// Returns false without sending unless connected, logged in, holding a session, and given
		// a non-empty group ID.
		if (!this.connected.get() || !this.loggedIn.get()
				|| StringUtils.isEmpty(this.sessionId)
				|| StringUtils.isEmpty(groupId)) {
			return false;
		}
		GetChildsReqMsg msg = new GetChildsReqMsg(groupId, this.sessionId,
				onlyTop);
		this.streamedClient.send(msg);
		return true;
	}

	/**
	 * 返回服务器的IP
	 */
	public String getServerIp() {
		return this.serverIp;
	}

	/**
	 * 会话ID
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/** 是否活着 */
	public boolean isAlive() {
		return this.alive;
	}

	/**
	 * 当前应用是否在前台运行
	 */
	public boolean isAppOnForeground() {

		Context appCtx = context.getApplicationContext();

		ActivityManager activityManager = (ActivityManager) appCtx
				.getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = appCtx.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as running in the background.
		if (appProcesses == null) {
			return false;
		}

		// Only a process named exactly like the package and at foreground importance counts.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			/*
			 * The name of the process that this object is associated with.<br>
			 * <b>IMPORTANCE_FOREGROUND</b>: this process is running the
			 * foreground UI.
			 */
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/** 是否是登录状态 */
	public boolean isLogin() {
		return this.loggedIn.get();
	}

	/**
	 * 登录
	 * 
	 * @param loginReqMsg
	 *            登录请求
	 * @return 是否已发送登录请求
	 */
	public boolean login(LoginReqMsg loginReqMsg) {

		if (loginReqMsg == null) {
			return false;
		}
		// Sends only over an open connection. The request is marked as an Android client and
		// stored for reconnects, and any saved crash logs follow right after.
		if (this.connected.get()) {
			loginReqMsg.setClientType("ANDROID");
			this.lastLoginMsg = loginReqMsg;
			this.streamedClient.send(loginReqMsg);
			sendClientErrors();
			return true;
		}
		return false;
	}

	public void onClientOffline(IMsgClient client) {

		Log.e(logTag, "onClientOffline...");

		this.alive = false;
		connected.compareAndSet(true, false);
		sessionId = "";
		// Only a drop that happens while logged in starts reconnecting. DisConnected is raised
		// just once, not again for drops during reconnect attempts.
		if (loggedIn.get()) {
			if (!reconnecting.get()) {
				raiseStatus(StatusTypez.DisConnected, null);
			}
			startReconnect();
		}
		// Cleared after the check above, so that check still sees the state from before the drop.
		loggedIn.compareAndSet(true, false);
		queryThread = null;
	}

	public void onClientOnline(IMsgClient client) {
		this.connected.compareAndSet(false, true);

		Log.e(logTag, "onClientOnline...");
	}

	public void onGotMsg(IMsgClient client, IMsg msg) {
		if (msg instanceof LoginRespMsg) {
			LoginRespMsg loginRespMsg = (LoginRespMsg) msg;
			// The builder gets the session first, so keep-alives built from now on carry it.
			if (loginRespMsg != null && loginRespMsg.isSuccess()) {
				this.msgBuilder.setSessionId(loginRespMsg.getSessionId());
				this.loggedIn.compareAndSet(false, true);
				this.sessionId = loginRespMsg.getSessionId();
				this.alive = true;
				StatusTypez statusType = StatusTypez.Connected;
				// A login that completes a reconnect clears reconnectThread, which stops
				// ReconnectWorker.
				if (reconnecting.get()) {
					reconnectThread = null;
					reconnecting.compareAndSet(true, false);
					statusType = StatusTypez.ReConnectSuccess;
				}
				raiseStatus(statusType, null);
				// Does nothing if a query thread is already running.
				startQueryThread();
			} else {
				this.loggedIn.compareAndSet(true, false);
			}
		} else if (msg instanceof KeepAliveMsg) {
		} else if (msg instanceof ClientErrorRet) {
			ClientErrorRet retMsg = (ClientErrorRet) msg;
			if (retMsg != null && retMsg.isSaveed()) {
				CrashLogManager.getInstance().deleteLogs();

				Log.e(logTag, "Report error log success,clear log!");
			} else {

				Log.e(logTag, "Report error log failed!");
			}
		}

		// Every message, login replies included, is also forwarded as GotMsg. Listener exceptions
		// are caught and logged only on this path.
		try {
			raiseStatus(StatusTypez.GotMsg, msg);
		} catch (Exception e) {

			Log.e(logTag, "Msg handle exception:" + e);
		}
	}

	public void onTimeout(IMsgClient client) {

		Log.e(logTag, "onTimeout...");

		// Clears connected but not loggedIn, and does not start reconnecting.
		this.connected.compareAndSet(true, false);
		raiseStatus(StatusTypez.Timeout, null);
	}

	/**
	 * 打开到服务器的链接
	 * 
	 * @param ip
	 *            服务器IP
	 * @param port
	 *            服务器端口
	 */
	public boolean open(String ip, int port) {
		// Already connected to the same address returns true without reopening. A different
		// address closes the current connection first.
		if (this.connected.get()) {
			if (StringUtils.isEqual(ip, this.serverIp)
					&& port == this.serverPort) {
				return true;
			}
			close();
		}
		this.serverIp = ip;
		this.serverPort = port;
		return this.streamedClient.open(ip, port, 15 * 1000, 0);
	}

	/**
	 * 打开报警
	 * 
	 * @param id
	 *            设备ID
	 */
	public void openAlarm(String id) {
		OpenAlarmMsg msg = new OpenAlarmMsg();
		msg.setId(id);
		streamedClient.send(msg);
	}

	/**
	 * 播放
	 * 
	 * @param msg
	 *            播放请求
	 */
	public boolean play(PlayReqMsg msg) {
		if (!this.connected.get() || !this.loggedIn.get()
				|| StringUtils.isEmpty(this.sessionId)) {
			return false;
		}
		msg.setSessionId(this.sessionId);
		this.streamedClient.send(msg);
		return true;
	}

	/**
	 * 发送PTZ消息
	 */
	public boolean ptz(PtzMsg msg) {
		if (!this.connected.get() || !this.loggedIn.get()
				|| StringUtils.isEmpty(this.sessionId)) {
			return false;
		}
		msg.setSessionId(this.sessionId);
		this.streamedClient.send(msg);
		return true;
	}

	/**
	 * 抛出消息
	 * 
	 * @param statusType
	 * @param arg
	 */
	public void raiseStatus(StatusTypez statusType, Object arg) {
		// Listeners run on a copy taken under the lock, so one may add or remove a listener inside
		// StateChange.
		synchronized (statusListeners) {
			for (IClientStatusListener listener : new ArrayList<IClientStatusListener>(statusListeners)) {
				listener.StateChange(statusType, arg);
			}
		}
	}

	/**
	 * 删除查询中的设备队列
	 * 
	 * @param ids
	 *            设备列表
	 */
	public void removeDeviceIds(List ids) {
		synchronized (deviceIds) {
			deviceIds.removeAll(ids);
		}
	}

	/**
	 * 删除状态监听
	 * 
	 * @param statusListener
	 */
	public void removeStatusListener(IClientStatusListener statusListener) {
		synchronized (statusListeners) {
			statusListeners.remove(statusListener);
		}
	}

	/** 发送客户端错误日志 */
	public void sendClientErrors() {

		HashMap<String, String> logs = CrashLogManager.getInstance().loadLogs();
		if (logs != null && logs.size() != 0) {
			List errMsgs = new ArrayList();
			for (String key : logs.keySet()) {
				String log = logs.get(key);
				// Each log is cut to its first 10240 characters, so a 15000-character log sends
				// 10240. The logs are deleted only when the server's ClientErrorRet reports them
				// saved.
				if (log.length() > 10240)// max 10k
				{
					log = log.substring(0, 10240);
				}
				errMsgs.add(new ErrorMsg(key, log));
			}
			ClientErrorMsg errMsg = new ClientErrorMsg(errMsgs);
			streamedClient.send(errMsg);
			Log.e(logTag, "Send " + errMsgs.size() + " errors to server!");
		} else {
			Log.e(logTag, "Not find errors!");
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public SimpleAndroidClient(Context context) {
		this.context = context;
		this.msgBuilder = new AndroidMsgBuilder();
		streamedClient = new SimpleStreamedClient(msgBuilder);
		streamedClient.addMsgListener(this);
	}

	/**
	 * 查询设备状态线程
	 */
	private void startQueryThread() {

		// Ensures a single query worker. onClientOffline resets the field.
		if (queryThread != null) {
			return;
		}
		queryThread = new Thread(new QueryDeviceStatusWorker(this));
		queryThread.setName("SimpleAndroidClient-QueryDeviceStatus");
		queryThread.setDaemon(true);
		queryThread.start();
	}

	/**
	 * 查询设备状态
	 * 
	 * @param reqMsg
	 */
	final void sendQueryDeviceStatus(QueryDeviceStatusReqMsg reqMsg) {
		// Requests are silently dropped while not connected, not logged in, or without a session.
		if (!this.connected.get() || !this.loggedIn.get()
				|| StringUtils.isEmpty(this.sessionId)) {
			return;
		}
		streamedClient.send(reqMsg);
	}

	/**
	 * 开启重连线程
	 */
	private void startReconnect() {

		if (reconnecting.get()) {
			return;
		}

		reconnecting.compareAndSet(false, true);

		reconnectThread = new Thread(new ReconnectWorker(this));
		reconnectThread.setName("SimpleAndroidClient-Reconnect");
		reconnectThread.setDaemon(true);
		reconnectThread.start();
	}

	/**
	 * 查询下级服务器
	 */
	public boolean GetServers(String serverIp, int serverPort) {

		// open returns true at once when already connected to this address, so the request goes
		// out over the existing connection.
		if (!open(serverIp, serverPort)) {
			return false;
		}
		GetChildServersMsg msg = new GetChildServersMsg();
		streamedClient.send(msg);
		return true;
	}

}
