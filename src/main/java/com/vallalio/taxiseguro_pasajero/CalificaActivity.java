/*
 * Collects the passenger's rating of a finished ride and sends it to the server. onCreate wires
 * every button to onClick, which keeps the chosen rating in calificacion and highlights the
 * matching face. Pressing finish is accepted only after a face has been picked; it then clears
 * notifications, marks the order as finished in shared preferences, posts the rating with the
 * typed comment, and returns to Main_activity without waiting for the reply. The other two buttons
 * open the app's store listing or an email chooser.
 */
package com.vallalio.taxiseguro_pasajero;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallalio.taxiseguro_pasajero.servidor.HttpClientCustom;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

@SuppressLint("NewApi")
public class CalificaActivity extends Activity implements View.OnClickListener {
	private Button btn_termina, btn_comparte, btn_califi_1, btn_califi_2,
			btn_califi_3,btnSendMailCalifica;
	private SharedPreferences settings;
	/**
	 * Holds 0, 1 or 2 for a negative, neutral or positive rating, which is sent as the
	 * calificacion parameter; it stays 999 until one of the three faces is pressed.
	 */
	private int calificacion = 999;
	private EditText editTextCalifica;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.califica_ly);
		ActionBar ab = getActionBar();
		ab.hide();

		btn_termina = (Button) findViewById(R.id.btn_termina);
		btn_comparte = (Button) findViewById(R.id.layout_clave);
		btn_califi_1 = (Button) findViewById(R.id.btnCalf1);
		btn_califi_2 = (Button) findViewById(R.id.btnCalf2);
		btn_califi_3 = (Button) findViewById(R.id.btnCalf3);
		btnSendMailCalifica = (Button) findViewById(R.id.btnSendMailCalifica);
		editTextCalifica = (EditText) findViewById(R.id.editTextComentarioCalif);

		btn_comparte.setOnClickListener(this);
		btn_termina.setOnClickListener(this);
		btn_califi_1.setOnClickListener(this);
		btn_califi_2.setOnClickListener(this);
		btn_califi_3.setOnClickListener(this);
		btnSendMailCalifica.setOnClickListener(this);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// All three faces start with their unselected drawables; onClick swaps in the _act variant
		// for the chosen one.
		btn_califi_1.setBackgroundResource(R.drawable.trsite);
		btn_califi_2.setBackgroundResource(R.drawable.neutro);
		btn_califi_3.setBackgroundResource(R.drawable.contento);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records the span during which this
		// screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each rating case sets its own face to the _act drawable and resets the other two, so
		// only one face looks selected at a time; e.g. pressing btnCalf2 stores 1 and shows
		// neutro_act.
		case R.id.btnCalf1:
			calificacion = 0;
			btn_califi_1.setBackgroundResource(R.drawable.trsite_act);
			btn_califi_2.setBackgroundResource(R.drawable.neutro);
			btn_califi_3.setBackgroundResource(R.drawable.contento);
			Toast.makeText(getBaseContext(), R.string.negativaCalificacion,
					Toast.LENGTH_SHORT).show();

			break;
		case R.id.btnCalf2:
			calificacion = 1;
			btn_califi_1.setBackgroundResource(R.drawable.trsite);
			btn_califi_2.setBackgroundResource(R.drawable.neutro_act);
			btn_califi_3.setBackgroundResource(R.drawable.contento);
			Toast.makeText(getBaseContext(), R.string.neutralCalificacion,
					Toast.LENGTH_SHORT).show();

			break;
		case R.id.btnCalf3:
			calificacion = 2;
			btn_califi_1.setBackgroundResource(R.drawable.trsite);
			btn_califi_2.setBackgroundResource(R.drawable.neutro);
			btn_califi_3.setBackgroundResource(R.drawable.contento_act);
			Toast.makeText(getBaseContext(), R.string.positivaCalificacion,
					Toast.LENGTH_SHORT).show();

			break;
		case R.id.btn_termina:

			// 999 means no rating has been chosen yet
			if (calificacion != 999) {
				NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Clears every notification this app has posted, since the ride is over.
				nMgr.cancelAll();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("estadoPedido", Main_activity.TERMINO_CARRERA);
				// commit writes synchronously, so the Main_activity started below already reads
				// estadoPedido as TERMINO_CARRERA.
				editor.commit();
				// If no user id was stored, an empty string is sent as idUsuario.
				final String idUsuario = settings.getString("idUser", "");
				Log.e("www", "--------------------------------idUsuario---->"
						+ idUsuario);
				RequestParams paramsIdCarrera = new RequestParams();
				paramsIdCarrera.put("idUsuario", idUsuario);
				paramsIdCarrera.put("calificacion",
						Integer.toString(calificacion));
				paramsIdCarrera.put("comentario", editTextCalifica.getText()
						.toString());

				// The request runs asynchronously; both toasts use the base context so they can
				// still appear after this activity has finished.
				HttpClientCustom.post("/calificaServicio", paramsIdCarrera,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								Toast.makeText(getBaseContext(),
										R.string.graciasCalificacion,
										Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onFailure(Throwable arg0, String arg1) {
								super.onFailure(arg0, arg1);

								Toast.makeText(getBaseContext(),
										R.string.errorEnviarCalificacion,
										Toast.LENGTH_SHORT).show();

							}

						});
				// Navigation happens right after the post is queued, so a failed upload only shows
				// the error toast and the rating screen is already gone.
				Intent i = new Intent(this, Main_activity.class);
				startActivity(i);
				finish();

			} else {
				Toast.makeText(getBaseContext(),
						"Por favor califica el servicio del taxista",
						Toast.LENGTH_SHORT).show();

			}

			break;
		// The share button opens the app's store listing in whatever app handles that URL.
		case R.id.layout_clave:
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.vallalio.taxiseguro_pasajero"));
			startActivity(intent);

			break;
		case R.id.btnSendMailCalifica:
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "contacto@soporte.example" });
			email.putExtra(Intent.EXTRA_CC,"contacto@soporte.example");
			email.putExtra(Intent.EXTRA_SUBJECT, "Envio correo usuario taxeguro");
			// The message/rfc822 type limits the chooser to email clients.
			email.setType("message/rfc822");
			startActivity(Intent.createChooser(email, "Enviar email via:"));
			
			break;
		}
	}
}
