/*
 * Loads the current user's favourite addresses from the server and fills the main screen's
 * favourites list with them. doInBackground reads the user id from the default shared preferences
 * and starts a GET on /favAdress/ followed by that id. It then spins until the handler's onFinish
 * sets the shared volatile flag; by then onSuccess has already stored the body in Result.
 * onPostExecute, on the UI thread, parses that body as an object holding a "response" array. It
 * then either binds the array to the list or shows the empty-state message.
 */
package com.vallalio.taxiseguro_pasajero.asycntask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.vallalio.taxiseguro_pasajero.Main_activity;
import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.objetos.JSONArrayAdapter;
import com.vallalio.taxiseguro_pasajero.servidor.HttpClientCustom;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDireccionesFavoritas extends AsyncTask<Void, Void, String>{
	private final String TAG = "GetDireccionesFavoritas";

	private Context context;
	private SharedPreferences share;
	/**
	 * Result keeps its initial empty value when the request fails, so the JSONObject parse in
	 * onPostExecute throws and is only logged, leaving every view as it was.
	 */
	private String Result ="",idUsuario;
	/**
	 * Declared volatile so that the wait loop on the background thread sees the write made in
	 * onFinish on the request's thread.
	 */
	private volatile Boolean ALGUNARESPUESTA = false;
	
	public GetDireccionesFavoritas(Context context)
	{
		this.context = context;
		share = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
    @Override
	protected void onPreExecute() 
	{
        super.onPreExecute();
    }
	
	@Override
    protected String doInBackground(Void... params) 
	{				
		idUsuario = share.getString("idUser", "");
		ALGUNARESPUESTA = false;
		Log.e(TAG, "ID USUARIO: "+idUsuario);
		HttpClientCustom.get("/favAdress/"+idUsuario, null, new AsyncHttpResponseHandler()
		{
		    @Override
		    public void onSuccess(String response) {
		      Result = response;
		    }      
		    
		    @Override
		    public void onFailure(Throwable error, String content) {
		    	super.onFailure(error, content);
		    	// This runs on the request's thread, which has no looper: the toast is shown on the main one
		    	new Handler(Looper.getMainLooper()).post(new Runnable() {
		    		public void run() {
		    			Toast.makeText(context, R.string.ERROR_LISTADO_FAVORITOS, Toast.LENGTH_SHORT).show();
		    		}
		    	});
		    }
		    
		    @Override
			public void onFinish() 
		    {
				super.onFinish();
				// Runs after onSuccess or onFailure, so when the wait ends Result already holds
				// the response body or is still empty.
				ALGUNARESPUESTA = true;
			}
		 });
		// Wait until the asynchronous request has finished
		while(!ALGUNARESPUESTA){}
		return Result;           
    }

    @Override
    protected void onPostExecute(String result) 
    {
        super.onPostExecute(result);
        
        JSONObject jObject;        
        
        try {
        	jObject = new JSONObject(result);        	
			JSONArray jsonArray = jObject.getJSONArray("response");
			int length = jsonArray.length();
			if(length > 0)
			{
	        	// Binds each element's "direccion" value to the R.id.direccionFav view of one
	        	// ly_direcciones_favoritas row; the "id" field name is passed to the adapter as
	        	// well.
	        	JSONArrayAdapter adapter = new JSONArrayAdapter(context, jsonArray, R.layout.ly_direcciones_favoritas, new String[] {"direccion"}, new int[] {R.id.direccionFav}, "id");					
				Main_activity.listFavoritos.setAdapter(adapter);
				Main_activity.listFavoritos.invalidate();			
				// The loading layout is hidden only when there is data; in the empty branch it
				// stays visible to carry the message, with just its progress bar hidden.
				Main_activity.layout_lding_adress.setVisibility(View.GONE);
				Main_activity.listFavoritos.setVisibility(View.VISIBLE);	
			}
			else
			{
				Main_activity.layout_lding_adress.setVisibility(View.VISIBLE);
				Main_activity.listFavoritos.setVisibility(View.GONE);	
				Main_activity.progressBar.setVisibility(View.GONE);
				Main_activity.textNombreTaxistaList.setText(R.string.SIN_DIRECCIONES_FAVORITAS);
			}		
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
    }
}
