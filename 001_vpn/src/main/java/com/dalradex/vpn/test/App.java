/*
 * Application subclass that adds no behavior beyond the platform default.
 */
package com.dalradex.vpn.test;

import android.app.Application;

public class App extends Application {
}
