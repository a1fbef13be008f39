/*
 * onCreate stores the application context in a static field; getContext returns null if it is
 * called before that has run.
 */
package com.siemens.info;

import android.app.Application;
import android.content.Context;

/**
 * The application object; it hands its context to code that has none, such as DummyContent.
 */
public class AppResources extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
