/*
 * Follows a taxi request from choosing a driver to the assigned service. A refusal, a driver who
 * is gone and a driver who stays silent past 20 seconds must all bring back the request panel;
 * automatic assignment passes the request from one driver to the next, the marker follows the
 * driver's position, and the passenger can cancel or call. Each Taxista is scripted through orden,
 * and linea gives a line it received of the kind named, so a test sets a driver's answer before
 * the app asks. limpiar runs after each test.
 */
package com.vallalio.taxiseguro_pasajero;

import static com.vallalio.taxiseguro_pasajero.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

/** Jobs 9 to 13: choose the driver, automatic assignment, follow, cancel and call the driver. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

	@After
	public void cerrar() {
		limpiar();
	}

	@Test
	public void elegirTaxista() throws Exception {
		try (Taxista t1 = new Taxista(1); Taxista t2 = new Taxista(2)) {
			Main_activity m = abrirMapa();
			taxis(2);
			// t2 closes after the list was loaded, so choosing it must fail with
			// NO_PUEDE_ATENDER_SOLICITUD.
			t2.close();
			elegir(m, t2);
			esperar("taxista desconectado", () -> visible(m, R.id.layout_pedirTaxi) && toast(R.string.NO_PUEDE_ATENDER_SOLICITUD));

			// Toasts are reset between cases, so each toast check sees only that case's message.
			ShadowToast.reset();
			t1.orden("rechazar");
			elegir(m, t1);
			// The request reaching the driver must carry the address Calle 10 # 5-20 in its JSON.
			assertTrue(t1.linea("SOLICITUD").contains("\"address\":\"Calle 10 # 5-20\""));
			esperar("rechazado", () -> visible(m, R.id.layout_pedirTaxi) && toast(R.string.NO_PUEDE_ATENDER_SOLICITUD));

			ShadowToast.reset();
			elegir(m, t1);
			t1.linea("SOLICITUD");
			// The driver gets the request but never answers; 21 seconds of main-looper time must
			// end the wait with the refusal toast and the request panel.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
			assertEquals("El taxista no puede atender tu solicitud", ShadowToast.getTextOfLatestToast());
			assertTrue(visible(m, R.id.layout_pedirTaxi));
		}
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = asignado(t1);
			assertEquals("Carlos Pérez", texto(m, R.id.tvNombreConductor));
			assertEquals("ABC123", texto(m, R.id.tvPlaca));
			assertEquals("Chevrolet Spark GT", texto(m, R.id.tvTaxistaPhoneNumber));
			// The connection service held in conexion must be in the foreground with this
			// notification title.
			Notification aviso = shadowOf(conexion.get()).getLastForegroundNotification();
			assertEquals("Taxeguro con placas: ", aviso.extras.getString(Notification.EXTRA_TITLE));
			esperar("foto", () -> ((ImageView) m.findViewById(R.id.imgTaxista)).getDrawable() != null);
		}
	}

	/**
	 * Asks for a taxi and takes the dialog's negative button, the automatic choice that
	 * asignacionAutomatica and rondaRechazada rely on.
	 */
	static void automatico(Main_activity m) {
		escribir(m, R.id.etDireccion, "Calle 10 # 5-20");
		m.findViewById(R.id.btnPedirTaxi).performClick();
		pulsar(AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void asignacionAutomatica() throws Exception {
		try (Taxista t1 = new Taxista(1); Taxista t2 = new Taxista(2)) {
			Main_activity m = abrirMapa();
			taxis(2);
			t1.orden("rechazar");
			t2.orden("aceptar");
			automatico(m);
			t1.linea("RESPONDIDO rechazado");
			t2.linea("RESPONDIDO aceptado");
			esperar("asignado el segundo", () -> visible(m, R.id.layout_taxiConfirmado));
			assertEquals("Luis Gómez", texto(m, R.id.tvNombreConductor));
		}
	}

	@Test
	public void rondaRechazada() throws Exception {
		try (Taxista t2 = new Taxista(2)) {
			// t1 stays outside the try so it can be closed mid-test.
			Taxista t1 = new Taxista(1);
			Main_activity m = abrirMapa();
			taxis(2);
			t1.orden("rechazar");
			automatico(m);
			t2.linea("SOLICITUD");
			// t1 refused and now leaves, and t2 refuses too, so no driver is left and
			// NO_TAXEGUROS_DISPONIBLES must be shown.
			t1.close();
			t2.orden("rechazar");
			esperar("ninguno disponible", () -> m.getString(R.string.NO_TAXEGUROS_DISPONIBLES)
					.equals(shadowOf(dialogo()).getMessage()));
			taxis(1);
			assertTrue(visible(m, R.id.layout_pedirTaxi));

			// The last driver of the list is gone: the server has no service, and the round ends
			t2.close();
			automatico(m);
			// The round's AsyncTask is read by reflection from the private field solicitarAuto,
			// because only its status tells an ended round from a cancelled one.
			Field campo = Main_activity.class.getDeclaredField("solicitarAuto");
			campo.setAccessible(true);
			AsyncTask<?, ?, ?> ronda = (AsyncTask<?, ?, ?>) campo.get(m);
			esperar("ronda terminada", () -> ronda.getStatus() == AsyncTask.Status.FINISHED && visible(m, R.id.layout_pedirTaxi));
			assertFalse("La ronda se cayo", ronda.isCancelled());
		}
	}

	@Test
	public void seguirTaxista() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = asignado(t1);
			// The driver reports 4.615, -74.08; the taxi's marker is expected first and the
			// passenger's, at LAT, second.
			t1.orden("posicion 4.615 -74.08");
			esperar("taxi en su nueva posicion", () -> Main_activity.mapa.getMarkers().size() == 2
					&& Main_activity.mapa.getMarkers().get(0).getPosition().latitude == 4.615);
			assertEquals(LAT, Main_activity.mapa.getMarkers().get(1).getPosition().latitude, 1e-9);
		}
	}

	@Test
	public void cancelar() throws Exception {
		try (Taxista t1 = new Taxista(1); Taxista t2 = new Taxista(2)) {
			Main_activity m = abrirMapa();
			taxis(2);
			elegir(m, t1);
			t1.linea("SOLICITUD");
			// Cancelling while the request is still pending must bring back the request panel, and
			// after servicios() conexion must be null.
			m.findViewById(R.id.btnCancelarTaxi).performClick();
			assertTrue(visible(m, R.id.layout_pedirTaxi));
			servicios();
			assertNull(conexion);

			asignar(m, t2);
			m.findViewById(R.id.btnCancelarServicio).performClick();
			pulsar(AlertDialog.BUTTON_POSITIVE);
			// Cancelling an assigned service must tell the driver with a CANCELADO line naming the
			// passenger's e-mail.
			assertTrue(t2.linea("CANCELADO").contains("@correo.example"));
			assertTrue(visible(m, R.id.layout_pedirTaxi));
		}
	}

	@Test
	public void llamar() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = asignado(t1);
			m.findViewById(R.id.btnCallTaxista).performClick();
			Intent llamada = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, llamada.getAction());
			// Calling starts ACTION_CALL with the driver's number as tel:3001234567.
			assertEquals("tel:3001234567", llamada.getDataString());
		}
	}
}
