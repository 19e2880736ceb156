// Stand-in for Google Maps' GoogleMap, which is a renderer: it keeps its camera and markers and calls its
// listeners on the main looper when the camera moves or the map is tapped; it draws nothing.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Ignored here; the library's map draws the my-location layer and needs a location permission
	 * for it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Ignored here; the library's map switches its tiles to the type given.
	 */
	public void setMapType(int type) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * The position changes at once, and the listener runs only when the main looper runs,
	 * receiving the position current at that moment.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(cameraPosition);
			}
		});
	}

	/**
	 * No animation: the camera jumps at once, whereas the library's map moves it over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * Only the options' position is passed to the marker; title, icon and other options are
	 * dropped.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/**
	 * Not part of the library's map: it returns the live list, so markers added or cleared later
	 * show in it.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Not part of the library's map; it calls the click listener at once, not through the looper
	 * as camera changes do.
	 */
	void tap(LatLng point) {
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(point);
	}
}
