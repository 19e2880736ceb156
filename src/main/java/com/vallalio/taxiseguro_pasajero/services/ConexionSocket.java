/*
 * Runs as a foreground service that opens a socket.io connection for a passenger and relays server
 * events to the rest of the app. When `checkButton` is set, it joins a room and emits a new
 * service request. The request is built from preferences and from the extras of the start intent.
 * It then listens for assignment, no-service, driver-position, rejection and chat events. Each
 * handler updates the shared static flags in `SolicitarAuto` and stored preferences, and
 * rebroadcasts on `BROADCAST_ACTION` or `BROADCAST_ACTION_CHAT` with a `typeRes` extra, or posts a
 * notification. The static `socket` lets other classes reach the client, and `onDestroy`
 * disconnects it.
 */
package com.vallalio.taxiseguro_pasajero.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.vallalio.taxiseguro_pasajero.ChatActivity;
import com.vallalio.taxiseguro_pasajero.Main_activity;
import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.asycntask.SolicitarAuto;
import com.vallalio.taxiseguro_pasajero.objetos.UtilMainActivity;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexionSocket extends Service {
	private static final String TAG = "Servicio";
	/**
	 * Created when the service is constructed, so runnables posted to it run on that thread rather
	 * than on the socket callback thread.
	 */
	private final Handler handler = new Handler();
	public static final String BROADCAST_ACTION = "com.vallalio.taxiseguro_pasajero.services.services";
	public static final String BROADCAST_ACTION_CHAT = "com.vallalio.taxiseguro_pasajero.services.chat";
	/**
	 * A single intent is reused for every event broadcast, so extras accumulate; for example, a
	 * position broadcast still carries the `response` extra put there by an earlier assignment.
	 */
	private Intent intentServicio;
	private Intent intentChat;
	/**
	 * Read only when a connection completes: if false, the client sends nothing and only registers
	 * its event listeners.
	 */
	public static boolean checkButton;
	/**
	 * Assigned before the error check in the connect callback, so it always refers to the client
	 * of the latest attempt, whatever its outcome.
	 */
	public static SocketIOClient socket = null;
	private SharedPreferences settings;
	/**
	 * Filled from the `respuestaServicio` payload and then copied into preferences in the same
	 * handler.
	 */
	private String claveTaxistaAsignado, placaTaxistaAsignado,
			nombreTaxistaAsignado, telefonoTaxistaAsignado,
			correoTaxistaAsignado, modelo, nombreImagen;
	public NotificationCompat.Builder mBuilder;
	public static NotificationManager nMgr;
	public Intent intentSocket;
	public int cuentaErrorSocket = 0;

	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both broadcast intents are created once here and then reused by every event handler.
		intentServicio = new Intent(BROADCAST_ACTION);
		intentChat = new Intent(BROADCAST_ACTION_CHAT);
		settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Kept static so the notification with id 543212 can be cancelled from the chat handler
		// and from other classes.
		nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Each start builds a fresh notification and opens a new connection, with a new set of
	 * listeners; `START_NOT_STICKY` means the system does not recreate the service after killing
	 * it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// Envio Servicio a socket
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_action_name)
				.setContentTitle("Esperando confirmación del taxista");
		final Intent resultIntent = new Intent(this, Main_activity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(Main_activity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		final PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// The same id is reused by `showNotificationAlert`, which replaces this notification
		// instead of adding a second one.
		startForeground(543212, mBuilder.build());

		// Without network, only a toast is shown; the service stays in the foreground with no
		// socket.
		if (UtilMainActivity.isNetworkAvailable(ConexionSocket.this))
			connecioSocket(intent);
		else
			Toast.makeText(getBaseContext(), R.string.SIN_CONEXION,
					Toast.LENGTH_LONG).show();

		return Service.START_NOT_STICKY;
	}

	public void connecioSocket(final Intent intent) {
		SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(),
				"http://socket.example:1689", new ConnectCallback() {

					@Override
					public void onConnectCompleted(final Exception ex,
							final SocketIOClient client) {

						// On failure the exception is only logged, and no listeners are registered
						// for this attempt.
						socket = client;
						if (ex != null) {
							Log.e(TAG, " Error: " + ex);
							ex.printStackTrace();
						} else {

							if (checkButton) {
								try {
									final JSONArray array = new JSONArray();
									final JSONObject jsonGPS = new JSONObject();

									// The array holds a reference to the object, so the keys put
									// afterwards are still part of what gets emitted.
									array.put(jsonGPS);
									jsonGPS.put("tipoUsuario", "cliente");
									jsonGPS.put("room", "taxeguro");
									jsonGPS.put("email", settings.getString(
											"correo", ""));

									Log.d(TAG, "Emit: " + array);
									// The client joins the room first, then emits `newAsignacion`,
									// so the request goes out after the join.
									client.emit("joining", array);
									Log.i(TAG,"Cancelar Servicio EN EL SERVICIO: " + socket.isConnected());
									// Send location to server
									final JSONArray array2 = new JSONArray();
									final JSONObject json = new JSONObject();
									array2.put(json);
									json.put("idUsuario",
											settings.getString("id_usuario",
													"NOID"));
									json.put("name", settings.getString(
											"nombre", "NONAME"));
									// The start intent must carry the extras `latitud`,
									// `longitud`, `dir`, `barrio`, `info_ad` and `nickname`;
									// `getDouble` gives 0.0 for a missing coordinate.
									json.put("latitud", intent.getExtras()
											.getDouble("latitud"));
									json.put("longitud", intent.getExtras()
											.getDouble("longitud"));

									json.put("address", intent.getExtras()
											.getString("dir"));

									json.put("barrio", intent.getExtras()
											.getString("barrio"));

									json.put("adicionales", intent.getExtras()
											.getString("info_ad"));

									json.put("email", settings.getString(
											"correo", ""));
									json.put("nickname_taxista", intent
											.getExtras().getString("nickname"));

									Log.d(TAG, "Emit: " + json);
									client.emit("newAsignacion", array2);

								} catch (final JSONException e1) {
									// A JSON error skips any emits still pending, but the
									// listeners below are registered regardless.
									Log.d(TAG, "Error: " + e1);
									e1.printStackTrace();
								}
							}

							// Servicio asignado (Broadcast)
							client.on("respuestaServicio", new EventCallback() {

								@Override
								public void onEvent(final JSONArray argument,
										final Acknowledge acknowledge) {

									// These static flags are polled through `SolicitarAuto`;
									// setting `ALGUNARESPUESTA` also stops the automatic timeout
									// from overwriting `RESPUESTA`.
									SolicitarAuto.RESPUESTA = "ATENDIDO";
									SolicitarAuto.ALGUNARESPUESTA = true;
									String res = "";
									try {
										// If a key is missing, `getString` throws, and every field
										// after it keeps the value from a previous assignment.
										res = argument.getString(0);
										final JSONObject jsonResAux = new JSONObject(
												argument.get(0).toString());

										claveTaxistaAsignado = jsonResAux
												.getString("clave");
										placaTaxistaAsignado = jsonResAux
												.getString("placaConductor");
										nombreTaxistaAsignado = jsonResAux
												.getString("nombreConductor");
										telefonoTaxistaAsignado = jsonResAux
												.getString("telConductor");
										correoTaxistaAsignado = jsonResAux
												.getString("email");
										nombreImagen = jsonResAux
												.getString("profile_pic");

									} catch (final JSONException e) {
										e.printStackTrace();
									}

									// Guarda los datos del taxista asignado

									final SharedPreferences.Editor editor = settings.edit();
									editor.putInt("estadoPedido", Main_activity.TAXI_ASIGNADO);
									editor.putString("clavePedido",
											claveTaxistaAsignado);
									editor.putString("placaConductorPedido",
											placaTaxistaAsignado);
									editor.putString("nombreConductorPedido",
											nombreTaxistaAsignado);
									editor.putString("telefonoConductorPedido",
											telefonoTaxistaAsignado);
									editor.putString("correoConductorPedido",
											correoTaxistaAsignado);
									editor.putString("modeloTaxi", modelo);
									editor.putString("imagenTaxista",
											nombreImagen);
									editor.commit();
									// Listeners of `BROADCAST_ACTION` tell the events apart by
									// `typeRes`: `TAXI_ASIGNADO` here, `TERMINO_CARRERA` for no
									// service, 4 for position and 5 for rejection.
									intentServicio.putExtra("response", res);
									intentServicio.putExtra("typeRes", Main_activity.TAXI_ASIGNADO);
									sendBroadcast(intentServicio);

									// For a plate value of ABC123, the text reads "ABC123 se
									// dirige a tu ubicación".
									showNotificationAlert(
											"Taxeguro con placas: ",
											""
													+ placaTaxistaAsignado
													+ " se dirige a tu ubicación");

								}
							});
							// No hay servicio disponible (Broadcast)
							client.on("noHayServicio", new EventCallback() {

								@Override
								public void onEvent(final JSONArray argument,
										final Acknowledge acknowledge) {
									SolicitarAuto.RESPUESTA = "NO-ATENDIDO";
									SolicitarAuto.ALGUNARESPUESTA = true;
									final SharedPreferences.Editor editor = settings
											.edit();
									// Only the passenger state is stored; the driver fields in
									// preferences are left untouched.
									editor.putString("estadoPasajero",
											"noHayServicio");
									editor.commit();
									try {
										final String res = argument.get(0)
												.toString();
										intentServicio.putExtra("response", res);
										intentServicio.putExtra("typeRes", Main_activity.TERMINO_CARRERA);
										sendBroadcast(intentServicio);
									} catch (final JSONException e) {
										e.printStackTrace();
									}
								}
							});
							// Cambio de posición del taxista (Broardcast)
							client.on("posicionTaxista", new EventCallback() {

								@Override
								public void onEvent(final JSONArray argument,
										final Acknowledge acknowledge) {

									Log.e(TAG, "CAMBIO POSICION");

									try {

										// Coordinates are kept as strings both in the broadcast
										// and in preferences, so readers must parse them
										// themselves.
										final String res = argument.getString(0);
										final JSONObject jsonResAux = new JSONObject(
												res);
										final String lat = jsonResAux
										.getString("latitud");
										final String longi = jsonResAux
												.getString("longitud");

										intentServicio.putExtra("responseLat",
												lat);

										intentServicio.putExtra("responseLong",
												longi);

										final SharedPreferences.Editor editor = settings
												.edit();
										editor.putString(
												"lastLatTaxistaAsignado", lat);
										editor.putString(
												"lastLongTaxistaAsignado", longi);
										editor.commit();

										Log.e(TAG,
												"CAMBIO POSICION ENVIA BRODCAST");
										intentServicio.putExtra("typeRes", 4);
										sendBroadcast(intentServicio);

									} catch (final JSONException e) {

										e.printStackTrace();
									}

								}
							});

							// Taxista rechazó el servicio (Broadcast)
							client.on("servicioRechazado", new EventCallback() {

								@Override
								public void onEvent(final JSONArray argument,
										final Acknowledge acknowledge) {
									
									SolicitarAuto.RESPUESTA = "RECHAZADO";
									SolicitarAuto.ALGUNARESPUESTA = true;
									
									// The rejection is broadcast only while
									// `Main_activity.SELECT_TAXISTA` is true, and it is posted
									// through `handler` instead of being sent from the socket
									// thread.
									if (Main_activity.SELECT_TAXISTA) {

										handler.post(new Runnable() {

											@Override
											public void run() {
												intentServicio.putExtra(
														"typeRes", 5);
												sendBroadcast(intentServicio);
											}
										});

									}

								}
							});
							// Chat mensaje respuesta del taxista
							client.on("chatRes", new EventCallback() {

								@Override
								public void onEvent(final JSONArray argument,
										final Acknowledge acknowledge) {

									// A chat reply marks the order as assigned and clears all
									// notifications, including the foreground one.
									final SharedPreferences.Editor editor = settings
											.edit();
									editor.putInt("estadoPedido", Main_activity.TAXI_ASIGNADO);
									editor.commit();
									nMgr.cancel(543212);
									nMgr.cancelAll();

									String mensaje = "";
									try {

										final String res = argument.get(0)
												.toString();
										final JSONObject jsonResAux = new JSONObject(
												res);

										mensaje = jsonResAux.getString("texto");

									} catch (final JSONException e) {
										e.printStackTrace();
									}

									// The chat screen gets a direct broadcast only when
									// `onPauseChat` is false; when it is true or unset, a
									// notification is shown instead.
									if (ChatActivity.onPauseChat != null
											&& !ChatActivity.onPauseChat) {
										if (!ChatActivity.onPauseChat) {
											intentChat.putExtra("mensaje",
													mensaje);
											sendBroadcast(intentChat);
										}

									} else
										showNotificationChat("Mensaje de Taxista:",
												mensaje);
								}

							});

						}
					}

				});
	}

	/**
	 * Reuses the current `mBuilder`, so the content intent is whichever builder was last set:
	 * `Main_activity` from `onStartCommand`, or `ChatActivity` after a chat notification. The
	 * light is on for 5000 ms with 0 ms off.
	 */
	public void showNotificationAlert(final String titulo, final String texto) {

		final NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		nMgr.cancel(543212);
		notificationManager.cancelAll();
		mBuilder.setContentTitle(titulo).setContentText(texto)
				.setLights(Color.YELLOW, 5000, 0).setSound(soundUri);

		startForeground(543212, mBuilder.build());
		final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 500 milliseconds
		v.vibrate(500);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotificationChat(final String titulo, final String texto) {
		final Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Replaces the shared builder, so a later `showNotificationAlert` builds on this chat
		// builder and its `ChatActivity` intent.
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_action_name).setContentTitle(titulo)
				.setContentText(texto).setLights(Color.YELLOW, 5000, 0)
				.setSound(soundUri);

		final Intent resultIntent = new Intent(this, ChatActivity.class);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(Main_activity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		final PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 67445 is separate from the foreground notification, so chat messages do not replace
		// the trip status.
		mNotificationManager.notify(67445, mBuilder.build());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disconnects only the client in the static field, which is the one from the latest
		// connection attempt.
		if (socket != null)
			socket.disconnect();
		final NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}

}
