/*
 * Static helpers for the main screen: a connectivity check, two action bar toggles, a recursive
 * typeface pass over the content view, a one-shot alarm for MyReceiver, and a helper that starts
 * ConexionSocket with a request's data. The only state any helper touches is ConexionSocket's
 * static checkButton, which solicitarTaxiAuto sets before it starts the service.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;
import com.vallalio.taxiseguro_pasajero.services.MyReceiver;

/**
 * Helpers shared by Main_activity and the classes it runs.
 */
public class UtilMainActivity {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable; so does a network that is not
		// yet connected.
		return info != null && info.isConnected();
	}

	// 2: favourites open, home goes back; 1: the map
	public static void Barra(SherlockFragmentActivity activity, int estado) {
		// Any estado other than 2 hides the home button.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(estado == 2);
	}

	public static void ActionBar(SherlockFragmentActivity activity) {
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// Gives every text of the screen the app's typeface
	public static void traverse(Activity activity) {
		traverse(activity.findViewById(android.R.id.content));
	}

	/**
	 * Goes depth-first. A TextView, including any subclass such as EditText or Button, gets the
	 * typeface and is not searched further. A ViewGroup passes each child down, and any other view
	 * is left as it is.
	 */
	private static void traverse(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(Typeface.SANS_SERIF);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				traverse(group.getChildAt(i));
		}
	}

	// The alarm rings MyReceiver that many seconds from now
	public static void establecerAlarmaClick(int seconds, Activity activity) {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an intent with no extras give an equal PendingIntent on every call,
		// so set replaces an alarm that is still pending instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, MyReceiver.class), 0);
		// 1000L makes the product a long, so large values do not overflow; with 30 seconds the
		// alarm is due 30000 ms from now, and RTC_WAKEUP wakes the device for it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pendingIntent);
	}

	// Sends the request of the automatic round to the driver it names
	public static void solicitarTaxiAuto(Context context, Solicitud solicitud) {
		ConexionSocket.checkButton = true;
		Intent service = new Intent(context, ConexionSocket.class);
		service.putExtra("latitud", solicitud.getLatitud());
		service.putExtra("longitud", solicitud.getLongitud());
		service.putExtra("dir", solicitud.getDireccion());
		service.putExtra("barrio", solicitud.getBarrio());
		service.putExtra("info_ad", solicitud.getInfoAdicional());
		service.putExtra("nickname", solicitud.getNickname());
		context.startService(service);
	}
}
