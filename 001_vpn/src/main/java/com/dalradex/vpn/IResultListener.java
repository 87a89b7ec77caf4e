/*
 * Login callback contract that adds a text-based error hook.
 */
package com.dalradex.vpn;

import com.garsadex.ssl.LoginResultListener;

public interface IResultListener extends LoginResultListener{

    void onLoginError(String errorMsg);
}
