package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

/**
 * Login outcome, called on the main thread: at most one call per login attempt or next step.
 */
public interface LoginResultListener {

    void onLoginSuccess();

    void onLoginFailed(ErrorCode errorCode, String errorStr);

    /**
     * The gateway asks for a next step.
     *
     * @param nextAuthType the step's auth type (IConstants.AUTH_TYPE_*)
     * @param message      the step's data: SmsMessage, ChallengeMessage, ChangePswMessage, or null
     */
    void onLoginProcess(int nextAuthType, BaseMessage message);
}
