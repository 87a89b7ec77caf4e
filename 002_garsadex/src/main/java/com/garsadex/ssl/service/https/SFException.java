/*
 * An IOException that can carry an integer error code; the code stays -1 when only a message is
 * given.
 */
package com.garsadex.ssl.service.https;

import java.io.IOException;

/**
 * 控制台公共异常基类
 */

public class SFException extends IOException {

    /**
     * 控制台异常错误码
     */
    private int mErrorCode = -1;

    public SFException(String message) {
        super(message);
    }

    public SFException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
