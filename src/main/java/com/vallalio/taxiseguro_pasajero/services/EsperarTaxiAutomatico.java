/*
 * Acts as a timeout for a taxi request: each start schedules a one-shot `Timer` task for 20
 * seconds later. If no server response has been flagged in `SolicitarAuto` by then, the task
 * records the request as rejected.
 */
package com.vallalio.taxiseguro_pasajero.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vallalio.taxiseguro_pasajero.asycntask.SolicitarAuto;

import java.util.Timer;
import java.util.TimerTask;

public class EsperarTaxiAutomatico extends Service {
	private final String TAG = "Service Automatico" ;
	private Timer timer;


	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {  
		Log.i(TAG,"SERVICIO INICIA ");
		this.Reminder(20);
		return super.onStartCommand(intent, flags, startId);
	}

	public void Reminder(int seconds) {
		timer = new Timer();
		// Converts seconds to milliseconds, so 20 becomes 20000; each call replaces the `timer`
		// field with a new timer.
		timer.schedule(new RemindTask(), seconds*1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"SERVICIO DESTRUIDO ");
		// Cancels only the timer held in the field, which is the latest one scheduled.
		timer.cancel();
	}

	class RemindTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG,"SERVICIO TERMINA ");
			// Leaves an earlier real answer untouched; otherwise it marks the request as answered
			// with `RECHAZADO`.
			if(!SolicitarAuto.ALGUNARESPUESTA){
				SolicitarAuto.ALGUNARESPUESTA=true;
				SolicitarAuto.RESPUESTA="RECHAZADO";
			}
			timer.cancel(); 
		}
	}

}
