/*
 * Application startup for each process: logs the pid and process name, loads the native library
 * "ftp" before any activity runs, and installs a default handler that logs any uncaught exception
 * and then kills the process.
 */
package com.galnolor.irkit.markuptool;

import android.app.Application;
import android.os.Process;
import android.util.Log;

public class Main extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String name = ProcessName.get( getApplicationContext() );
		final int pid = Process.myPid();
		Log.i(Global.TAG, String.format("Starting process [PID: %1$d; name: %2$s].", pid, name) );
        System.loadLibrary("ftp");
		// Replaces the default handler without calling the previous one, so the throwable is only
		// logged before the process is killed by the pid captured at startup.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				Log.e(Global.TAG, throwable.toString(), throwable);
				Process.killProcess(pid);
			}
		});
	}

	/**
	 * The platform calls onTerminate only in emulated process environments, so this log may never
	 * appear on a device.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		final int pid = Process.myPid();
		Log.i(Global.TAG, String.format("Stopping process [Pid: %1$d].", pid) );
	}


}
