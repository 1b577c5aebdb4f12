/*
 * Application subclass whose onCreate only calls the framework's own.
 */
package org.eltenix.filebox.dloader;

import android.app.Application;

public class MainApplication extends Application {
	/**
	 * 当应用程序启动的时候调用
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
