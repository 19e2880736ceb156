package com.vallalio.taxiseguro_pasajero;

import static com.vallalio.taxiseguro_pasajero.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;

/** Jobs 9 to 13: choose the driver, automatic assignment, follow, cancel and call the driver. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

	@After
	public void cerrar() {
		limpiar();
	}

	static boolean toast(int texto) {
		return app().getString(texto).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void elegirTaxista() throws Exception {
		try (Taxista t1 = new Taxista(1); Taxista t2 = new Taxista(2)) {
			Main_activity m = abrirMapa();
			esperar("dos taxis", () -> Main_activity.adpt.getCount() == 2);
			t1.orden("rechazar");
			elegir(m, t1);
			assertTrue(t1.linea("SOLICITUD").contains("\"address\":\"Calle 10 # 5-20\""));
			esperar("rechazado", () -> visible(m, R.id.layout_pedirTaxi) && toast(R.string.NO_PUEDE_ATENDER_SOLICITUD));

			t2.close();
			ShadowToast.reset();
			elegir(m, t2);
			esperar("taxista desconectado", () -> visible(m, R.id.layout_pedirTaxi) && toast(R.string.NO_PUEDE_ATENDER_SOLICITUD));

			elegir(m, t1);
			t1.linea("SOLICITUD");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
			assertEquals("El taxista no puede atender tu solicitud", ShadowToast.getTextOfLatestToast());
			assertTrue(visible(m, R.id.layout_pedirTaxi));
		}
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = abrirMapa();
			asignar(m, t1);
			assertEquals("Carlos Pérez", texto(m, R.id.tvNombreConductor));
			assertEquals("ABC123", texto(m, R.id.tvPlaca));
			assertEquals("Chevrolet Spark GT", texto(m, R.id.tvTaxistaPhoneNumber));
			Notification aviso = shadowOf(conexion.get()).getLastForegroundNotification();
			assertEquals("Taxeguro con placas: ", aviso.extras.getString(Notification.EXTRA_TITLE));
		}
	}
}
