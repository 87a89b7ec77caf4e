package com.garsadex.ssl.service.timeqry;

/**
 * Numbers to and from bytes, high byte first, as the time-query protocol carries them.
 */
public class FormatTransfer {

	public static byte[] toHH(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public static int hBytesToInt(byte[] b, int offset, int length) {
		return (int) hBytesToLong(b, offset, length);
	}

	public static long hBytesToLong(byte[] b, int offset, int length) {
		long n = 0;
		for (int i = offset; i < offset + length; i++) {
			n = (n << 8) | (b[i] & 0xFF);
		}
		return n;
	}
}
