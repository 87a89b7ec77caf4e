/*
 * Holds a fixed-length server reply buffer that starts zeroed. Callers fill it through the array
 * that toArray returns, then call checkHead to confirm the ACKQ tag. After that, the getters
 * decode fields at fixed byte offsets through FormatTransfer, and the broadcast text's start and
 * length come from the header.
 */
package com.garsadex.ssl.service.timeqry;

import java.io.UnsupportedEncodingException;

public class ServerMessage {

	private byte[] msg = null;

	public ServerMessage() {
		msg = new byte[TQProtocol.SERVER_MSG_LENGTH];
	}

	public boolean checkHead() {
		// All four tag bytes must match, so a buffer that has not been filled yet (all zero) fails
		// the check.
		if (msg[0] == 'A' && msg[1] == 'C' && msg[2] == 'K' && msg[3] == 'Q') {
			return true;
		}
		return false;
	}

	/**
	 * 请求类型(包+4)
	 */
	public int getType() {
		return FormatTransfer.hBytesToInt(msg, 4, 4);
	}

	/**
	 * 响应的客户端发送时间戳(包+8)
	 */
	public int getSendStamp() {
		return FormatTransfer.hBytesToInt(msg, 8, 4);
	}

	/**
	 * 响应超时时间(包+12)
	 */
	public int getAckTimeout() {
		return FormatTransfer.hBytesToInt(msg, 12, 4);
	}

	/**
	 * 请求会话号(包+16)
	 */
	public String getSession() {
		// Decodes all 16 bytes with the platform default charset, so unused zero bytes stay in the
		// string as NUL characters.
		return new String(msg, 16, 16);
	}

	/**
	 * 实时上行流量(包+32)
	 */
	public int getRtUpFlux() {
		return FormatTransfer.hBytesToInt(msg, 32, 4);
	}

	/**
	 * 实时下行流量(包+36)
	 */
	public int getRtDownFlux() {
		return FormatTransfer.hBytesToInt(msg, 36, 4);
	}

	/**
	 * 总上行流量(包+40)
	 */
	public long getTotalUpFlux() {
		return FormatTransfer.hBytesToLong(msg, 40, 8);
	}

	/**
	 * 总下行流量(包+48)
	 */
	public long getTotalDownFlux() {
		return FormatTransfer.hBytesToLong(msg, 48, 8);
	}

	/**
	 * 服务器推送消息长度(包+56)
	 */
	public int getBroadcaseMsgLength() {
		int length = FormatTransfer.hBytesToInt(msg, 56, 4);
		// Only a declared length above SERVER_MSG_LENGTH is clamped to that limit; other values
		// pass through unchanged.
		if (length > TQProtocol.SERVER_MSG_LENGTH) {
			length = TQProtocol.SERVER_MSG_LENGTH;
		}
		return length;
	}

	/**
	 * 服务器推送消息(包+60)
	 */
	public String getBroadcastMsg() {
		String broadcast = null;
		try {
			// The text starts right after the length field and spans the length that
			// getBroadcaseMsgLength returns; broadcast stays null if the charset lookup throws.
			broadcast = new String(msg, 60, getBroadcaseMsgLength(), "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return broadcast;
	}

	public byte[] toArray() {
		return msg;
	}
}
