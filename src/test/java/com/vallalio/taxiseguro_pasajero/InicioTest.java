/*
 * Covers the sign-in screen: what it shows, how a stored isLogedIn flag skips it, registering by
 * e-mail, and signing in by e-mail, Facebook and Google+. Tests press LoginActivity's buttons, set
 * the sign-in accounts through JVM properties and judge the result by toasts, the activity
 * started, shared preferences and LoginActivity's static LOG_REGISTER and mPlusClient. Each
 * sign-in test first registers an e-mail account, so the social sign-ins can be tried both with an
 * e-mail already taken and with a new one.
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
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

/** Jobs 1 to 5: start, register, sign in by e-mail, with Facebook and with Google+. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	/**
	 * Removes both account properties; with none set the Facebook sign-in fails to open a session,
	 * so a leftover value would change later tests.
	 */
	@After
	public void cerrar() {
		System.clearProperty("taxiseguro.cuenta.facebook");
		System.clearProperty("taxiseguro.cuenta.google");
	}

	/**
	 * Takes the next intent the application was asked to start and gives its class name, or null
	 * when nothing was started; each call consumes one intent.
	 */
	static String abierta() {
		Intent i = shadowOf(app()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void inicio() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.etCorreo));
		assertNotNull(login.findViewById(R.id.btnRegistrar));
		// Without the isLogedIn flag the sign-in screen stays open and starts nothing.
		assertNull(abierta());

		// Setting isLogedIn before the activity is created makes LoginActivity forward straight to
		// the map and finish itself.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isLogedIn", true).commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(Main_activity.class.getName(), abierta());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registro() throws Exception {
		String correo = registrar();
		assertEquals(correo, PreferenceManager.getDefaultSharedPreferences(app()).getString("correo", ""));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isLogedIn", false));

		// Registering the same e-mail a second time must be refused with a toast while the sign-in
		// screen stays open.
		LoginActivity login = pantallaInicio();
		escribir(login, R.id.etCorreoRegistro, correo);
		login.findViewById(R.id.btnRegistrar).performClick();
		esperar("correo ya registrado", () -> "Este correo electronico ya se encuentra registrado"
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void inicioPorCorreo() throws Exception {
		String correo = registrar();
		LoginActivity login = pantallaInicio();
		escribir(login, R.id.etCorreo, correo);
		// A wrong password first and the registered one after, so both outcomes of the e-mail
		// sign-in are checked on one screen.
		escribir(login, R.id.etContrasena, "otra");
		login.findViewById(R.id.btnIngresar).performClick();
		esperar("usuario invalido", () -> toast(R.string.USUARIO_INVALIDO));

		escribir(login, R.id.etContrasena, "clave");
		login.findViewById(R.id.btnIngresar).performClick();
		esperar("mapa", login::isFinishing);
		assertFalse(cargando());
		assertEquals(Main_activity.class.getName(), abierta());
		// LOG_REGISTER records how the user signed in: SYSTEM for e-mail here, FACEBOOK in the
		// Facebook test.
		assertEquals("SYSTEM", LoginActivity.LOG_REGISTER);
	}

	@Test
	public void inicioConFacebook() throws Exception {
		String correo = registrar();
		// The Facebook account carries the e-mail already registered by e-mail, which must be
		// refused with USUARIO_YA_REGISTRADO and end the loading state.
		System.setProperty("taxiseguro.cuenta.facebook", "fb1;Ana Face;" + correo);
		LoginActivity login = pantallaInicio();
		login.findViewById(R.id.btnFacebook).performClick();
		esperar("ya registrado", () -> toast(R.string.USUARIO_YA_REGISTRADO));
		assertFalse(cargando());

		// A new id and e-mail sign in; the stored correo must then be the Facebook e-mail, face
		// plus the registered one.
		System.setProperty("taxiseguro.cuenta.facebook", "fb2;Ana Face;face" + correo);
		login.findViewById(R.id.btnFacebook).performClick();
		esperar("mapa", login::isFinishing);
		assertEquals("face" + correo, PreferenceManager.getDefaultSharedPreferences(app()).getString("correo", ""));
		assertEquals("FACEBOOK", LoginActivity.LOG_REGISTER);
	}

	@Test
	public void inicioConGoogle() throws Exception {
		String correo = registrar();
		System.setProperty("taxiseguro.cuenta.google", "g1;Ana Google;" + correo);
		LoginActivity login = pantallaInicio();
		login.findViewById(R.id.btnGoogle).performClick();
		esperar("ya registrado", () -> toast(R.string.USUARIO_YA_REGISTRADO));
		assertFalse(cargando());

		// The same id g1 with a new e-mail now succeeds, so the id alone did not cause the refusal
		// above.
		System.setProperty("taxiseguro.cuenta.google", "g1;Ana Google;google" + correo);
		login.findViewById(R.id.btnGoogle).performClick();
		esperar("mapa", login::isFinishing);
		assertEquals(Main_activity.class.getName(), abierta());
		assertEquals("Ana Google", PreferenceManager.getDefaultSharedPreferences(app()).getString("nombre", ""));
		// mPlusClient is static, so its connected state outlives the activity; CuentaTest's
		// sign-out expects it disconnected again.
		assertTrue(LoginActivity.mPlusClient.isConnected());
	}
}
