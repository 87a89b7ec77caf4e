/*
 * Picks a reachable server address for an input and reports it, or a negative error id, to a
 * LineHandlerListener. getLineHead builds a chain of WebAgentHandler then MultiLineHandler. handle
 * fetches the page over http, then https, and each handler's getLines parses it into candidate
 * lines; a handler that finds none passes the same page on. A single line is reported or fetched
 * again. Several lines are probed in parallel threads while the caller waits on this object's
 * monitor until the first success, all failures or the timeout. The shared isCancel flag silences
 * callbacks once an outcome is given.
 */
package com.garsadex.ssl.service.line;

import android.os.Build;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.easyl3vpn.GarsadexL3vpnAuth;
import com.garsadex.ssl.service.utils.Common;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class LineHandler {
	private static final String TAG = LineHandler.class.getSimpleName();

	// handle result listen
	private LineHandlerListener listener = null;
	// the next handler
	protected LineHandler nextLineHandler = null;
	
	//回归事件, 用于全局终动事件, 如果执行了cancel方法, 直接终动刷新线程

	volatile protected boolean isCancel = false;
	
	// 已经选择了准确的线路
	private volatile Boolean isAlreadyChoose = false;

	// 错误次数
	private int errorTimes = 0;
	
	// 构造一个用于刷新连接的请求字符串
	private String httpRequestString = "GET %s HTTP/1.1" + "\r\n"
										+ "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"
										+ "\r\n"
										+ "Accept-Language: zh-cn"
										+ "\r\n"
										+ "User-Agent: Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
										+ "\r\n"
										+ "Accept-Encoding: gzip, deflate"
										+ "\r\n"
										+ "Host: %s"
										+ "\r\n"
										+ "Connection: Keep-Alive"
										+ "\r\n"
										+ "\r\n";
	
	/**
	 * 注册监听器
	 */
	public void setListener(LineHandlerListener listener) {
		// Only this handler and its direct successor get the listener, which covers the
		// two-handler chain built by getLineHead.
		this.listener = listener;
		if (nextLineHandler != null) {
			nextLineHandler.listener = listener;
		}
	}

	/**
	 * 获得串行链的头部, 串行顺序：WebAgent －-> MultiLine.
	 * 
	 * @return
	 */
	public LineHandler getLineHead() {
		// Returns the head of newly built handlers, not this one, and handle must be called on
		// that head.
		WebAgentHandler webAgent = new WebAgentHandler();
		MultiLineHandler multiLine = new MultiLineHandler();

		webAgent.setNextLineHandler(multiLine);

		LineHandler linkLine = (LineHandler) webAgent;
		return linkLine;
	}

	/**
	 * 取消工作
	 */
	public void cancel() {
		// isCancel is volatile because probe threads, the waiting caller and cancel all touch it;
		// once it is set, this handler makes no listener callback.
		isCancel = true;
		// The chain is cancelled as a whole.
		if (nextLineHandler != null) {
			nextLineHandler.cancel();
		}
	}

	/**
	 * 错误监听事件
	 */
	protected void errorListener(int errorId) {
		// Error ids used here: -1 for empty input, -2 for an empty page, and -3 when no line is
		// found, all probes fail or the wait times out.
		if (listener != null && !isCancel) {
			listener.selectLineError(errorId);
		}
	}

	/**
	 * 成功监听事件
	 * 
	 * @param url
	 */
	protected void successListener(String url) {
		if (listener != null && !isCancel) {
			listener.selectLineSuccess(url);
		}
	}

	/**
	 * 处理入口
	 * 
	 * @param addr
	 *            : 原始的http server
	 */
	public void handle(String addr) {
		// Reset so a handler cancelled earlier, and the one after it, can run again. An https
		// input is reported at once, cut down to scheme and host, without any request.
		isCancel = false;
		if (nextLineHandler != null) {
			nextLineHandler.isCancel = false;
		}
		
		if (HttpConnect.isHttpsAddr(addr)) {
			String httpsAddr = getHttpsAddr(addr);
			successListener(httpsAddr);
		} else {
			handleSelf(addr);
		}
	}
	
	/**
	 * 处理器自内部处理
	 * 
	 * @param addr
	 */
	protected void handleSelf(String addr) {
		if (addr == null || addr.equals("")) {
			Log.warn(TAG, "input url is empty.");
			errorListener(-1);
			return;
		}

		String address = addr;
		String content = "";

		if (!HttpConnect.isHttpAddr(addr) && !HttpConnect.isHttpsAddr(addr)) {
			// 设置默认连接为http,让http连接拒绝,引发https连接
			address = "http://" + addr;
		}

		if (isCancel) {
			return;
		}
		
		do {
			try {
				HttpConnect httpConn = new HttpConnect();
				content = httpConn.requestStringWithURL(address, null, "GET");
			} catch (Exception ee) {
				Log.info(TAG, "request URL Exception", ee);
			}

			if (content == null || content.length() <= 0) {
				if (HttpConnect.isHttpsAddr(address)) {
					break;
				}
				
				// 使用https去连接（有可能会进另外一个分支 http实际上是https）
				Log.debug(TAG, "http connection refused, try to connect https.");
				StringBuilder sb = new StringBuilder(address);
				address = sb.insert(4, 's').toString();
			} else {
				break;
			}
		} while (true);

		// Content that is still empty after the https try is reported as -2 in
		// handleWithPageContent.
		handleWithPageContent(content);
	}

	/**
	 * 根据刷新页面,如果刷连接失败可以下移尝试其它链
	 * 
	 * @param content
	 *            刷新页面
	 */
	protected void handleWithPageContent(String content) {
		if (isCancel) {
			return;
		}
		if (content == null || content.equals("")) {
			errorListener(-2);
			return;
		}

		// The base getLines returns null, so only subclasses find lines; an empty result at the
		// tail of the chain ends with -3.
		ArrayList<LineUnit> addrUnit = getLines(content);
		if (addrUnit != null && addrUnit.size() > 0) {
			peekBestLine(addrUnit);
		} else {
			if (nextLineHandler == null) {
				Log.info(TAG, "can not find line info in the content, content is " + content);
				errorListener(-3);
			} else {
				Log.debug(TAG, "select next line handler to work.");
				// The next handler parses the same content, with no new fetch.
				nextLineHandler.handleWithPageContent(content);
			}
		}
	}

	/**
	 * 选择线路
	 * 
	 * @param result
	 */
	protected void peekBestLine(ArrayList<LineUnit> result) {
		if (result == null || isCancel) {
			return;
		}

		int size = result.size();
		for(int i = 0; i < size; i++) {
			Log.debug(TAG, String.format("line[%d] image:%s\n\tline:%s.", i + 1, result.get(i).lineImg, result.get(i).lineLink));
		}
		
		// 没有可以提供的服务器地址
		if (size == 0) {
			Log.info(TAG, "addr list is empty.");
			errorListener(-3);
			return;
		} else {
			// 只有1个地址，不需要进行"线路"判断
			if (1 == size) {
				// With one line there is nothing to race. An https link is reported as scheme and
				// host; any other link goes back through handleSelf, which may parse a new page
				// and start another selection.
				LineUnit addr = result.get(0);
				if (HttpConnect.isHttpsAddr(addr.lineLink)) {
					String httpsAddr = getHttpsAddr(addr.lineLink);
					successListener(httpsAddr);
				} else {
					Log.debug(TAG, String.format("addr:\"%s\",it is not https, handle again.", addr.lineLink));
					handleSelf(addr.lineLink);
				}
				return;
			}

			// 选出一个最适合的线路
			selectBestLine(result);
		}
	}

	/**
	 * 为每条线路启动一个探测线程, 等待第一个成功、全部失败或者超时
	 */
	protected void selectBestLine(ArrayList<LineUnit> addrList) {
		if (addrList == null || isCancel) {
			Log.warn(TAG, "selectBestLine addrList empty.");
			return;
		}
		
		// 重置成功标志位
		isAlreadyChoose = false; 
		// 重置错误次数
		setErrorTimes(0);
		final int size = addrList.size();

		// Every thread gets the total size, so addErrorTimesAndSend can tell when the failure
		// count covers all lines.
		for (int i = 0; i < size; i++) {
			// 线程不循环开启
			if (isCancel) {
				break;
			}
			
			final LineUnit addr = addrList.get(i);
			new Thread() {
				public void run() {
					requestService(addr, size);
				}
			}.start();
		}

		if (isCancel) {
			// 已经发布回归事件，不在需要监听回应
			return;
		}
		// 这里可以等待回应事件的结束或者超时事件的结束
		synchronized (this) {
			try {
				// Woken by notify from requestDone on the first success or from
				// addErrorTimesAndSend when all lines fail; otherwise it returns after
				// CONN_SERVICE_TIMEOUT milliseconds.
				wait(GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);
			} catch (InterruptedException e) {
				Log.info(TAG, "fail to create wait", e);
			}
		}

		// After an all-failed report isCancel is already true, so this branch fires only for a
		// timeout with no success; setting isCancel then silences probes that finish later.
		if (!isAlreadyChoose && !isCancel) {
			Log.warn(TAG, "waiting for select line Timeout");
			errorListener(-3);
			isCancel = true;
		}
	}

	/**
	 * 转换一个新的https监听URL, 没有url则返回空
	 * 
	 * @param addr
	 * @return
	 */
	protected String getHttpsAddr(String addr) {
		String httpsPrfix = "https://";
		if (!HttpConnect.isHttpsAddr(addr)) {
			return null;
		}

		String tmpUrl = addr.substring(httpsPrfix.length());
		String ret = tmpUrl.trim();

		// 取’/‘之前的部分
		String[] strs = ret.split("\\/");
		ret = httpsPrfix + strs[0];
		return ret;
	}

	/**
	 * 得到一个页面中的可以进行选择的地址列表
	 * 
	 * @param content页面内容
	 * @return
	 */
	protected ArrayList<LineUnit> getLines(String content) {
		return null;
	}

	/**
	 * 设置下一个链处理器 构造串行结构:ALink <-- BLink <-- CLink
	 * 
	 * @param handler
	 *            （BLink）
	 */
	protected void setNextLineHandler(LineHandler handler) {
		nextLineHandler = handler;
	}

	private void requestService(LineUnit addr, final int size) {
		// A missing or empty link counts as a failed probe. Otherwise API level 7 and below probe
		// the line's image URL over a raw socket, and newer levels fetch the line's link over
		// HTTP.
		if (addr == null || Common.StringIsEmpty(addr.lineLink)) {
			addErrorTimesAndSend(size, -3);
			return;
		}

		// 判断用什么方式进行访问
		if (Build.VERSION.SDK_INT <= 7) {
			requestSocket(addr, size);
		} else {
			requestHttp(addr, size);
		}
	}

	/**
	 * Use http request to find the line.
	 *
	 * @param addr
	 * @param size
	 */
	private void requestHttp(LineUnit addr, final int size) {
		String data = null;
		HttpConnect connect = new HttpConnect();
		try {
			data = connect.requestStringWithURL(addr.lineLink, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any non-empty response counts as success, whatever it contains.
		if (!Common.StringIsEmpty(data)) {
			requestDone(addr.lineLink);
		} else {
			Log.debug(TAG, String.format("the line invalid:%s.", addr.lineLink));
			addErrorTimesAndSend(size, -3);
		}
	}

	/**
	 * Use old socket method to find the line.
	 *
	 * @param addr
	 * @param size
	 */
	private void requestSocket(LineUnit addr, final int size) {
		Socket socket = null;

		// A line without an image URL is skipped here and adds nothing to the error count.
		if (Common.StringIsEmpty(addr.lineImg)) {
			Log.debug(TAG, String.format("line image is empty of line :%s.", addr.lineLink));
			return;
		}

		try {
			URL url = new URL(addr.lineImg);
			String host = url.getHost();
			int port = url.getPort();
			// URL.getPort gives -1 when no port is written, so the scheme's default is used: 443
			// for https and 80 otherwise.
			if (url.getPort() <= 0) {
				if (url.getProtocol().toUpperCase().equals("HTTPS")) {
					port = 443;
				} else {
					port = 80;
				}
			}

			Log.debug(TAG, String.format("try to connect %s:%d.", host, port));

			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port),
					GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT);

			// The request template takes the URL's path and query first and the host second; its
			// trailing blank line ends the headers.
			String req = String.format(httpRequestString, url.getFile(), host);

			Log.debug(TAG, "request:" + req);

			// 发送
			send(socket, req.getBytes());

			// 充分读取server端返回的数据，否则接收端会因为缓冲不充分无法收到server的返回
			readStream(socket.getInputStream());
		} catch (Exception e) {
			// A bad URL, failed connect or failed send counts as a failed probe; read errors are
			// caught inside readStream, so a partial read can still count as success.
			Log.debug(TAG, String.format("the line invalid:%s.", addr.lineImg), e);
			addErrorTimesAndSend(size, -3);
			closeSocket(socket);
			return;
		}

		closeSocket(socket);
		// Reaching here means the connection was made and the response was read; the line's link,
		// not its image, is passed on.
		requestDone(addr.lineLink);
	}

	/**
	 * close the socket for connection
	 *
	 * @param socket
	 */
	private void closeSocket(Socket socket) {
		// When URL parsing failed before the socket was created, socket is null and the resulting
		// exception is swallowed here.
		try {
			socket.close();
		} catch (Exception e) {

		}
	}

	/**
	 * 报告第一条响应的线路, 并唤醒等待的线程
	 *
	 * @param addr
	 */
	private void requestDone(String addr) {
		// isAlreadyChoose is checked and set under the lock, so only the first successful probe
		// goes on and later ones return at once.
		synchronized (this) {
			if (isAlreadyChoose) {
				return;
			}

			isAlreadyChoose = true;
		}
		Log.debug(TAG, String.format("select the best line:%s.", addr));
		// The waiter is woken only after the listener has been called, so selectBestLine resumes
		// with the result already delivered.
		if (HttpConnect.isHttpsAddr(addr)) {
			String httpsAddr = getHttpsAddr(addr);
			successListener(httpsAddr);
			synchronized (this) {
				// 已经得到正确地址，唤醒等待线程
				this.notify();
			}

			return;
		}

		// 重新取HTTP
		Log.debug(TAG, String.format("the url[%s] is not https, handle again.", addr));
		// The refetch runs on this probe thread before the waiter is woken, so selectBestLine
		// stays blocked until it ends or the timeout passes; since isAlreadyChoose is already
		// true, a timeout then reports no error.
		handleSelf(addr);
		synchronized (this) {
			// 已经得到正确地址，唤醒等待线程
			this.notify();
		}
	}

	/**
	 * 增加错误次数并报告错误
	 *
	 * @param size
	 * @param errorId
	 */
	private synchronized void addErrorTimesAndSend(int size, int errorId) {
		// errorTimes counts failed probes in the current selectBestLine round; the method lock
		// keeps the increment consistent across probe threads, and the inner synchronized block
		// re-enters the same monitor.
		errorTimes++;

		// With size 3 the third failure reports the error, marks the chain cancelled and wakes the
		// waiter; any later failure's report is silenced by isCancel.
		if (errorTimes >= size) {
			errorListener(errorId);
			isCancel = true;

			synchronized (this) {
				// 所有线路都失败，唤醒等待线程
				this.notify();
			}
		}
	}

	/**
	 * error time synchronize set method
	 *
	 * @param times
	 */
	private synchronized void setErrorTimes(int times) {
		errorTimes = times;
	}

	/**
	 * use socket to send data
	 *
	 * @param s
	 * @param msg
	 * @throws IOException
	 */
	private void send(Socket s, byte[] msg) throws IOException {
		s.getOutputStream().write(msg);
		s.getOutputStream().flush();
	}

	/**
	 * read data from input stream
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		BufferedInputStream in = null;
		byte[] data = new byte[4096];
		int size = 0;

		try {
			in = new BufferedInputStream(is);
			// Reads until end of stream; an I/O error ends the loop, and the bytes read so far are
			// returned.
			while ((size = in.read(data, 0, data.length)) >= 0) {
				response.write(data, 0, size);
			}
		} catch (FileNotFoundException ex) {
			Log.warn(TAG, "read input stream fail:FileNotFoundException, " + ex.getMessage());
		} catch (IOException ex) {
			Log.warn(TAG, "read input stream fail:IOException, " + ex.getMessage());
		}

		if (in != null) {
			in.close();
		}

		return response.toByteArray();
	}

	/**
	 * One candidate line: lineImg is the URL the socket probe uses, and lineLink is the address
	 * that is reported or fetched again; either may be null, depending on the page.
	 */
	public static class LineUnit // static for the outside of the class.
	{
		String lineImg = null; // line web image
		String lineLink = null;// line link
	}
}
