/*
 * Offers a ride request to the nearby drivers in the adapter, one after another, until one
 * accepts, the service is cancelled or the list runs out. For each driver, doInBackground puts the
 * nickname into the Solicitud, sends it through UtilMainActivity.solicitarTaxiAuto and starts the
 * EsperarTaxiAutomatico service. It then spins until ALGUNARESPUESTA turns true, stops the service
 * and decides what to do from RESPUESTA. Both fields are public static, so the answer is written
 * from outside this class. onPostExecute acts only on "RECHAZADO": it resets the order state,
 * starts a new nearby-driver search and returns the screen to the request form.
 */
package com.vallalio.taxiseguro_pasajero.asycntask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.vallalio.taxiseguro_pasajero.Main_activity;
import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.objetos.CustomAdapter;
import com.vallalio.taxiseguro_pasajero.objetos.ItemTaxista;
import com.vallalio.taxiseguro_pasajero.objetos.Solicitud;
import com.vallalio.taxiseguro_pasajero.objetos.UtilMainActivity;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;
import com.vallalio.taxiseguro_pasajero.services.EsperarTaxiAutomatico;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class SolicitarAuto extends AsyncTask<Void, Void, String>
{
	private final String TAG = "SolicitarAuto";
	
	private Context context;
	private SharedPreferences setting;
	private SherlockFragmentActivity activity;
	
    /**
     * Cleared before each driver and polled by the wait loop. Nothing in this class sets it to
     * true, so each wait ends only when outside code sets it or the task is cancelled.
     */
    public static Boolean ALGUNARESPUESTA = false;
	/**
	 * Answer for the current driver; the code reacts to "ATENDIDO", "NO-ATENDIDO", "RECHAZADO" and
	 * "CANCELAR_SERVICIO". It is reset to "" in onPreExecute, before the first driver is asked.
	 */
	public static String RESPUESTA;
	
	private CustomAdapter arrayTaxistasCercanos;
	private Solicitud solicitud;
	
	public SolicitarAuto(SherlockFragmentActivity activity, Context context, CustomAdapter arrayTaxistasCercanos, Solicitud solicitud)
	{
		this.activity = activity;
		this.context = context;
		this.arrayTaxistasCercanos = arrayTaxistasCercanos;
		this.solicitud = solicitud;
		setting = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
    @Override
	protected void onPreExecute() 
	{
        super.onPreExecute();
        Log.e(TAG, "onpressExecute");
        RESPUESTA = "";
        if(Main_activity.timer != null)
			Main_activity.timer.cancel();
    }
	
	@Override
    protected String doInBackground(Void... params) 
	{		
		boolean cancel_service = false;
		
		// c indexes the adapter, and the loop reads item 0 before any check, so the adapter must
		// hold at least one driver.
		int c = 0;
		do {
			ItemTaxista itemTa = arrayTaxistasCercanos.getItem(c);
			
			solicitud.setNickname(itemTa.getNickname());
			ALGUNARESPUESTA = false;
			// The request is sent to this driver unless the previous answer was "ATENDIDO".
			if(!RESPUESTA.equals("ATENDIDO") || RESPUESTA.equals("CANCELAR_SERVICIO"))
			{
				Log.d(TAG, "Cancelar servicio taxi: "+itemTa.getNickname());
				UtilMainActivity.solicitarTaxiAuto(this.context, solicitud);
			}
			
			activity.startService(new Intent(this.context, EsperarTaxiAutomatico.class));				
			
			// Wait for the driver's answer
			while (!ALGUNARESPUESTA && !isCancelled()){}
			
			activity.stopService(new Intent(this.context, EsperarTaxiAutomatico.class));
			c++;
			
			// "NO-ATENDIDO" keeps the loop going while drivers remain; after the last one the round ends.
			if(RESPUESTA.equals("NO-ATENDIDO") && c < arrayTaxistasCercanos.getCount())
			{
				cancel_service = false;
			} 
			else if(RESPUESTA.equals("ATENDIDO") || (c==arrayTaxistasCercanos.getCount() && RESPUESTA.equals("RECHAZADO")) || c >= arrayTaxistasCercanos.getCount())
			{
				// Ends the round on acceptance, or once c reaches the adapter count whatever the
				// last answer was. For example, with 3 drivers who all answer "NO-ATENDIDO", c
				// goes 1, 2, 3, and the third pass lands here.
				cancel_service = true;
			} else if(RESPUESTA.equals("CANCELAR_SERVICIO"))
			{
				// Reached only for "CANCELAR_SERVICIO" while drivers remain. Any other answer with
				// drivers left, such as "RECHAZADO" or "", leaves cancel_service false and moves
				// on to the next driver.
				cancel_service = true;
				Log.e(TAG, "Cancelar servicio taxi: RESPUESTA CANCELAR");
			}
			
		} while(!cancel_service);		
		
		// Returns the static field, which onPostExecute also reads directly instead of its result
		// parameter.
		return SolicitarAuto.RESPUESTA; 
    }
	
	@Override
    protected void onPostExecute(String result) 
    {
        super.onPostExecute(result);
        SharedPreferences.Editor editor;
        
        if(RESPUESTA.equals("RECHAZADO"))
		{
			editor = setting.edit();		
			// Storing TERMINO_CARRERA lets the search below run: TaxistasCercanos skips its
			// request when the stored state is TAXI_ASIGNADO or BUSCANDO_TAXI.
			editor.putInt("estadoPedido", Main_activity.TERMINO_CARRERA);
			editor.commit();
			
			//Aqui comenzará la busqueda nuevamente
			TaxistasCercanos taxistasCercanos = new TaxistasCercanos(context, Double.toString(Main_activity.last_lat), Double.toString(Main_activity.last_long));
			// Starts a new search around the main screen's last known position; that task's result
			// replaces the driver list and the map markers.
			taxistasCercanos.execute();
			
			this.activity.stopService(new Intent(this.context, ConexionSocket.class));						
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
			alertDialogBuilder
				.setCancelable(false)
				.setTitle("Lo sentimos :(")
				.setMessage(R.string.NO_TAXEGUROS_DISPONIBLES)
				.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {  
				}
				});
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			
			Main_activity.ly_clave.setVisibility(View.GONE);
			Main_activity.layout_ubicandoTaxi.setVisibility(View.GONE);
			Main_activity.layout_taxiConfirmado.setVisibility(View.GONE);
			Main_activity.layout_pedirTaxi.setVisibility(View.VISIBLE);
			Main_activity.marcadorGps.setVisibility(View.VISIBLE);
			// Removes all markers; the TaxistasCercanos task started above draws the driver
			// markers again in its own onPostExecute.
			Main_activity.mapa.clear();
		}
    }
	
	@Override
    protected void onCancelled() 
    {
        super.onCancelled();
    }
}
