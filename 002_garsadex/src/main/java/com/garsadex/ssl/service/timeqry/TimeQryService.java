/*
 * Keeps a VPN session alive by holding a TCP connection to the gateway and sending timed query or
 * update packets, then reports the results as VPN online, offline or shutdown status. startThread
 * reads the host and port from SystemConfiguration and runs a TimeQryTask on a new thread. That
 * thread loops over connectToServer (handshake) and mainWork (query cycle), and reconnects
 * whenever mainWork returns. mLock is shared by the thread's waits and by stop and setTurboTimes,
 * which wake those waits. mTimeQryThread marks the one thread allowed to keep looping, so clearing
 * it in stopThread ends the loops.
 */
package com.garsadex.ssl.service.timeqry;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.IGeneral;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The time-query keep-alive: a bound service (action com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY)
 * whose thread keeps the session alive at the gateway and reports its events.
 */
public class TimeQryService extends Service {

    private static final String TAG = "TimeQryService";
    /**
     * Appended to the gateway host, followed by the old session id and "&allocateVip=1", to build
     * the POST URL in logoutOldSession.
     */
    private static final String URL_SESSION_CHANGE = "/por/timequery.csp?msg=logout&oldsessid=";
    /**
     * Wait in milliseconds after a failed connect before the next attempt, unless mLock is
     * notified sooner.
     */
    private static final long RECONNECT_INTERVAL_DEFAULT = 10 * 1000;
    private static final long QUERY_INTERVAL_DEFAULT = 1000;
    /**
     * Default number of mQueryInterval waits between two queries, so about 10 × 1000 ms = 10 s.
     */
    private static final int QUERY_TIMES_DEFAULT = 10;
    /**
     * Used instead of mQueryInterval for each wait while shouldTurbo is true.
     */
    private static final long QUERY_INTERVAL_TURBO_MODE = 1 * 1000;
    private static final int VPN_DISCONNECTED_TURBO_TIMES = 5;
    private int mSslPort = IGeneral.DEFAULT_SSL_PORT;
    private String mIpAddr = "";
    /**
     * Absolute deadline in epoch milliseconds. runTimeQry sets it to now + TIME_QUERY_TIME, and
     * each QUERY ack moves it to now plus the ack's seconds.
     */
    private final AtomicLong mTimeoutTime = new AtomicLong();
    private int mInterruptedTimes = 0;// 断线次数
    private long mTotalTime = 0;// 在线总时间。毫秒
    private long mStartTime = 0;// 保留上次上线的时间，，如果在线，则表示上/下线的时刻；如果离线，为0;
    private long mTimes = 0;// 查询次数，每次查询递增1
    private long mErrCount = 0; // 记录失败次数
    /**
     * Starts true; start and startThread clear it and stop sets it. Both query loops end once it
     * is true.
     */
    private volatile boolean mIsLogedOut = true;
    /**
     * The thread that may keep running; runTimeQry and mainWork both stop when the current thread
     * no longer matches it.
     */
    private volatile Thread mTimeQryThread = null;
    /**
     * Positive means send the next query right away; each successful exchange decrements it.
     * Starts at 1, so the first wait after the first reply is short-circuited.
     */
    private volatile int mTurboTimes = 1;

    /**
     * Monitor for every timed wait of the query thread; notify or notifyAll on it ends a wait
     * early.
     */
    private final Object mLock = new Object();
    /**
     * Local IP seen by the previous shouldTurbo call, so a change between calls can be spotted.
     */
    private String mPreIp = "";

    /**
     * Wait length and wait count used between queries when turbo mode is off; only
     * updateQueryFrequency changes them.
     */
    private long mQueryInterval = QUERY_INTERVAL_DEFAULT;
    private int mQueryTimes = QUERY_TIMES_DEFAULT;

    // 修正时间戳为5分钟
    private static final long TIME_QUERY_TIME = 5 * 60 * 1000;

    private TimeQryTask mTimeQryTask;

    /**
     * INSTANCE is created on the first getInstance call, through the JVM's lazy class
     * initialisation.
     */
    private static final class SingletonHolder {
        private static final TimeQryService INSTANCE = new TimeQryService();
    }

