/*
 * Drives the passenger app's account actions under Robolectric: changing the password from the
 * map's menu, signing out after signing in through Facebook, Google+ or e-mail registration, and
 * the error toasts shown once the server stops answering. Each test builds its activities itself
 * and checks results through shared preferences, toasts and the shadow application's queues of
 * started activities and stopped services. The Facebook sign-in reads its account from a JVM
 * property, the Google one is set the same way, and the @After method clears both.
 */
package com.vallalio.taxiseguro_pasajero;

import static com.vallalio.taxiseguro_pasajero.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.widget.EditText;

import com.facebook.Session;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;

/** Jobs 17 and 19, and a server that does not answer: change password, sign out. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

	/**
	 * Clears both account properties, so an account set by one test cannot make a later test's
	 * Facebook or Google sign-in succeed.
	 */
	@After
	public void cerrar() {
		System.clearProperty("taxiseguro.cuenta.facebook");
		System.clearProperty("taxiseguro.cuenta.google");
	}

	/**
	 * Opens the change-password entry of the map's menu, types the password into the dialog's
	 * view, which is cast to EditText, and confirms with the positive button; callers judge the
	 * outcome by the toast.
	 */
	static void cambiar(Main_activity m, String contrasena) {
		menu(m, R.id.viewCambiarPass);
		((EditText) shadowOf(dialogo()).getView()).setText(contrasena);
		pulsar(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void cambiarContrasena() throws Exception {
		Main_activity m = abrirMapa();
		cambiar(m, "nueva");
		esperar("actualizada", () -> toast(R.string.CONTRASENA_ACTUALIZADA));
		// Signing in on the server with the new password proves the change reached it: the reply
		// has to contain the account's e-mail.
		String respuesta = post("/loginUser", "email=" + correo + "&password=nueva");
		assertTrue(respuesta, respuesta.contains(correo));

		// With the stored user id replaced by one that belongs to no user, the next change request
		// is expected to fail with FALLO_CAMBIO_CONTRASENA.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("idUser", "sin-usuario").commit();
		cambiar(m, "otra");
		esperar("fallo", () -> toast(R.string.FALLO_CAMBIO_CONTRASENA));
	}

	// Signs in with the sign-in screen's button, and signs out from the map
	static void cerrarSesion(int boton, String cuenta) throws Exception {
		servidor();
		// The nanoTime-based id and e-mail make the account new on each call, in the
		// id;name;e-mail layout the sign-in reads.
		System.setProperty(cuenta, "id" + System.nanoTime() + ";Ana;ana" + System.nanoTime() + "@correo.example");
		LoginActivity login = pantallaInicio();
		login.findViewById(boton).performClick();
		esperar("sesion iniciada", login::isFinishing);
		// Empties the queue of started activities, so the check below sees only the start caused
		// by signing out.
		shadowOf(app()).clearNextStartedActivities();
		Main_activity m = Robolectric.buildActivity(Main_activity.class).setup().get();
		menu(m, R.id.closeLogin);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isLogedIn", false));
		assertEquals(ConexionSocket.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m.isFinishing());
	}

	@Test
	public void cerrarSesion() throws Exception {
		cerrarSesion(R.id.btnFacebook, "taxiseguro.cuenta.facebook");
		// The Facebook Session has no active session again only after
		// closeAndClearTokenInformation, so sign-out must have called it.
		assertNull(Session.getActiveSession());
		cerrarSesion(R.id.btnGoogle, "taxiseguro.cuenta.google");
		assertFalse(LoginActivity.mPlusClient.isConnected());

		registrar();
		// With LOG_REGISTER emptied, sign-out must still return to LoginActivity for an account
		// that came from neither Facebook nor Google.
		LoginActivity.LOG_REGISTER = "";
		Robolectric.buildActivity(LoginActivity.class).setup();
		Main_activity m = Robolectric.buildActivity(Main_activity.class).setup().get();
		shadowOf(app()).clearNextStartedActivities();
		menu(m, R.id.closeLogin);
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void servidorCaido() throws Exception {
		Main_activity m = abrirMapa();
		// The server stops after the map has opened, so both the favourites request and the e-mail
		// sign-in below must end in their error toasts.
		detenerServidor();
		menu(m, R.id.viewMyFav);
		esperar("error de favoritos", () -> toast(R.string.ERROR_LISTADO_FAVORITOS));

		LoginActivity login = pantallaInicio();
		escribir(login, R.id.etCorreo, correo);
		escribir(login, R.id.etContrasena, "clave");
		login.findViewById(R.id.btnIngresar).performClick();
		esperar("error del servidor", () -> toast(R.string.ERROR_SERVIDOR));
	}
}
