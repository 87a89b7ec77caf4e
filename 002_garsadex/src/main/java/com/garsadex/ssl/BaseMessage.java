package com.garsadex.ssl;

/**
 * Data of a next login step, handed to LoginResultListener.onLoginProcess.
 */
public class BaseMessage {
}
