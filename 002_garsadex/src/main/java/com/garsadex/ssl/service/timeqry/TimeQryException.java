/*
 * A checked exception whose only state is the message it passes to Exception.
 */
package com.garsadex.ssl.service.timeqry;

public class TimeQryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeQryException(String msg) {
		super(msg);
	}

}
