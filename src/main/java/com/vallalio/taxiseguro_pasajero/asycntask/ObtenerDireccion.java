/*
 * Reverse-geocodes a latitude/longitude pair into a short street label and writes it into the main
 * screen's address field. doInBackground expects params[0] as latitude and params[1] as longitude.
 * It joins every line of the first Geocoder match with " - ", then cuts the text down at a series
 * of separators. onPostExecute appends " - " to the label and moves the cursor to the end of the
 * field.
 */
package com.vallalio.taxiseguro_pasajero.asycntask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.vallalio.taxiseguro_pasajero.Main_activity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ObtenerDireccion extends AsyncTask<Double, Void, String>{
	private final String TAG = "ObtenerDireccion";

	private Context context;
	
	private String newAdrres = "";
	
	public ObtenerDireccion(Context context)
	{
		this.context = context;
	}
	 
    @Override
	protected void onPreExecute() 
	{
        super.onPreExecute();
        Log.i(TAG, "Asynctask Obtener direccion");

    }
	
	@Override
    protected String doInBackground(Double... params) 
	{
		
		String address = "", separador = "";
		List<Address> addresses = null;				
		Geocoder geoCoder = new Geocoder(this.context, Locale.getDefault());

		try {
				// Asks for at most one match. An IOException, or no match at all, leaves newAdrres
				// empty, so the field then shows just " - ".
				addresses = geoCoder.getFromLocation(params[0], params[1], 1);
		
				if (addresses != null && addresses.size() > 0) 
	        	{		            
		   			for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++){
		   			   address = address + addresses.get(0).getAddressLine(i) + " - ";		   			            
		   			}		            
	        	}
				// Keep only the street part of the address
				if(!address.equals("")){
					newAdrres = address;
					// Each test checks the full joined text but splits the already shortened
					// newAdrres, keeping the part before the first separator. For example, "Av.
					// Sol 123, Lima - Peru - " becomes "Av. Sol 123" at the comma step, and the
					// later steps leave it unchanged because that piece holds none of their
					// separators.
					if(address.contains(",")) {       
					    separador = ",";    
					    newAdrres = newAdrres.split(separador)[0].trim();    
					}
					if(address.contains(" a ")) {       
					    separador = " a ";    
					    newAdrres = newAdrres.split(separador)[0].trim();    
					}
					if(address.contains("-")) {       
					    separador = "-";    
					    newAdrres = newAdrres.split(separador)[0].trim();    
					}
					if(address.contains(" at ")) {       
					    separador = " at ";    
					    newAdrres = newAdrres.split(separador)[0].trim();    
					}
					if(address.contains(" a")) {       
					    separador = " a";    
					    newAdrres = newAdrres.split(separador)[0].trim();    
					}
				}
					        
			}catch (IOException e) {
		   		e.printStackTrace();
		}
		
		return newAdrres;           
    }

    @Override
    protected void onPostExecute(String result) 
    {
        super.onPostExecute(result);
        
        Main_activity.edDireccion.setText(result.trim() + " - ");
        Main_activity.edDireccion.setSelection(Main_activity.edDireccion.getText().toString().length());
    }
}
