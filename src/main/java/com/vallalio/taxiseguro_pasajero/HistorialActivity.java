/*
 * Shows the signed-in user's service history. onCreate posts the id saved under "idUser" to the
 * server's history path, and when the JSON reply arrives it fills the list from the reply's
 * "response" array. Each row shows the date, address, driver name and plate of one object, and the
 * object's "id" is the row id.
 */
package com.vallalio.taxiseguro_pasajero;

import android.os.Bundle;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallalio.taxiseguro_pasajero.objetos.JSONArrayAdapter;
import com.vallalio.taxiseguro_pasajero.servidor.HttpClientCustom;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's past services, as the server lists them.
 */
public class HistorialActivity extends Activity {
	private ListView listHistorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);
		listHistorial = (ListView) findViewById(R.id.listHistorial);

		RequestParams params = new RequestParams();
		// With no saved id, idUsuario is sent as an empty string.
		params.put("idUsuario", PreferenceManager.getDefaultSharedPreferences(this).getString("idUser", ""));
		HttpClientCustom.post("/historialServicios", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				// If the reply has no "response" array, getJSONArray throws and the list is left
				// without an adapter.
				try {
					listHistorial.setAdapter(new JSONArrayAdapter(HistorialActivity.this, result.getJSONArray("response"),
							R.layout.item_historial, new String[] { "fecha", "direccion", "nombreConductor", "placa" },
							new int[] { R.id.tvFechaHistorial, R.id.tvDireccionHistorial, R.id.tvConductorHistorial,
									R.id.tvPlacaHistorial }, "id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
