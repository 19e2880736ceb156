/*
 * Shows the chat between the passenger and the assigned driver as a column of message bubbles,
 * with the passenger's own messages on the left and the driver's on the right. onResume registers
 * a receiver for live messages from ConexionSocket and reloads the full history from the server,
 * rebuilding the view; onPause unregisters that receiver and raises the static onPauseChat flag.
 * Outgoing text goes through addLeft, which emits it on the shared socket and appends it locally.
 * Every bubble passes through addChild, which also keeps the view scrolled to the bottom, and
 * times are shown on a 12-hour clock without AM/PM.
 */
package com.vallalio.taxiseguro_pasajero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallalio.taxiseguro_pasajero.objetos.UtilMainActivity;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;
import com.vallalio.taxiseguro_pasajero.servidor.HttpClientCustom;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	private ViewGroup layout;
	private ScrollView scrollView;
	private EditText etMensaje;
	private SharedPreferences settings;
	/**
	 * Static so code outside this activity can read it; it is null until the first onResume, then
	 * true while paused and false while visible.
	 */
	public static Boolean onPauseChat;
	private static final String TAG = "ChatActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		UtilMainActivity.ActionBar(this);
		layout = (ViewGroup) findViewById(R.id.content);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		etMensaje = (EditText) findViewById(R.id.etMensaje);
		// The driver's email (correoConductorPedido) and the user's email used below are read from
		// these default preferences.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// After the default back handling finishes this activity, Main_activity is started
		// explicitly so the user lands on the main screen.
		super.onBackPressed();
		Intent i = new Intent(this, Main_activity.class);
		startActivity(i);
		finish();
	}

	/**
	 * The View parameter is not read; nothing is sent or shown when the text box is empty.
	 */
	public void addLeft(View button) {

		if (!etMensaje.getText().toString().equalsIgnoreCase("")) {
			String correoTaxista = settings.getString("correoConductorPedido",
					"");
			// The socket receives a one-element array holding {email: driver's email, texto:
			// message}; if a put fails, the object is still emitted with whatever fields were set.
			JSONArray array= new JSONArray();
			JSONObject jsonChat= new JSONObject();
			try {
				jsonChat.put("email", correoTaxista);
				jsonChat.put("texto", etMensaje.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e(TAG,"Mensaje : "+jsonChat);
			array.put(jsonChat);
			ConexionSocket.socket.emit("chat", array);
			Calendar calendario = new GregorianCalendar();
			int hora, minutos;
			hora = calendario.get(Calendar.HOUR_OF_DAY);
			minutos = calendario.get(Calendar.MINUTE);
			// Converts to a 12-hour clock: 14:05 becomes 2:05, while hours 12 and 0 stay as they
			// are.
			if (hora > 12) {
				hora -= 12;
			}
			String horaTotal;
			// Pads single-digit minutes, e.g. 7 becomes 07.
			if (minutos < 10) {
				horaTotal = hora + ":0" + minutos;
			} else {
				horaTotal = hora + ":" + minutos;

			}

			// addChild with right=false clears the text box after drawing the bubble, so the text
			// has to be read here before that happens.
			addChild(false, etMensaje.getText().toString(), horaTotal);

		}
	}

	private void addChild(boolean right, String mensaje, String horaTotal) {

		TextView textViewMessage = new TextView(getApplicationContext());
		textViewMessage.setTextColor(Color.BLACK);
		textViewMessage.setText(mensaje + "\n " + horaTotal);
		// Defaults to the left bubble with default gravity; right=true switches to the right
		// bubble aligned to the right edge.
		int bgRes = R.drawable.left_message_bg;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (right) {
			bgRes = R.drawable.right_message_bg;
			params.gravity = Gravity.RIGHT;
		}

		textViewMessage.setLayoutParams(params);
		textViewMessage.setBackgroundResource(bgRes);
		layout.addView(textViewMessage);
		// Scrolling is posted so it runs after the new view has been laid out; scrolling
		// immediately would stop short of the new bubble.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});

		if (!right)
			etMensaje.setText("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPauseChat = true;
		// Must stay paired with the registerReceiver call in onResume, because unregistering a
		// receiver that is not registered throws.
		unregisterReceiver(broadcastReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		onPauseChat = false;
		registerReceiver(broadcastReceiver, new IntentFilter(
				ConexionSocket.BROADCAST_ACTION_CHAT));

		final String correoTaxista = settings.getString("correoConductorPedido",
				"");

		final String correoUsuario = settings.getString("correo",
				"");

		RequestParams pa = new RequestParams();
		pa.put("correoUsuario", correoUsuario);
		pa.put("correoTaxista", correoTaxista);
		// The server's response field holds a JSON array encoded as a string; each entry carries
		// hora as HH:MM, correoFrom and mensaje.
		HttpClientCustom.post("/getHistoryChat", pa, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				// Existing bubbles are cleared first so that each resume rebuilds the history
				// instead of appending duplicates.
				layout.removeAllViews();
				try {
					JSONArray ja = new JSONArray(result.getString("response"));
					for (int i = 0; i < ja.length(); i++) {
						try {

							// A JSONException on one entry is caught inside the loop, so only that
							// message is skipped and the rest still appear.
							JSONObject resObj = ja.getJSONObject(i);
							String horaPost = resObj.getString("hora");
							String delimiter = ":";
							String[] horaArray = horaPost.split(delimiter);
							int hora = Integer.parseInt(horaArray[0]);
							int min = Integer.parseInt(horaArray[1]);
							if (hora > 12) {
								hora -= 12;
							}
							String horaFormat;

							if (min < 10) {
								horaFormat = hora + ":0" + min;
							} else {
								horaFormat = hora + ":" + min;
							}

							// Messages whose sender matches the passenger's own email, ignoring
							// case, go on the left; all others go on the right.
							if (correoUsuario.equalsIgnoreCase(resObj.getString("correoFrom"))) {
								addChild(false, resObj.getString("mensaje"),
										horaFormat);
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.fullScroll(View.FOCUS_DOWN);
									}
								});
							} else {
								addChild(true, resObj.getString("mensaje"),
										horaFormat);
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.fullScroll(View.FOCUS_DOWN);
									}
								});
								// onPauseChat was set to false in onResume before this request
								// started, so this branch runs only if the activity was paused
								// before the reply arrived.
								if (onPauseChat) {
									Log.e("xxx","-------------onPauseChat-----------");
									// Dismiss the chat notification
									ConexionSocket.nMgr
											.cancel(543212);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

	}


	/**
	 * Handles each chat broadcast from ConexionSocket while this activity is resumed: it sets
	 * estadoPedido to TAXI_ASIGNADO, reads the mensaje extra and shows it on the right stamped
	 * with the current time, using the same 12-hour formatting as addLeft.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("estadoPedido", Main_activity.TAXI_ASIGNADO);
			editor.commit();
			String mensaje = intent.getExtras().getString("mensaje");
			Calendar calendario = new GregorianCalendar();
			int hora, minutos;
			hora = calendario.get(Calendar.HOUR_OF_DAY);
			minutos = calendario.get(Calendar.MINUTE);
			if (hora > 12) {
				hora -= 12;
			}
			String horaTotal;
			if (minutos < 10) {

				horaTotal = hora + ":0" + minutos;
			} else {
				horaTotal = hora + ":" + minutos;

			}

			addChild(true, mensaje, horaTotal);

		}
	};

}
