/*
 * Fetches the taxi drivers near a given position and shows them both as map markers and as the
 * main screen's driver list. onPreExecute reads the stored order state. When a taxi is assigned or
 * being searched, doInBackground returns the last cached list without a request. Otherwise it
 * posts the coordinates through getTaxistasNuevoServicio and waits for the handler's onFinish
 * flag. The response body lands in the static LISTATAXISTACERCANOS, shared by every instance, and
 * onPostExecute parses it as a JSON array of driver objects.
 */
package com.vallalio.taxiseguro_pasajero.asycntask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallalio.taxiseguro_pasajero.Main_activity;
import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.objetos.CustomAdapter;
import com.vallalio.taxiseguro_pasajero.objetos.ItemTaxista;
import com.vallalio.taxiseguro_pasajero.servidor.HttpClientCustom;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxistasCercanos extends AsyncTask<Void, Void, String>
{
	private final String TAG = "TaxistasCercanos";
	
	/**
	 * Static, so it is shared by every instance and by the static request method; each run that
	 * sends a request resets it first.
	 */
	private static Boolean ALGUNARESPUESTA = false;
	/**
	 * Keeps the last successful response across runs. A failed request leaves the previous list in
	 * place, so the earlier drivers are shown again; before any success the value is "", which
	 * fails to parse.
	 */
	private static String LISTATAXISTACERCANOS = "";
	private Context context;
	private SharedPreferences share;
	private String last_lat, last_long;
	
	private int estadoPedido = 0;
	
	public TaxistasCercanos(Context context, String latitud, String longitud)
	{
		this.context = context;
		share = PreferenceManager.getDefaultSharedPreferences(this.context);
		last_lat = latitud;
		last_long = longitud;
	}
	
    @Override
	protected void onPreExecute() 
	{
        super.onPreExecute();
        
        // Read on the UI thread before the background step runs; it defaults to 0 when nothing has
        // been stored.
        estadoPedido = share.getInt("estadoPedido", 0);
    }
	
	@Override
    protected String doInBackground(Void... param) 
	{		
		// While an order is active, no fresh lookup is made; the cached string is returned and
		// drawn again as it is.
		if(estadoPedido == Main_activity.TAXI_ASIGNADO || estadoPedido == Main_activity.BUSCANDO_TAXI) return LISTATAXISTACERCANOS;
		ALGUNARESPUESTA = false;					
		getTaxistasNuevoServicio(last_lat, last_long);			
		// Wait until the asynchronous request has finished
		while (!ALGUNARESPUESTA && !isCancelled()){}
		
		return LISTATAXISTACERCANOS;           
    }

    @Override
    protected void onPostExecute(String result) 
    {
        super.onPostExecute(result);
        
        // The map is cleared before parsing, so a body that fails to parse leaves no markers and
        // keeps the old list adapter.
        Main_activity.mapa.clear();		
		ArrayList<ItemTaxista> listItemTaxista = new ArrayList<ItemTaxista>();
        JSONArray jsonArray;
    	
    	try {						
			jsonArray = new JSONArray(result);			
			
    		int lenght = jsonArray.length();    		
    		
    		for(int i=0; i<lenght; i++)
    		{
    		  JSONObject childJSONObject = jsonArray.getJSONObject(i);
    		  // Every field listed here is required: getString throws on a missing key, and the
    		  // resulting JSONException skips the list update, while markers already added for
    		  // earlier entries stay on the map.
    		  String distancia = childJSONObject.getString("distancia"); 
    		  String nickname = childJSONObject.getString("nickname"); 
    		  String placa = childJSONObject.getString("placa"); 
    		  String modelo = childJSONObject.getString("modelo"); 
    		  String marca = childJSONObject.getString("marca"); 
    		  String nombre = childJSONObject.getString("nombre"); 
    		  String id = childJSONObject.getString("id");
    		  String calificacion_0 = childJSONObject.getString("calificacion_0");
    		  String calificacion_1 = childJSONObject.getString("calificacion_1");
    		  String calificacion_2 = childJSONObject.getString("calificacion_2");
    		  String foto = childJSONObject.getString("foto");    		  
    		  String latitud = childJSONObject.getString("latitud");
    		  String longitud = childJSONObject.getString("longitud");
    		  String name_empresa = childJSONObject.getString("name_empresa");
    		  String from_hotel = childJSONObject.getString("isFrom_hotel");
    		  
    		  // A non-numeric coordinate makes parseDouble throw NumberFormatException, which the
    		  // JSONException catch does not handle.
    		  double latitudTaxistaCercano = Double.parseDouble(latitud);
			  double longitudTaxistaCercano = Double.parseDouble(longitud);	
			  
			  Main_activity.mapa.addMarker(new MarkerOptions().position(new LatLng(latitudTaxistaCercano, longitudTaxistaCercano)).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxitx)));
			  
    		  listItemTaxista.add(new ItemTaxista(distancia, nickname, placa, modelo, marca, nombre, id, calificacion_0, calificacion_1, calificacion_2, foto, latitud, longitud, name_empresa, from_hotel));
    		}
    		
    		// The new adapter is kept in the static Main_activity.adpt as well as set on the list
    		// view.
    		Main_activity.adpt = new CustomAdapter(context, R.layout.itemtaxistalist, listItemTaxista);
    		Main_activity.listTaxistasCercanos.setAdapter(Main_activity.adpt);
    		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}      
    }
	
	@Override
    protected void onCancelled() 
    {
        super.onCancelled();
        Log.e(TAG, "Enviar TaxistasCercanosCancelado");
    }
	
	/**
	 * Static, so it can be called without an instance. It reports only through the static flag and
	 * result field, so overlapping calls share both.
	 */
	public static void getTaxistasNuevoServicio(String lat, String log)
	{		
		RequestParams params = new RequestParams();
		params.put("latitud", lat);
		params.put("longitud", log);  		
		HttpClientCustom.post("/getTaxistasNuevoServicio", params, new AsyncHttpResponseHandler()
		{
		    @Override
		    public void onSuccess(String response) 
		    {	
		      Log.d("", "RESPUESTA SERVIDOR : " +response);
		      LISTATAXISTACERCANOS = response;		      
		    }      
		    
		    @Override
		    public void onFailure(Throwable error, String content) 
		    {
		       super.onFailure(error, content);		       
		       Log.e("getTaxistasNuevoServicio", "Error con el servidor");
		    }
		    
		    @Override
			public void onFinish() 
		    {
				super.onFinish();
				// Runs after onSuccess or onFailure, so the wait in doInBackground returns
				// whatever the list field holds by then.
				ALGUNARESPUESTA = true;				
			}
		});		
	}
}
