package com.garsadex.ssl.service.line;

/**
 * Callbacks can arrive on probe worker threads rather than the thread that called handle.
 */
public interface LineHandlerListener
{
	// select line success
	public void selectLineSuccess(String addr);
	// select line error for errorId.
	public void selectLineError(int errorId);
}
