/*
 * Starts a password login to the VPN gateway at Const's host and port, in L3VPN mode, as soon as
 * the activity is created, and shows each stage in a single TextView. GarsadexAuthManager reports
 * back through the IResultListener callbacks, and each callback overwrites the text. When the URL
 * can't be built or the login can't start, the exception ends up in onLoginError too. Activity
 * results are handed back to the manager.
 */
package com.dalradex.vpn.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalradex.vpn.IResultListener;
import com.garsadex.ssl.BaseMessage;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.common.ErrorCode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The test app's start: logs in to Const's VPN with Const's account in L3VPN mode and shows the
 * outcome.
 */
public class MainActivity extends Activity implements IResultListener {

    private TextView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatusView = new TextView(this);
        // AppStart.launch polls while the text starts with "Logging in", so this prefix marks the
        // pending state and every callback below must replace it.
        mStatusView.setText("Logging in to " + Const.VPN_HOST + ":" + Const.VPN_PORT + " ...");
        setContentView(mStatusView);
        try {
            // The listener is set in the same chain before the login starts; a bad host in Const
            // that fails URL parsing and an SFException both reach onLoginError with the
            // exception's message.
            GarsadexAuthManager.getInstance().setLoginResultListener(this)
                    .startPasswordAuthLogin(getApplication(), this, IConstants.VPNMode.L3VPN,
                            new URL("https://" + Const.VPN_HOST + ":" + Const.VPN_PORT),
                            Const.VPN_USER_NAME, Const.VPN_USER_PWD);
        } catch (SFException | MalformedURLException e) {
            onLoginError(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes are passed on; the Intent data is not.
        GarsadexAuthManager.getInstance().onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onLoginSuccess() {
        mStatusView.setText("Login succeeded: " + Const.VPN_USER_NAME + " is online");
    }

    @Override
    public void onLoginFailed(ErrorCode errorCode, String errorStr) {
        mStatusView.setText("Login failed: " + errorCode + " " + errorStr);
    }

    @Override
    public void onLoginProcess(int nextAuthType, BaseMessage message) {
        // Only the auth type number is shown; the step's message data is ignored.
        mStatusView.setText("Login needs another step: auth type " + nextAuthType);
    }

    @Override
    public void onLoginError(String errorMsg) {
        mStatusView.setText("Login error: " + errorMsg);
    }
}
