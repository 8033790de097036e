/*
 * Application subclass that adds nothing to the framework's default onCreate.
 */
package com.android.wifidirect;

import android.app.Application;

public class WifiDirectApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