    /**
     * 单例方式访问，防止申请到多个service
     */
    public static TimeQryService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lets a bound client get this service object from the IBinder returned by onBind.
     */
    public class TimeQryBinder extends Binder {
        public TimeQryService getService() {
            return TimeQryService.this;
        }
    }

    private final IBinder mBinder = new TimeQryBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * 启动Time Query
     */
    public void start() {

        mIsLogedOut = false;
        Log.info(TAG, "TimeQuery start");
        startThread();
    }

    /**
     * Stops the thread now and starts a new one 500 ms later on the main looper, so the first
     * packet is sent without waiting out the query interval.
     */
    public void restart() {// 可以立即发送时间戳
        Log.info(TAG, "prepare restart Timeqry.");
        stopThread(); // 主动停止线程
        mHandler.sendEmptyMessageDelayed(-1, 500);

    }

    /**
     * Runs on the main thread; what -1 is only the delayed start posted by restart.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) {
                startThread();

            }
        }
    };

    /**
     * 启动线程
     */
    public synchronized void startThread() {

        // A missing VpnInfo or an empty host reports OFFLINE with STATUS_VPNINFO_ERROR and starts
        // no thread.
        SystemConfiguration.VpnInfo info = SystemConfiguration.getInstance().getVpnInfo();
        if (null == info) {
            Log.warn(TAG, "can out find service ip and port.");
            handlerEvent(IGeneral.TIMEQRY_STATIE_OFFLINE, ReasonCode.STATUS_VPNINFO_ERROR.value());
            return;
        }

        mIpAddr = info.getHost();
        mSslPort = info.getPort();
        String twfId = (String) SettingManager.getInstance().get("twfid.twfid");
        if (TextUtils.isEmpty(mIpAddr)) {
            Log.info(TAG, "ip address is empty, logout.");
            handlerEvent(IGeneral.TIMEQRY_STATIE_OFFLINE, ReasonCode.STATUS_VPNINFO_ERROR.value());
            return;
        }
        // Any running thread is stopped first so that only one query thread exists. The method is
        // synchronized with stopThread, so a start and a stop cannot interleave.
        stopThread(); // 先停掉,准备启新的
        // Resets the flag so the first cycle sends a plain query unless something sets
        // TIMEQRY_UPDATE again.
        SettingManager.getInstance().setGlobalValue("timeqry_update", SettingManager.TIMEQRY_QUERY);
        mErrCount = 0;
        mIsLogedOut = false;
        mTimeQryTask = new TimeQryTask();
        // The thread name carries the session id, so logs of different sessions can be told apart.
        mTimeQryThread = new Thread(mTimeQryTask, String.format("TimeQry [%s]", twfId));
        mTimeQryThread.start();
    }

    private class TimeQryTask implements Runnable {

        /**
         * Set by stop(), so the outer loop and its catch paths can exit even while the thread
         * identity check still passes.
         */
        private volatile boolean mIsInterrupt = false;

        @Override
        public void run() {
            runTimeQry();
        }

        /**
         * Notifies under mLock so that a thread sleeping in a reconnect or query wait wakes up and
         * checks the flag at once.
         */
        public void stop() {
            mIsInterrupt = true;
            synchronized (mLock) {
                mLock.notify();
            }
        }

        private void runTimeQry() {
            Log.debug(TAG, " time query thread started.");
            Thread thisThread = Thread.currentThread();
            // Seeds the deadline with a five-minute window before any QUERY ack has arrived.
            mTimeoutTime.set(System.currentTimeMillis() + TIME_QUERY_TIME);

            // Each pass is one connection; when mainWork returns or throws, the socket is closed
            // and the loop reconnects, as long as the service is still logged in and this thread
            // is still current.
            while (!mIsLogedOut && thisThread == mTimeQryThread && !thisThread.isInterrupted()
                    && !mIsInterrupt) {
                Socket socket = null;

                // On success the error and query counters are reset, so the every-third-update
                // count restarts on each new connection.
                if ((socket = connectToServer()) != null) {
                    // connect success
                    mErrCount = 0;
                    mTimes = 0;
                    try {
                        mainWork(socket);
                    } catch (TimeQryException e) {
                        // A stopped task exits without reconnecting; otherwise the exception only
                        // ends this connection.
                        if (mIsInterrupt) {
                            Log.warn(TAG, "Thread is interrupt");
                            return;
                        }
                        Log.info(TAG, " time query main work return, time out or logout!", e);
                    } finally {
                        closeSocketQuietly(socket);
                    }

                } else { // connect faild.
                    Log.info(TAG, "connectToServer failed.");
                    if (mIsInterrupt) {
                        Log.warn(TAG, "Thread is interrupt, will exit.");
                        return;
                    }

                    // A failed connect waits up to RECONNECT_INTERVAL_DEFAULT before retrying. The
                    // wait is cut short by TimeQryTask.stop or setTurboTimes, and an interrupt is
                    // ignored because the loop condition checks it next.
                    mErrCount++;
                    try {
                        synchronized (mLock) {
                            mLock.wait(RECONNECT_INTERVAL_DEFAULT);
                        }
                    } catch (InterruptedException e) {
                    }
                }

            }

            Log.debug(TAG, "time query thread stopped.");
        }
    }

