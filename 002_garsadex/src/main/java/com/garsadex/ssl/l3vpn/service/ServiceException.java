/*
 * An exception that carries an integer error code with its message; the no-argument form uses an
 * empty message and code 0.
 */
package com.garsadex.ssl.l3vpn.service;

public class ServiceException extends Exception {

	private int mError = 0;
	
	public ServiceException(int error, String msg) {
		super(msg);
		mError = error;
	}

	public ServiceException() {
		super("");
		mError = 0;
	}
	
	public int error() {
		return mError;
	}
}
