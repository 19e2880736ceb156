/*
 * Checks what follows an assigned service: chat both ways with a notification for incoming
 * messages, marking the passenger on board, the rating reminder about 900 seconds later, the
 * rating screen, the service history and reopening the map during a service. Drivers are Taxista
 * objects scripted with orden and read with linea, and limpiar runs after each test.
 * calificaciones finishes the driver's service and reads his positive ratings from the server, so
 * a rating is proved by that count going up by one.
 */
package com.vallalio.taxiseguro_pasajero;

import static com.vallalio.taxiseguro_pasajero.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** Jobs 14, 15, 16, 18 and 20: chat, on board, rate the trip, service history, come back. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {

	@After
	public void cerrar() {
		limpiar();
	}

	static NotificationManager avisos() {
		return (NotificationManager) app().getSystemService(NotificationManager.class);
	}

	@Test
	public void chat() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = asignado(t1);
			t1.orden("chat Voy en camino");
			// A message from the driver while the chat is closed must post notification 67445.
			esperar("aviso del chat", () -> shadowOf(avisos()).getNotification(67445) != null);

			m.findViewById(R.id.btnChatTaxista).performClick();
			Intent abrir = shadowOf(app()).getNextStartedActivity();
			ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, abrir).setup().get();
			ViewGroup mensajes = (ViewGroup) chat.findViewById(R.id.content);
			esperar("historial del chat", () -> mensajes.getChildCount() == 1);
			// The send control is taken as the second child of the message field's parent, by
			// position rather than id, so a change in that layout breaks this lookup.
			View enviar = ((ViewGroup) chat.findViewById(R.id.etMensaje).getParent()).getChildAt(1);
			// An empty message must not be sent: the list keeps only the one message loaded from
			// history.
			escribir(chat, R.id.etMensaje, "");
			enviar.performClick();
			assertEquals(1, mensajes.getChildCount());
			escribir(chat, R.id.etMensaje, "Gracias");
			enviar.performClick();
			assertTrue(t1.linea("CHAT").contains("Gracias"));
			t1.orden("chat Ya llegue");
			// The history message, the sent Gracias and this reply make three rows.
			esperar("respuesta en pantalla", () -> mensajes.getChildCount() == 3);
		}
	}

	@Test
	public void aBordoYCalificar() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = asignado(t1);
			// On board brings back the request panel, and after the positive button the started
			// intent's text must include the plate ABC123.
			m.findViewById(R.id.btn_estoABordo).performClick();
			assertTrue(visible(m, R.id.layout_pedirTaxi));
			pulsar(AlertDialog.BUTTON_POSITIVE);
			assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("ABC123"));

			ShadowAlarmManager alarmas = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
			ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getNextScheduledAlarm();
			// The reminder must be set 900 seconds ahead, within 5; its PendingIntent is then sent
			// by hand instead of waiting for the alarm.
			assertEquals(900, (alarma.triggerAtTime - System.currentTimeMillis()) / 1000.0, 5);
			alarma.operation.send();
			esperar("aviso de calificar", () -> shadowOf(avisos()).size() == 1);
			shadowOf(avisos()).getAllNotifications().get(0).contentIntent.send();
			Intent califica = shadowOf(app()).getNextStartedActivity();
			assertEquals(CalificaActivity.class.getName(), califica.getComponent().getClassName());

			CalificaActivity c = Robolectric.buildActivity(CalificaActivity.class, califica).setup().get();
			c.findViewById(R.id.btn_termina).performClick();
			idle();
			assertEquals("Por favor califica el servicio del taxista", ShadowToast.getTextOfLatestToast());
			c.findViewById(R.id.layout_clave).performClick();
			assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().contains("play.google.com"));
			c.findViewById(R.id.btnSendMailCalifica).performClick();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());

			// Ratings are counted before and after: btnCalf3 with a comment must add exactly one
			// to calificacion_2.
			int antes = calificaciones(t1);
			c.findViewById(R.id.btnCalf3).performClick();
			escribir(c, R.id.editTextComentarioCalif, "Muy amable");
			c.findViewById(R.id.btn_termina).performClick();
			esperar("gracias", () -> toast(R.string.graciasCalificacion));
			assertEquals(antes + 1, calificaciones(t1));
			assertEquals(Main_activity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// Positive ratings of the first driver, free again, as the nearby list gives them
	static int calificaciones(Taxista t1) throws Exception {
		// The driver finishes the service first, then calificacion_2 of the first driver listed
		// near LAT, LNG is read.
		t1.orden("terminar");
		t1.linea("TERMINADO");
		return new JSONArray(post("/getTaxistasNuevoServicio", "latitud=" + LAT + "&longitud=" + LNG))
				.getJSONObject(0).getInt("calificacion_2");
	}

	@Test
	public void historial() throws Exception {
		try (Taxista t1 = new Taxista(1); Taxista t2 = new Taxista(2)) {
			Main_activity m = abrirMapa();
			taxis(2);
			asignar(m, t1);
			m.findViewById(R.id.btn_estoABordo).performClick();
			// After taxis(1), t2 is assigned too, so the history holds two services and the later
			// one, plate DEF456, is listed first.
			taxis(1);
			asignar(m, t2);
			HistorialActivity h = Robolectric.buildActivity(HistorialActivity.class).setup().get();
			ListView lista = (ListView) h.findViewById(R.id.listHistorial);
			esperar("dos servicios", () -> lista.getCount() == 2);
			assertEquals("DEF456", ((org.json.JSONObject) lista.getItemAtPosition(0)).getString("placa"));
		}
	}

	@Test
	public void volver() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			asignado(t1);
			// A second map activity built during an assigned service must restore the confirmed
			// panel with driver, plate and car, and both markers.
			ActivityController<Main_activity> otra = Robolectric.buildActivity(Main_activity.class).setup();
			Main_activity m = otra.get();
			assertTrue(visible(m, R.id.layout_taxiConfirmado));
			assertEquals("Carlos Pérez", texto(m, R.id.tvNombreConductor));
			assertEquals("ABC123", texto(m, R.id.tvPlaca));
			assertEquals("Chevrolet Spark GT", texto(m, R.id.tvTaxistaPhoneNumber));
			assertEquals(2, Main_activity.mapa.getMarkers().size());

			// After on board, a newly built map must open on the request panel, so the assigned
			// service no longer carries over.
			m.findViewById(R.id.btn_estoABordo).performClick();
			m = Robolectric.buildActivity(Main_activity.class).setup().get();
			assertTrue(visible(m, R.id.layout_pedirTaxi));
			assertFalse(visible(m, R.id.layout_taxiConfirmado));
		}
	}
}