    // 连接服务器
    private Socket connectToServer() {
        Log.info(TAG,
                "try to connect, ip address:" + mIpAddr + " port:" + mSslPort);

        Socket socket = null;
        try {
            // Plain TCP connect to the configured host and port with
            // IGeneral.CONN_SERVICE_TIMEOUT; any failure closes the socket and returns null.
            socket = new Socket();
            socket.connect(new InetSocketAddress(mIpAddr, mSslPort), IGeneral.CONN_SERVICE_TIMEOUT);
            if (!handShakeWithService(socket)) {
                return null;
            }

            // Online time is counted from a completed handshake; mainWork adds it to mTotalTime
            // when the connection breaks.
            mStartTime = System.currentTimeMillis();
            Log.info(TAG, "connect vpn success");
            return socket;
        } catch (Exception e) {
            closeSocketQuietly(socket);
            Log.warn(TAG, "fail to connect, connect again later");
        }

        return null;
    }

    // Hand shake with service ,first stage
    private boolean handShakeWithService(Socket socket) {
        try {

            String twfId = (String) SettingManager.getInstance().get("twfid.twfid");
            // Order of the exchange: handshake request with the session id, then the fixed server
            // header, then the client ack, then a CONN message. Its reply goes through
            // handleServerMsg, so a SHUTDOWN or non-positive QUERY ack fails the connect.
            send(socket, TQProtocol.fetchHandshakeReqV3(twfId.getBytes()));
            // .....tls handshake.
            recv(socket, TQProtocol.fetchServerFixHeaderV3());
            send(socket, TQProtocol.fetchClientAckV3());
            // 发送客户端连接消息，并接收服务器连接确认消息
            final ServerMessage servMsg = new ServerMessage();
            final ClientMessage cliMsg = new ClientMessage();
            // The CONN message carries the millisecond clock cut to int, while mainWork's queries
            // send seconds.
            byte[] connReq = cliMsg.pack(TQProtocol.MSG_TYPE_CONN,
                    (int) System.currentTimeMillis(), twfId.getBytes());
            send(socket, connReq);
            recv(socket, servMsg);
            if (handleServerMsg(socket, servMsg)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            try {
                socket.close(); // shutdown
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Log.warn(TAG, "failed to exception.", e);
            return false;
        }

    }

    /**
     * Returns normally to make runTimeQry reconnect: on an empty session id, a send or receive
     * failure, a rejected server message or an interrupt. It throws TimeQryException only when the
     * loop ends because of logout or a thread change.
     */
    private void mainWork(Socket socket) throws TimeQryException { // 完成时间戳信息交互
        byte[] arr = null;
        final ClientMessage cliMsg = new ClientMessage();
        final ServerMessage servMsg = new ServerMessage();
        String twfId = "";
        boolean lostBefore = false;
        final Thread thisThread = Thread.currentThread();
        // The session id and the update flag are read again on every pass, so a session switched
        // by updateSession is used on the next packet.
        while (!mIsLogedOut && !thisThread.isInterrupted() && thisThread == mTimeQryThread) {
            mTimes++;
            SettingManager setting = SettingManager.getInstance();
            twfId = (String) setting.get("twfid.twfid");

            Integer state = (Integer) setting.getGlobalValue("timeqry_update");
            int type = TQProtocol.MSG_TYPE_QRY;
            // mTimes starts at 0 per connection, so the 3rd, 6th, 9th… packets are UPDATE and the
            // rest QRY.
            if (mTimes % 3 == 0) { // 3次发送一次update
                type = TQProtocol.MSG_TYPE_UPDATE;
            }
            // Another component can ask for one UPDATE by setting TIMEQRY_UPDATE; the flag is
            // cleared right after so it is used once.
            if (null != state && SettingManager.TIMEQRY_UPDATE == state) {
                type = TQProtocol.MSG_TYPE_UPDATE;
                setting.setGlobalValue("timeqry_update", SettingManager.TIMEQRY_QUERY);
            }
            if (TextUtils.isEmpty(twfId)) {
                return;
            }

            // The packet carries the current time in whole seconds.
            arr = cliMsg.pack(type, (int) (System.currentTimeMillis() / 1000), twfId.getBytes());

            try {// send msg
                send(socket, arr);
                recv(socket, servMsg); // get response msg.

                if (mInterruptedTimes > 0) {// 之前断线过，重新记录上线的时刻
                    mStartTime = System.currentTimeMillis();
                }
                lostBefore = false;
                // A successful exchange uses up one turbo credit, so setTurboMode(true) gives one
                // immediate query.
                mTurboTimes--;
                mInterruptedTimes = 0;
            } catch (TimeQryException tqe) { // package exception. reconnect
                mInterruptedTimes++;
                if (mStartTime > 0) {
                    mTotalTime += (System.currentTimeMillis() - mStartTime);
                }
                mStartTime = 0;// 停止计时器
                Log.warn(TAG, " data package Exception, reconnect.", tqe);
                return;
            } catch (Exception e) { // fail to send or recv

                Log.debug(TAG, "fail to send or recv", e);

                // Send or read errors, including the 8 s read timeout, are handled like a bad
                // packet: the online time is banked and the connection is dropped.
                lostBefore = true;
                mInterruptedTimes++;
                Log.info(TAG, "connect interrupt, timer:" + mInterruptedTimes);
                if (mStartTime > 0) {
                    mTotalTime += (System.currentTimeMillis() - mStartTime);
                }

                mStartTime = 0;// 停止计时器
                Log.warn(TAG, " interrupt time over max time, reconnect.");
                return;
            }

            try {// read msg.
                // Reaching here means the exchange succeeded and mInterruptedTimes was just reset
                // to 0, so the reply is always handled.
                if (0 == mInterruptedTimes) {
                    if (!handleServerMsg(socket, servMsg)) {
                        return;
                    } else {
                        // After a session change or connect ack the next packet is sent right
                        // away, with no wait.
                        if (TQProtocol.ACK_MSG_TYPE_NEWSESSION == servMsg.getType() ||
                                TQProtocol.ACK_MSG_TYPE_CONNEC == servMsg.getType()) {
                            continue; // 不用等，连续发
                        }
                    }
                }

                try {
                    // Example with defaults and no turbo: up to 10 waits of 1000 ms, about 10 s,
                    // ended early once shouldTurbo turns true after a wake-up, such as
                    // setTurboMode(true) or a changed local IP.
                    long interval = QUERY_INTERVAL_DEFAULT;
                    if (shouldTurbo()) {
                        interval = QUERY_INTERVAL_TURBO_MODE;
                    } else {
                        interval = mQueryInterval;
                    }

                    for (int times = mQueryTimes; times > 0; times--) {
                        synchronized (mLock) {
                            mLock.wait(interval);
                        }
                        if (lostBefore || shouldTurbo()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.warn(TAG, "Thread InterruptedException.");
                    return;
                }
            } catch (TimeQryException e) {
                Log.warn(TAG, "Check msg head failed,reconnect.", e);
                return;
            }
        }

        // Reached only when logout, an interrupt or a thread change ends the loop; runTimeQry then
        // re-checks its own loop condition.
        throw new TimeQryException("Time out exception!");
    }

    /**
     * Writes the whole array and flushes so that each packet leaves at once.
     */
    private static void send(Socket socket, byte[] arr) throws IOException {
        socket.getOutputStream().write(arr);
        socket.getOutputStream().flush();
    }

    // 读取定长
    private static int recv(Socket socket, byte[] buff) throws IOException, TimeQryException {
        if (buff == null) {
            throw new TimeQryException("Parameter invalid!");
        }

        // Blocks until exactly buff.length bytes arrive. An 8 s silence throws
        // SocketTimeoutException and end of stream throws IOException; both make the handshake
        // fail.
        socket.setSoTimeout(8000);
        int total = 0;
        int readed = 0;
        int ret = 0;
        readed = buff.length;
        while (total < readed) {
            ret = socket.getInputStream().read(buff, total, readed - total);
            if (ret == -1) {
                throw new IOException("Socket is closed!");
            }
            total = total + ret;
        }
        return total;

    }

    /**
     * Reads one framed server message into the array from msg.toArray(): a fixed-size header, then
     * a body whose length comes from the header.
     */
    private static int recv(Socket socket, ServerMessage msg) throws IOException,
            TimeQryException {
        socket.setSoTimeout(8000);
        byte[] arr = msg.toArray();
        int total = 0;
        int readed = 0;
        int ret = 0;

        // The header is read in full before checkHead; a bad header throws TimeQryException, which
        // mainWork treats as a broken connection.
        readed = TQProtocol.SERVER_MSG_HEADER_LENGTH;// head.
        while (total < readed) {
            ret = socket.getInputStream().read(arr, total, readed - total);
            if (ret == -1) {
                throw new IOException("Socket is closed!");
            }
            total = total + ret;
        }
        if (!msg.checkHead()) {
            throw new TimeQryException("Time query invalid packet!");
        }
        // The body length is the 4-byte field at offset 56 of the header.
        int msgLen = FormatTransfer.hBytesToInt(arr, 56, 4);
        // A negative length or one over SERVER_MSG_DATA_LENGTH is rejected before reading, so the
        // body always fits after the header.
        if (msgLen < 0 || msgLen > TQProtocol.SERVER_MSG_DATA_LENGTH) {
            throw new TimeQryException("Time query invalid packet!");
        }
        // A message with only a header returns SERVER_MSG_HEADER_LENGTH without reading further.
        if (msgLen == 0) {
            return TQProtocol.SERVER_MSG_HEADER_LENGTH + msgLen;
        }
        socket.setSoTimeout(8000);
        total = 0;
        readed = 0;
        ret = 0;
        readed = msgLen;
        while (total < readed) {
            // The body is placed right after the header in the same array.
            ret = socket.getInputStream().read(arr, TQProtocol.SERVER_MSG_HEADER_LENGTH + total,
                    readed - total);
            if (ret == -1) {
                throw new IOException("Socket is closed!");
            }
            total = total + ret;
        }
        return TQProtocol.SERVER_MSG_HEADER_LENGTH + msgLen;
    }

    /**
     * Close errors are dropped because the socket is being discarded anyway.
     */
    private static void closeSocketQuietly(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false to make the caller drop the connection, and true to keep it. Unknown types are
     * logged and kept.
     */
    private boolean handleServerMsg(Socket socket, ServerMessage servMsg)
            throws TimeQryException {

        if (!servMsg.checkHead()) {
            throw new TimeQryException("Check msg head failed!");
        }
        // type
        int type = servMsg.getType();
        switch (type) {
            // The ack gives a timeout in seconds. For example, 300 moves mTimeoutTime to now +
            // 300000 ms; 0 or less rejects the reply.
            case TQProtocol.ACK_MSG_TYPE_QUERY: {
                int time = servMsg.getAckTimeout();
                if (time <= 0) {
                    Log.warn(TAG, "time not right, time is " + time);
                    return false;
                }
                final long curTime = System.currentTimeMillis();
                mTimeoutTime.set(curTime + time * 1000L);
                Log.info(TAG, "update time to " + mTimeoutTime.get());
            }
                break;
            case TQProtocol.ACK_MSG_TYPE_UPDATE:
                Log.info(TAG, "update time ok.");
                break;
            // A SHUTDOWN reply reports OFFLINE plus respondShutdown through handlerEvent case 3,
            // then ends the connection.
            case TQProtocol.ACK_MSG_TYPE_SHUTDOWN: {
                // Shutdown
                Log.info(TAG, "recv a shutdown command.");
                handlerEvent(3, ReasonCode.STATUS_SERVICE_SHUTDOWN.value());
                return false;
            }
            // Switches the stored session to the id sent by the server; the query loop then
            // continues without a wait.
            case TQProtocol.ACK_MSG_TYPE_NEWSESSION:
                Log.info(TAG, " update session.");
                updateSession(servMsg.getSession());
                break;
            case TQProtocol.ACK_MSG_TYPE_CONNEC:
                Log.info(TAG, "connect server success");
                break;
            default:
                Log.warn(TAG, "unkown type = " + type);
                break;
        }
        return true;
    }

    // session for switch to new session.
    private void updateSession(String newTwfId) {
        SettingManager setting = SettingManager.getInstance();
        final String oldTwfId = (String) setting.get("twfid.twfid");
        Log.info(TAG, "try update session");
        // The VPN tunnel thread is stopped before the old session is logged out. If the logout
        // fails, the method returns before storing the new id or calling start.
        VpnServiceManager.getInstance().stopThread();
        String host = (String) setting.getGlobalValue("global_host");

        final HttpConnect conn = new HttpConnect();

        if (!logoutOldSession(host, oldTwfId, newTwfId)) {// logout old cookie
            Log.warn(TAG, "logout old session failed, try query again");
            return;
        }

        // Both session cookies are set to the new id for later HTTP requests to the host.
        conn.setCookie(host, "TWFID", newTwfId);
        conn.setCookie(host, "MOBILETWFID", newTwfId);
        // The new id is stored where mainWork reads it, so the next packet uses it, and it is also
        // passed to GarsadexAuthForward.
        setting.set("twfid.twfid", newTwfId);// update session.
        GarsadexAuthForward.getInstance().nSetTwfid(newTwfId);// 新session推送到so
        Log.info(TAG, "update session, host:" + host);
        try {
            VpnServiceManager.getInstance().start();
        } catch (Exception e) {
            Log.error(TAG, "l3vpn service start failed", e);
        }
    }

    /**
     * @return true if the old session logged out without error, otherwise false
     */
    private boolean logoutOldSession(final String host, final String oldTwfId, final String newTwfId) {
        // The request sends the new id as the TWFID cookie and the old id in the URL, over the
        // configured auth cipher suite.
        String url = host + URL_SESSION_CHANGE + oldTwfId + "&allocateVip=1";
        final SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();

        HttpConnect conn = new HttpConnect();
        conn.setCookie(host, "TWFID", newTwfId);

        String result = null;
        try {
            result = conn.requestStringWithURL(url, null, "POST", cipherSuite);
            // Only the exact body "logout=done" counts as success; any other body resets the
            // HttpConnect cookies and returns false.
            if (TextUtils.equals(result, "logout=done")) {
                return true;
            }
            HttpConnect.initializeCookies();
            Log.warn(TAG, "logout old session get unexpected response: " + result);
        } catch (SFException e) {
            Log.error(TAG, "logout old session failed", e);
        }
        return false;

    }

    /**
     * 事件处理
     */
    private void handlerEvent(int msgType, int reasonCode) {
        // ONLINE and OFFLINE set the local L3VPN status and send the reason code to
        // L3vpnController. Type 3 also calls respondShutdown; other types do nothing.
        Log.info(TAG, "msgType:" + msgType);
        switch (msgType) {
            case IGeneral.TIMEQRY_STATIE_ONLINE: {
                GarsadexAuthForward.getInstance().setL3vpnLocalStatus(IVpnDelegate.VPN_STATUS_ONLINE);
                L3vpnController.getInstance().sendStatusChangedMessage(reasonCode);
                break;
            }
            case IGeneral.TIMEQRY_STATIE_OFFLINE: {
                GarsadexAuthForward.getInstance().setL3vpnLocalStatus(IVpnDelegate.VPN_STATUS_OFFLINE);
                L3vpnController.getInstance().sendStatusChangedMessage(reasonCode);
                break;
            }
            case 3: {
                Log.info(TAG, "receive shutdown command");
                GarsadexAuthForward.getInstance().setL3vpnLocalStatus(IVpnDelegate.VPN_STATUS_OFFLINE);
                L3vpnController.getInstance().sendStatusChangedMessage(reasonCode);
                L3vpnController.getInstance().respondShutdown();
                break;
            }
            default:
                // nothing to do
                break;
        }
    }

    // 开启或关闭快速发包模式
    public void setTurboMode(final boolean enabled) {
        // Enabling gives one turbo credit, and disabling clears the credits.
        setTurboTimes(enabled ? 1 : 0);
    }

    /**
     * Setting a positive count wakes every thread waiting on mLock, so a pending query or
     * reconnect wait ends at once.
     */
    private void setTurboTimes(final int times) {
        synchronized (mLock) {
            mTurboTimes = times;
            if (mTurboTimes > 0) {// 唤醒等待中的查询线程
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        }
    }

    /**
     * @return true，快速发包
     */
    private boolean shouldTurbo() {

        boolean bRet = false;
        // A turbo credit answers true without looking at the network.
        if (mTurboTimes > 0) {
            bRet = true;
        }
        // Looks for a local address change. It takes the first non-loopback, non-link-local
        // address on an interface that is up and not tun0 or lo, and compares it with mPreIp.
        if (!bRet) { // 本机IP地址发生变化时也快速发包

            String nowIp = "";
            try {
                // 获取当前IP地址
                for (Enumeration<NetworkInterface> enumIntf = NetworkInterface
                        .getNetworkInterfaces(); "".equals(nowIp) && enumIntf.hasMoreElements(); ) {
                    final NetworkInterface netIntf = enumIntf.nextElement();
                    if ("tun0".equals(netIntf.getName()) || "lo".equals(netIntf.getName())
                            || !netIntf.isUp()) { // up了才能用
                        continue;
                    }
                    // 3) get ipaddress.
                    for (Enumeration<InetAddress> enumIpAddr = netIntf.getInetAddresses(); "".equals(
                            nowIp) && enumIpAddr.hasMoreElements(); ) {
                        final InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            nowIp = inetAddress.getHostAddress().toString();
                            // A change is reported only when both the old and new addresses are
                            // non-empty, so the first call and an address loss never count as a
                            // change.
                            if (!"".equals(nowIp) && !"".equals(mPreIp) && !mPreIp.equals(nowIp)) {
                                Log.debug(TAG, "preIp=" + mPreIp + " nowIp=" + nowIp);
                                bRet = true;
                            }
                        }
                    }
                }
                // The address is remembered even when empty; an exception skips this and leaves
                // mPreIp as it was.
                mPreIp = nowIp;
            } catch (Exception e) {
            }
        }

        return bRet;
    }

    /**
     * Sets the wait length and count used between queries when turbo is off.
     */
    private void updateQueryFrequency(final long interval, final int times) {
        mQueryInterval = interval;
        mQueryTimes = times;
    }

    /**
     * Total online time in milliseconds. While disconnected it returns only the banked total;
     * while connected it adds the running session. For example, 60000 banked plus 5 s connected
     * gives 65000.
     */
    public long getDuration() {
        if (mInterruptedTimes >= 1) {// 已经下线了
            return mTotalTime;
        } else {
            if (mStartTime > 0) {// 上线，且记录了启动时间
                return mTotalTime + System.currentTimeMillis() - mStartTime;
            } else {
                return mTotalTime;// 新拨号，没有记录时间
            }
        }
    }

    /**
     * 下线
     */
    public void stop() {
        // Marks the service logged out so that both loops stop even if the thread check alone
        // would not catch them.
        Log.info(TAG, "onDestroy TimeQuery service");
        mIsLogedOut = true;
        stopThread();// 停止线程
    }

    /**
     * 停止线程
     */
    public synchronized void stopThread() {
        // Does nothing when no thread is running.
        if ((null != mTimeQryThread) && mTimeQryThread.isAlive()) {
            Log.info(TAG, "interrupt TimeQuery thread");
            Thread temp = mTimeQryThread;
            // Clears the field before interrupting, so the thread's identity check fails on its
            // next loop test.
            mTimeQryThread = null;
            if (temp != null) {
                temp.interrupt();//线程的interrupt只是改变状态为interrupted
            }
            // The interrupt alone does not end a wait on mLock that has not started yet, so the
            // task flag is also set and mLock notified.
            mTimeQryTask.stop();// 停止任务
            mTimeQryTask = null;

        }
    }

}
