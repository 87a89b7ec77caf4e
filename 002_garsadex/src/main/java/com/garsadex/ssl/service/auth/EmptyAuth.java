package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;

/**
 * A blank Authentication class, it won't perform any authentication action.
 */
public class EmptyAuth extends Authentication
{
	public EmptyAuth()
	{
		super(AUTH_DUMMY);
	}

	@Override
	protected String doRequestAuth(String baseUrl, Bundle info)
	{
		// Don't perform any authentication.
		Log.error("EmptyAuth", "Don't call EmptyAuth.authenticate(), it will surely crash!");
		// Returning null makes authenticate report RESULT_NETWORK_ERROR.
		return null;
	}
}
