// Stand-in for Google Play services' LocationClient: the device's LocationManager, connected on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	/**
	 * The failure listener is dropped: unlike the library, which reports connection errors to it,
	 * this client cannot fail to connect.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				// Connection always succeeds one main-looper turn later with a null hint, so
				// getLastLocation throws until the looper has run.
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public Location getLastLocation() {
		if (!connected)
			throw new IllegalStateException("Not connected");
		// Only the GPS provider's last fix is read, while the library's fused provider can also
		// give a network location.
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
