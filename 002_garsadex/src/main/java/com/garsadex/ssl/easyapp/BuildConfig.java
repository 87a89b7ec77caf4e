package com.garsadex.ssl.easyapp;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
