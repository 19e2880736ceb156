/*
 * On each broadcast it receives, it logs two marker lines and starts `MyAlarmService` with an
 * explicit intent.
 */
package com.vallalio.taxiseguro_pasajero.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver{


	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("...", "[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[");
		Log.e("...", "[[[[[[[[[[[[[[[[[[[[[MyReceiver[[[[[[[[[[[[[[[[[[[[[[[[[");
		Intent myService = new Intent(context, MyAlarmService.class);
		context.startService(myService);


	}

}
