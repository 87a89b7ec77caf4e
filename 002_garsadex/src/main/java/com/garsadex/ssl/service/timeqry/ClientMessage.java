/*
 * Builds the client request in one fixed-length buffer whose first four bytes are the ASCII tag
 * TIMQ. pack writes the type, send stamp and session into that same buffer and returns it.
 */
package com.garsadex.ssl.service.timeqry;

public class ClientMessage {

	private byte[] msg = null;

	public ClientMessage() {
		msg = new byte[TQProtocol.CLIENT_MSG_LENGTH];
		msg[0] = 'T';
		msg[1] = 'I';
		msg[2] = 'M';
		msg[3] = 'Q';
	}
	public byte[] pack(int type, int sendStamp, byte[] session) {
		byte[] typeArr = FormatTransfer.toHH(type);
		System.arraycopy(typeArr, 0, msg, 4, typeArr.length);
		byte[] sendStampArr = FormatTransfer.toHH(sendStamp);
		System.arraycopy(sendStampArr, 0, msg, 8, sendStampArr.length);
		// Session bytes past 16 are dropped, and a shorter session leaves bytes from an earlier
		// pack call in place.
		System.arraycopy(session, 0, msg, 12, session.length < 16 ? session.length : 16);
		
		return msg;
	}

	public byte[] toArray() {
		return msg;
	}
}
