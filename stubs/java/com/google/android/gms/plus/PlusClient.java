// Stand-in for Google+ sign-in (PlusClient), a sign-in service: its account comes from the JVM setting
// taxiseguro.cuenta.google ("id;name;e-mail"); with none set, connecting fails as with no account.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private String[] account;

	public PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		final String setting = System.getProperty("taxiseguro.cuenta.google");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (setting == null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				} else {
					account = setting.split(";");
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return account != null;
	}

	/**
	 * Does nothing in this stub, unlike the library, which forgets the default account chosen for
	 * sign-in.
	 */
	public void clearDefaultAccount() {
	}

	public void disconnect() {
		account = null;
	}

	public String getAccountName() {
		return account[2];
	}

	public Person getCurrentPerson() {
		return new Person(account[0], account[1]);
	}
}
