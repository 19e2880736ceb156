/*
 * A service that posts one notification, with the app name as title and the rating text as body.
 * Tapping it opens CalificaActivity and removes it. The service then stops itself at once.
 */
package com.vallalio.taxiseguro_pasajero.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.vallalio.taxiseguro_pasajero.CalificaActivity;
import com.vallalio.taxiseguro_pasajero.R;

/**
 * Started by MyReceiver when the on-board alarm rings: a notification that opens CalificaActivity.
 */
public class MyAlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PendingIntent califica = PendingIntent.getActivity(this, 0, new Intent(this, CalificaActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_action_name)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.calificaNotificacion))
				.setContentIntent(califica)
				.setAutoCancel(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(67446, builder.build());
		stopSelf();
		// The work is finished before this return, so the system is told not to restart the
		// service if the process dies.
		return START_NOT_STICKY;
	}
}
