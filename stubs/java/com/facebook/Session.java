// Stand-in for Facebook's Session, a sign-in service: its account comes from the JVM setting
// taxiseguro.cuenta.facebook ("id;name;e-mail"); with none set, opening fails as with no account.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Session {
	private static Session activeSession;
	private final String[] account;

	public interface StatusCallback {
		void call(Session session, Exception exception);
	}

	private Session(String[] account) {
		this.account = account;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final String setting = System.getProperty("taxiseguro.cuenta.facebook");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (setting == null) {
					callback.call(null, new Exception("Sin cuenta de Facebook"));
				} else {
					activeSession = new Session(setting.split(";"));
					callback.call(activeSession, null);
				}
			}
		});
	}

	public void closeAndClearTokenInformation() {
		activeSession = null;
	}

	public String getUserId() {
		return account[0];
	}

	public String getUserName() {
		return account[1];
	}

	public String getUserEmail() {
		return account[2];
	}
}
