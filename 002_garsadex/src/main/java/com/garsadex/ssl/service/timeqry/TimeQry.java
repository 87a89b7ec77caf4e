/*
 * Keeps a heartbeat link to the VPN server's time-query port on a background thread and reports
 * link state, traffic counters and session changes to a UI Handler. start() launches a setup
 * thread that reads host and port from SystemConfiguration and then starts the query thread. That
 * thread alternates connectToServer, which handshakes and retries every 30 s until the ack
 * deadline, with mainWork, which sends a request, reads the reply, handles it and sleeps. The
 * shared state is mTimeoutTime (extended by type-1 replies),
 * mInterruptedTimes/mStartTime/mTotalTime for link duration, and mIsLogedOut, which any logout
 * notification sets to end both loops.
 */
package com.garsadex.ssl.service.timeqry;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.easyl3vpn.GarsadexL3vpnAuth;
import com.garsadex.ssl.l3vpn.service.SvpnServiceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TimeQry {
	/**
	 * Counters copied from the latest server reply by notifyFlux; getFlux hands out this same
	 * instance, so callers see its fields overwritten in place.
	 */
	public class FluxInfo {
		public long totalDownFlux;
		public long totalUpFlux;
		public long curUpFlux;
		public long curDownFlux;
	}

	private static final String TAG = TimeQry.class.getSimpleName();
	private static final String URL_SESSION_CHANGE = "/por/timequery.csp?msg=logout&oldsessid=";
	/**
	 * Normal mode waits 6 × 5000 ms = 30 s between requests; turbo mode, or the round after a
	 * failed exchange, waits 1 × 5000 ms = 5 s.
	 */
	private static final int REFRESH_INTERVAL = 5000;	//刷新间隔的单位时长(毫秒)
	private static final int NORMAL_REFRESH_MULTIPLIER = 6;
	private static final int TURBO_REFRESH_MULTIPLIER = 1;
	

	private int mSslPort = 443;
	private String mIpAddr = "";
	private Socket mSocket = null;
	// mTimeoutTime是心跳超时的时间戳，收到超时更新消息时会更新该时间为当前时间+ack超时时间
	private long mTimeoutTime = 0;
	// mInterruptedTimes利用socket收发包抛异常次数来判断网络层是否中断或svpn服务是否停止
	private int mInterruptedTimes = 0;
	// mTotalTime用于累计socket正常期间网络连接持续的总时间
	private long mTotalTime = 0;
	// mStartTime用于记录上次socket正常的启动时间
	private long mStartTime = 0;
	// mIsLogedOut主要在控制TimeQry停止时的标识, 当未获取到 ip 或者 port
	// 时，则当作已登出处理
	private volatile boolean mIsLogedOut = true;
	// mIsRelogin在控制服务器发来的下线操作的情况
	private volatile boolean mIsRelogin = false;
	private FluxInfo mFluxInfo = new FluxInfo();
	/**
	 * The loops compare the running thread with this field, so nulling it (stopThread) or
	 * replacing it makes an older thread leave on its next check.
	 */
	private volatile Thread mTimeQryThread = null;
	private volatile boolean mTurbo = false;

	private static TimeQry instance = null;
	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static TimeQry getInstance() {
		if (null == instance) {
			instance = new TimeQry();
		}
		return instance;
	}

	/**
	 * Clears the guard so the next type-3 server message reaches doWithRelogin again.
	 */
	public void setReloginOk() {
		mIsRelogin = false;
	}

	/**
	 * The handler stored here receives every notification, so start must run before any query
	 * thread exists. mIsRunning lets only one setup thread start until stop resets it.
	 */
	public void start(Handler handler) {
		mHandler = handler;
		mIsLogedOut = false;
		if (!mIsRunning) {
			mIsRunning = true;
			Thread onCreateThread = new Thread(new OnCreateRunnable());
			onCreateThread.start();
		}
	}

	/**
	 * Both the logout flag and the cleared thread reference end the query loops; the interrupt
	 * also wakes a thread blocked in sleep.
	 */
	public void stop() {
		mIsRunning = false;
		mIsLogedOut = true;
		stopThread();
	}

	/**
	 * Runs setup off the caller's thread. A missing VpnInfo or an empty host sends notification 1,
	 * which also marks the service logged out, and no query thread is started.
	 */
	class OnCreateRunnable implements Runnable {
		@Override
		public void run() {

			mIsLogedOut = false;

			Log.info("TimeQry", "onCreate TimeQuery service");

			/* 取得ip和端口 */
			SystemConfiguration.VpnInfo vpnInfo = SystemConfiguration.getInstance().getVpnInfo();
			if (null == vpnInfo) {
				Log.warn("TimeQry", "can out find service ip and port.");
				// 通知activity退出
				notifyActivity(1, null);
				return;
			} else {
				mIpAddr = vpnInfo.getHost();
				mSslPort = vpnInfo.getPort();
			}

			/* 取得twfid */
			String twfId = (String) SettingManager.getInstance().get(
					"twfid.twfid");

			Log.info("TimeQry", "onStart TimeQuery service.");
			Log.debug("TimeQry", String.format("ip:%s,port:%d",
					mIpAddr, mSslPort));

			if (null == mIpAddr || mIpAddr.equals("")) {
				Log.info("TimeQry", "ip address is empty, logout.");
				// 通知activity退出
				notifyActivity(1, null);
				return;
			}

			// mainWork sends request type 1 only when it finds this value at 0, then sets it back
			// to 1, so starting at 1 means type-3 requests until other code writes 0.
			SettingManager.getInstance().setGlobalValue("timeqry_update", 1);
			
			mTimeQryThread = new Thread(String.format("TimeQry [%s]", twfId)) {
				public void run() {
					runTimeQry();
				}
			};
			mTimeQryThread.start();
		}
	}
	
	private boolean mIsRunning = false;
	private Handler mHandler = null;
	/**
	 * Copies the reference before nulling it, so the interrupt reaches the thread that was current
	 * even if start replaces the field concurrently.
	 */
	public void stopThread() {
		// 设置线程不被引用，并中断线程
		Thread temp = mTimeQryThread;
		mTimeQryThread = null;
		if (null != temp) {
			temp.interrupt();
		}
		Log.debug("TimeQry", "interrupt TimeQuery thread");
	}

	/**
	 * Example: mTotalTime = 60000 and mStartTime 10 s ago with mInterruptedTimes 0 gives 70000.
	 * Once the count reaches 2, mainWork has already added the open span to mTotalTime and zeroed
	 * mStartTime.
	 */
	public long getDuration() {
		if (mInterruptedTimes >= 2) {
			// 已经断开
			return mTotalTime;
		} else {
			if (mStartTime > 0) {
				// 还连接着
				return mTotalTime + System.currentTimeMillis() - mStartTime;
			} else {
				// 还未连接过
				return mTotalTime;
			}
		}
	}
	
	/**
	 * Returns 2 after two failed exchanges or a protocol error, since both set mInterruptedTimes
	 * to at least 2, and 1 otherwise; a successful connect resets the count to 0.
	 */
	public int getCurrentStatus(){
		if(mInterruptedTimes >= 2){
			return 2;
		}else{
			return 1;
		}
	}

	public FluxInfo getFlux() {
		return mFluxInfo;
	}
	
	public void setTurboMode(boolean mode) {
		mTurbo = mode;
	}
	private void runTimeQry() {
		Log.debug("TimeQry", " time query thread started.");
		Thread thisThread = Thread.currentThread();
		// First deadline is 300000 ms (5 min) from now; connectToServer keeps retrying only until
		// then unless a type-1 reply pushes it later.
		mTimeoutTime = System.currentTimeMillis()
				+ 300000L;
		// mainWork returns normally on errors worth a reconnect, so this loop sends 4 and connects
		// again. It throws only when its own loop condition fails, in which case logout is sent
		// here and mIsLogedOut stops this loop.
		while (false == mIsLogedOut && thisThread == mTimeQryThread
				&& !thisThread.isInterrupted()) {
			if (true == connectToServer()) {
				notifyActivity(3, null);
				SettingManager.getInstance().setGlobalValue("cur_state", true);
				try {
					mainWork();
				} catch (TimeQryException e) {
					try {
						mSocket.close();
					} catch (Exception ee) {
					}
					if (false == mIsLogedOut) {
						// 登出已经通知过了，没登出再通知
						notifyActivity(1, null);
					}
					Log.info("TimeQry",	" time query main work return, time out or logout!", e);
				}
				notifyActivity(4, null);
				SettingManager.getInstance().setGlobalValue("cur_state", false);
			} else {
				Log.debug("TimeQry",
						" time query connect failed, notify c/s logout.");
				if (false == mIsLogedOut) {
					// 登出已经通知过了，没登出再通知
					notifyActivity(1, null);
				}
				// A connect that gives up before the deadline ends the thread for good after the
				// logout notice.
				break;
			}
		}
		Log.debug("TimeQry", " time query thread stopped.");
	}

	/***************************************************************************
	 * 函数说明：连接vpn服务器 ，失败重连
	 * 
	 * @return 连接并握手成功返回true
	 **************************************************************************/
	private boolean connectToServer() {
		// If mTimeoutTime has already passed, the loop below never runs and false is returned
		// without any attempt.
		long now = System.currentTimeMillis();
		Log.info("TimeQry", String.format(" now = %d timeout time = %d.", now,
				mTimeoutTime));
		// 关闭上次可能没关掉的socket
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {

			}
			mSocket = null;
		}

		while (now <= mTimeoutTime
				&& Thread.currentThread().isInterrupted() == false) {
			Log.info("TimeQry",
					String.format(" try to connect %s:%d", mIpAddr, mSslPort));
			try {
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(mIpAddr, mSslPort),
						GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);
				// 握手
				if (handShakeWithService(mSocket) == true) {
					// Success restarts the duration span and the failure count that getDuration
					// and getCurrentStatus read.
					mStartTime = System.currentTimeMillis();
					mInterruptedTimes = 0;
					return true;
				} else {
					mSocket.close();
					// A failed handshake stops the retries only if logout was flagged in the
					// meantime; otherwise it waits 30 s like a connect error.
					if (mIsLogedOut) {
						break;
					}
				}
			} catch (Exception exception) {
				Log.warn("TimeQry", String.format(
						" fail to connect [%s:%d], connect again later.",
						mIpAddr, mSslPort), exception);
				try {
					mSocket.close();
				} catch (Exception e) {

				}
			}

			// Thread.sleep clears the interrupt flag when it throws, so the loop must break here
			// rather than rely on its isInterrupted check.
			try {
				// 尝试连接失败，30S后再连接一次
				Thread.sleep(30000);
			} catch (Exception e) {
				break;
			}
			now = System.currentTimeMillis();
			Log.info("TimeQry", String.format(" now = %d timeout time = %d.",
					now, mTimeoutTime));
		}

		// 退出循环前最后一个socket
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
			}
			mSocket = null;
		}
		Log.warn("TimeQry", " connect to svpn failed!");
		return false;
	}

	private void mainWork() throws TimeQryException {
		// Each round sends request type 3, or type 1 once after timeqry_update was set to 0,
		// stamped with the low 32 bits of the current millisecond time.
		ClientMessage cliMsg = new ClientMessage();
		ServerMessage servMsg = new ServerMessage();
		String twfId = "";
		boolean lostBefore = false;
		Thread thisThread = Thread.currentThread();
		while (mIsLogedOut == false && thisThread.isInterrupted() == false
				&& thisThread == mTimeQryThread) {
			twfId = (String) SettingManager.getInstance().get(
					"twfid.twfid");
			// ======读写socket部分======
			int type = 3;
			Integer state = (Integer)SettingManager.getInstance().getGlobalValue("timeqry_update");
			if(state != null && 0 == state)
			{
				type = 1;
				SettingManager.getInstance().setGlobalValue("timeqry_update", 1);
			}
			byte[] qryReq = cliMsg.pack(type, (int) System.currentTimeMillis(), twfId.getBytes());
			try {
				// 发送刷新包
				send(mSocket, qryReq);
				// 接受刷新包
				recv(mSocket, servMsg);
				// A round that succeeds after one failure starts a new duration span from now.
				if (mInterruptedTimes > 0) {
					// 之前还异常，刷新正常，更新mStartTime，断开后到下次连接成功统计在总时间中
					mStartTime = System.currentTimeMillis();
				}
				lostBefore = false;
				mInterruptedTimes = 0;
			} catch (TimeQryException tqe) {
				// A TimeQryException from recv means a bad header or body length, so the link is
				// counted as lost at once instead of after two failures.
				mInterruptedTimes = 2; // 达到断线次数直接终止
				if (mStartTime > 0) {
					mTotalTime += System.currentTimeMillis() - mStartTime;
				}
				mStartTime = 0;
				Log.warn("TimeQry",
						" data package Exception, reconnect.", tqe);
				return;
			} catch (Exception e) {
				Log.debug("TimeQry", "fail to send or recv", e);
				lostBefore = true;
				// A plain I/O error or read timeout is tolerated once: the next round sleeps only
				// 5 s and skips message handling; a second consecutive failure returns for a
				// reconnect.
				mInterruptedTimes++;
				Log.info("TimeQry", String.format(" connect interrupt, timer:%d.",
						mInterruptedTimes));
				if (mInterruptedTimes >= 2) {
					// 累计连接时间，返回重连
					if (mStartTime > 0) {
						mTotalTime += System.currentTimeMillis() - mStartTime;
					}
					mStartTime = 0;
					Log.warn("TimeQry",
							" interrupt time over max time, reconnect.");
					return;
				}
			}

			try {
				// ======对服务器消息进行处理======
				if (0 == mInterruptedTimes) {
					// handleServerMsg returns false for a non-positive ack timeout, which ends
					// this connection and lets runTimeQry reconnect.
					if (handleServerMsg(mSocket, servMsg) == false) {
						return;
					}
					if (4 == servMsg
							.getType()
							|| 5 == servMsg
									.getType()) {
						// 马上再发送新请求，不sleep
						continue;
					}
				}

				// ======睡眠等待一个刷新帧段，加速模式下提前结束======
				for (int sleepTimes = !lostBefore && !mTurbo ? NORMAL_REFRESH_MULTIPLIER : TURBO_REFRESH_MULTIPLIER; sleepTimes > 0; sleepTimes--) {
					Thread.sleep(REFRESH_INTERVAL);
					if (mTurbo) {
						break;
					}
				}
			} catch (InterruptedException ie) {
				// 线程被中断，停止
				return;
			} catch (TimeQryException tqe) {
				Log.warn("TimeQry",
						"Check msg head failed,reconnect.", tqe);
				return;
			}
		}

		// 循环条件不再满足时退出，当作超时终止
		throw new TimeQryException("Time out exception!");
	}

	/***************************************************************************
	 * 函数说明：与Service握手
	 * 
	 * @param sock
	 *            socket链接
	 * @return boolean
	 **************************************************************************/
	private boolean handShakeWithService(Socket sock) {
		// Order: send the V3 handshake request, read the fixed server header into the TQProtocol
		// buffer (only its length is enforced here), send the client ack, then send a type-4
		// message and let handleServerMsg judge the reply. Any exception closes the socket and
		// returns false so connectToServer retries.
		try {
			/* 取得twfid */
			String twfId = (String) SettingManager.getInstance().get(
					"twfid.twfid");

			// 发送连接服务请求
			send(sock, TQProtocol.fetchHandshakeReqV3(twfId.getBytes()));
			// 读取还回的服务标识
			recv(sock, TQProtocol.fetchServerFixHeaderV3());
			// 发送连接验证ACK
			send(sock, TQProtocol.fetchClientAckV3());

			// 第一包为连接到服务的请求
			ServerMessage servMsg = new ServerMessage();
			ClientMessage cliMsg = new ClientMessage();
			byte[] connReq = cliMsg.pack(4,
					(int) System.currentTimeMillis(), twfId.getBytes());
			// 发送连接到服务的请求包
			send(sock, connReq);
			// 接受返回包
			recv(sock, servMsg);
			if (handleServerMsg(sock, servMsg) == true) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			try {
				if (sock.isClosed() == false) {
					sock.close();
				}
			} catch (Exception exx) {
				exx.printStackTrace();
			}

			Log.warn("TimeQry", "failed to exception." + ex.getMessage(), ex);
			return false;
		}
	}

	/***************************************************************************
	 * 函数说明：发包给socket服务端
	 * 
	 * @param sock
	 *            socket链接
	 * @param arr
	 *            发送的数据包
	 * @return 无
	 **************************************************************************/
	private void send(Socket sock, byte arr[]) throws IOException {
		// Flushes after each write so a request goes out before the matching recv blocks.
		sock.getOutputStream().write(arr);
		sock.getOutputStream().flush();
	}

	/***************************************************************************
	 * 函数说明：收包,按照buf长度收包，未收满时阻塞
	 * 
	 * @param sock
	 *            socket链接
	 * @param buff
	 *            数据缓冲区
	 * @return 实际收包的长度
	 **************************************************************************/
	private int recv(Socket sock, byte buff[]) throws IOException,
			TimeQryException {
		if (buff == null) {
			throw new TimeQryException("Parameter invalid!");
		}

		int ret = 0;
		int totalRecv = 0, nextReadSize = 0;
		int totalToRecv = buff.length;
		// 设置接收超时
		sock.setSoTimeout(GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);
		// Reads until buff.length bytes arrive; the socket timeout applies to each read call, so a
		// slow trickle can take longer than one timeout in total.
		while (totalRecv < totalToRecv) {
			// 循环接收，直到totalRecv==totalToRecv
			nextReadSize = totalToRecv - totalRecv;
			ret = sock.getInputStream().read(buff, totalRecv, nextReadSize);
			if (ret == -1) {
				// socket close 抛异常出去
				throw new IOException("Socket is closed!"); // 终止接收循环
			} else {
				totalRecv += ret;
			}
		}

		// 长度固定刚好收够，校验交给调用者
		return totalToRecv;
	}

	/***************************************************************************
	 * 函数说明：收包,只管收包校验包头合法性，不负责header和data的匹配校验。 socket首先接收头部固定大小的包头，
	 * 然后根据包头里面的数据实际有效长度收包，
	 * 返回收到的数据实际长度， 解析数据由调用者操作
	 * 
	 * @param sock
	 *            socket链接
	 * @param msg
	 *            数据缓冲区
	 * @return 实际数据长度
	 **************************************************************************/
	private int recv(Socket sock, ServerMessage msg) throws IOException,
			TimeQryException {
		// 收固定长度包
		int totalRecv = 0, ret = 0;
		// 设置接收超时
		sock.setSoTimeout(GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);
		// The header is the first 60 bytes; its last 4 bytes, at offset 56, carry the body length
		// read by FormatTransfer.hBytesToInt.
		byte[] arr = msg.toArray();
		while (totalRecv < 60) {
			// 循环接收，直到收满固定长度的包头
			ret = sock.getInputStream().read(arr, totalRecv,
					60 - totalRecv);
			if (ret == -1) {
				// socket close
				throw new IOException("Socket is closed!"); // 终止接收循环
			}
			totalRecv += ret;
		}

		// 检查固定包头格式是否合法
		if (msg.checkHead() == false) {
			// 校验失败终止建立握手
			throw new TimeQryException("Time query invalid packet!");
		}

		// 包体长度
		int msgLen = FormatTransfer.hBytesToInt(arr, 56, 4);
		// The bound keeps the body read inside arr starting at offset 60; a zero length returns 60
		// without reading more.
		if (msgLen < 0 || msgLen > arr.length - 60) {
			throw new TimeQryException("Time query invalid packet!");
		}

		// 实际收包长度保持一致
		if (msgLen != 0) {
			// 重新设置接收超时
			sock.setSoTimeout(GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);
			totalRecv = 0;
			ret = 0;
			while (totalRecv < msgLen) {
				// 继续循环接收msgLen长度的消息包体
				ret = sock.getInputStream().read(arr,
						60 + totalRecv,
						msgLen - totalRecv);
				if (ret == -1) {
					// socket close
					throw new IOException("Socket is closed!"); // 终止接收循环
				}
				totalRecv += ret;
			}
		}

		// 返回实际接收的长度，msg里面包含的是合法的包头+包体
		return 60 + msgLen;
	}

	private boolean handleServerMsg(Socket sock, ServerMessage servMsg)
			throws TimeQryException {
		// Flux counters are copied for every reply whose header passes, before the type is
		// examined.
		if (servMsg.checkHead() == false) {
			throw new TimeQryException("Check msg head failed!");
		}

		/* 收到数据后通知UI刷新流量信息 */
		notifyFlux(servMsg);

		switch (servMsg.getType()) {
		case 1:
			// 更新ack超时时间
			int time = servMsg.getAckTimeout();
			// Type 1 carries the ack timeout in seconds: 120 sets the deadline to now + 120000 ms.
			// The long multiplication keeps large values from overflowing int.
			if(time <= 0) {
				Log.warn("TimeQry", String.format(" time not right, time is %d.", time));
				return false;	//重连
			}
			long nt = System.currentTimeMillis();
			mTimeoutTime = nt + time * 1000L;
			Log.debug("TimeQry", String.format(" update time to %d, now is %d, ack timeout is %d.", mTimeoutTime, nt, time));
			break;
		case 2:
			Log.debug("TimeQry", " update time ok.");
			break;
		case 3:
			Log.info("TimeQry", " recv a shutdown command.");
			// Type 3 only raises the relogin notice; mIsLogedOut stays false, so the query loop
			// keeps running.
			doWithRelogin();
			break;
		case 4:
			// 更新sessionId
			Log.info("TimeQry", " update session.");
			updateSession(servMsg);
			break;
		case 5:
			Log.info("TimeQry", String.format(
					" connect server success, serv = %s:%d", mIpAddr, mSslPort));
			break;
		default:
			Log.warn("TimeQry", String.format(" unkown type = %d.", servMsg.getType()));
			break;
		}
		// Unknown types are logged and still count as handled.
		return true;
	}

	private void updateSession(ServerMessage servMsg) {
		// The old id is read before the setting is overwritten, so it can be logged out after the
		// new id and cookie are in place.
		String twfId = servMsg.getSession();
		Log.info("TimeQry", " new session,and notify activity");
		// 通知activity更新twfid
		notifyActivity(2, twfId);
		SettingManager setting = SettingManager.getInstance();
		String oldTwfid = (String)SettingManager.getInstance().get("twfid.twfid");
		setting.set("twfid.twfid", twfId);
		new HttpConnect().setCookie((String) setting
				.getGlobalValue("global_host"),
				"TWFID", twfId);
		
		sendLogoutOldTwfid(oldTwfid);
	}
	
	private void sendLogoutOldTwfid(String oldTwfid)
	{
		Log.debug(TAG,"send logout old twfid");
		// 通知SSL_VPN下线旧会话
		final String url = (String) SettingManager.getInstance().getGlobalValue("global_host")
				+ URL_SESSION_CHANGE + oldTwfid;
		
		Thread thd = new Thread(){
			@Override
			public void run() {
				HttpConnect connect = new HttpConnect();
				try {
					Log.debug(TAG,"request logout URL");
					connect.requestStringWithURL(url, null);
				} catch (final Exception e) {
					Log.debug("EasyConn", "request service exception");
				}
			}
		};
		thd.start();
	}

	private void notifyFlux(ServerMessage servMsg) {
		// The four fields are assigned one by one, so a reader on another thread may see values
		// from two different replies.
		mFluxInfo.totalDownFlux = servMsg.getTotalDownFlux();
		mFluxInfo.totalUpFlux = servMsg.getTotalUpFlux();
		mFluxInfo.curUpFlux = servMsg.getRtUpFlux();
		mFluxInfo.curDownFlux = servMsg.getRtDownFlux();
	}

	public void tryStopService() {
		SvpnServiceManager manager = SvpnServiceManager.getInstance();
		// Stops the service thread only when the manager reports it running.
		if (manager.isServiceRun()) {
			// 停止服务线程
			manager.stopThread();
		}
	}

	/**
	 * 处理服务器发来的下线操作
	 * 
	 * @param servMsg
	 */
	@SuppressWarnings("unused")
	private void doWithShutdown(ServerMessage servMsg) {
		int i = Build.VERSION.SDK_INT;// 取系统版本
		notifyActivity(1, null);
		Log.info("TimeQry", " time query notify cs to logout.");
	}

	/**
	 * 通知activity，长链接状态已经改变
	 * 
	 * @param msgType
	 * @param session
	 */
	private void notifyActivity(int msgType, String session) {
		Log.debug("TimeQry", String.format(
				" notify activity type:%d", msgType));
		// Type 1 also marks the service logged out, which ends the query loops, and stores
		// twfid.logout. Every notice is sent as what 1 with msgType in arg1 and the session in
		// obj.
		if (1 == msgType)
		{
			mIsLogedOut = true;
			// 标记已登出
			SettingManager settingManager = SettingManager.getInstance();
			settingManager.set("twfid.logout", true);
		}
		Message msg = mHandler.obtainMessage(1,
				msgType, 0, session);
		mHandler.sendMessage(msg);
	}

	/**
	 * Synchronized with mIsRelogin so repeated shutdown commands send one notice until
	 * setReloginOk clears the flag. It sends the same what and arg1 as a logout notice but leaves
	 * mIsLogedOut unchanged.
	 */
	private synchronized void doWithRelogin() {
		if (mIsRelogin) {
			return;
		}
		mIsRelogin = true;
		SettingManager settingManager = SettingManager.getInstance();
		settingManager.set("twfid.logout", true);
		Message msg = mHandler.obtainMessage(1);
		msg.arg1 = 1;
		mHandler.sendMessage(msg);
	}
}
