/*
 * Helpers for Robolectric tests that run the app against a Node server and Node driver apps
 * started as child processes. servidor starts the server once per JVM and waits for its port.
 * servicios runs the services the app started or stopped and keeps a single ConexionSocket in
 * conexion. esperar repeats servicios and the main looper until a condition holds. Each scenario
 * helper builds on the one before: registrar, then abrirMapa, then asignado.
 */
package com.vallalio.taxiseguro_pasajero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.holoeverywhere.preference.PreferenceManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.vallalio.taxiseguro_pasajero.objetos.ItemTaxista;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;

/**
 * The host's part in the tests: the stand-in server and drivers' app as processes, the recorded
 * services started as the device would start them, and the main looper run until a thing happens.
 */
public class Anfitrion {
	/**
	 * Can be changed with the servidor.dir system property; a relative path is resolved against
	 * the working directory of the test.
	 */
	static final File DIR = new File(System.getProperty("servidor.dir", "stubs/server"));
	static final double LAT = 4.6097, LNG = -74.0817;
	static Process servidor;
	static ServiceController<ConexionSocket> conexion;
	static int usuarios;
	static String correo;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Any IOException, whether refused or unresolved, counts as a closed port; the socket is
	 * closed right after a successful connect.
	 */
	static boolean abierto() {
		try (Socket s = new Socket("socket.example", 1689)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void servidor() throws Exception {
		// A live process from an earlier test is reused.
		if (servidor != null && servidor.isAlive())
			return;
		// Fails if something already listens on the port, since the tests would then talk to that
		// process.
		assertFalse("El puerto 1689 ya esta ocupado", abierto());
		servidor = new ProcessBuilder("node", "server.js").directory(DIR).redirectErrorStream(true)
				.redirectOutput(new File("target/servidor.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(servidor::destroy));
		// Polls up to 100 times at 100 ms, about 10 seconds; if the port never opens, the method
		// returns without failing.
		for (int i = 0; i < 100 && !abierto(); i++)
			Thread.sleep(100);
	}

	static void detenerServidor() throws Exception {
		servidor.destroy();
		servidor.waitFor();
	}

	// Runs the services the app started or stopped, as the device would
	static void servicios() {
		Intent i;
		// Stops are handled before starts, so a stop followed by a start in one pass ends with a
		// fresh ConexionSocket.
		while ((i = shadowOf(app()).getNextStoppedService()) != null)
			if (i.getComponent().getClassName().equals(ConexionSocket.class.getName()))
				detenerConexion();
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			String clase = i.getComponent().getClassName();
			if (clase.equals(ConexionSocket.class.getName())) {
				// Later starts reuse the kept instance and call onStartCommand again, as the
				// system does for a running service.
				if (conexion == null)
					conexion = Robolectric.buildService(ConexionSocket.class, i).create();
				conexion.get().onStartCommand(i, 0, 1);
			} else if (!clase.endsWith("EsperarTaxiAutomatico")) {
				Robolectric.buildService(clase(clase), i).create().startCommand(0, 1);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static Class<? extends android.app.Service> clase(String nombre) {
		try {
			return (Class<? extends android.app.Service>) Class.forName(nombre);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void esperar(String que, BooleanSupplier hecho) throws InterruptedException {
		// Each round runs the services and drains the main looper before the check, 20 ms apart,
		// for at most 15 seconds; after that the test fails and names what it waited for.
		for (long fin = System.currentTimeMillis() + 15000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
			servicios();
			shadowOf(Looper.getMainLooper()).idle();
			if (hecho.getAsBoolean())
				return;
		}
		fail("No llego: " + que);
	}

	static void ubicar(boolean gps) {
		LocationManager lm = (LocationManager) app().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// Resets Main_activity's static position and adapter, so the map starts with no location
		// and abrirMapa can wait for a new adapter.
		Main_activity.last_lat = Main_activity.last_long = 0;
		Main_activity.adpt = null;
	}

	static void escribir(android.app.Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
	}

	static boolean visible(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String texto(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// Registers a new passenger through the sign-in screen; the sign-in is saved
	static String registrar() throws Exception {
		servidor();
		// The counter and nanoTime keep each email distinct within a run and across runs against
		// the same server.
		correo = "pasajero" + (++usuarios) + "." + System.nanoTime() + "@correo.example";
		final LoginActivity login = pantallaInicio();
		escribir(login, R.id.etNombreRegistro, "Ana Pasajera");
		escribir(login, R.id.etCorreoRegistro, correo);
		escribir(login, R.id.etCelularRegistro, "3000000000");
		escribir(login, R.id.etContrasenaRegistro, "clave");
		login.findViewById(R.id.btnRegistrar).performClick();
		// Success means the sign-in screen finished. Clearing the started activities afterwards
		// lets later checks see only new ones.
		esperar("registro", login::isFinishing);
		shadowOf(app()).clearNextStartedActivities();
		return correo;
	}

	// The sign-in screen, as after signing out
	static LoginActivity pantallaInicio() {
		// Clearing the preferences drops isLogedIn, so LoginActivity shows its form instead of
		// opening the map.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	// A signed-in passenger's map, located, with the nearby taxis loaded
	static Main_activity abrirMapa() throws Exception {
		registrar();
		ubicar(true);
		Main_activity m = Robolectric.buildActivity(Main_activity.class).setup().get();
		esperar("taxis cercanos", () -> Main_activity.adpt != null);
		return m;
	}

	static void menu(android.app.Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	static boolean toast(int texto) {
		return app().getString(texto).equals(ShadowToast.getTextOfLatestToast());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialogo() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// The latest dialog, a request's progress among them, still shown
	static boolean cargando() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	static void pulsar(int boton) {
		dialogo().getButton(boton).performClick();
		idle();
	}

	// Asks for the taxi of that driver from the list of nearby taxis
	static void elegir(Main_activity m, Taxista t) {
		escribir(m, R.id.etDireccion, "Calle 10 # 5-20");
		m.findViewById(R.id.btnPedirTaxi).performClick();
		pulsar(AlertDialog.BUTTON_POSITIVE);
		ListView lista = (ListView) m.findViewById(R.id.listTaxistasCercanos);
		for (int i = 0; i < lista.getCount(); i++)
			if (((ItemTaxista) lista.getItemAtPosition(i)).getNickname().equals(t.correo))
				lista.performItemClick(null, i, 0);
		pulsar(AlertDialog.BUTTON_POSITIVE);
	}

	static void asignar(Main_activity m, Taxista t) throws Exception {
		// The order goes out first, so the driver's answer is ready when the request reaches it.
		t.orden("aceptar");
		elegir(m, t);
		esperar("taxista asignado", () -> visible(m, R.id.layout_taxiConfirmado));
	}

	static Main_activity asignado(Taxista t) throws Exception {
		Main_activity m = abrirMapa();
		asignar(m, t);
		return m;
	}

	static void taxis(int cuantos) throws InterruptedException {
		esperar(cuantos + " taxis", () -> Main_activity.adpt.getCount() == cuantos);
	}

	// AndroidAsync's disconnect may race with its own thread on a socket that is closing; the host goes on
	static void detenerConexion() {
		try {
			if (conexion != null)
				conexion.destroy();
		} catch (NullPointerException e) {
		}
		// Cleared even if destroy threw, so the next start builds a new service.
		conexion = null;
	}

	static void limpiar() {
		detenerConexion();
		// onPauseChat is static, so it is reset here so that one test's chat state does not reach
		// the next test.
		ChatActivity.onPauseChat = null;
	}

	/**
	 * Sends the raw form body and returns the reply as UTF-8 text; an error status makes
	 * getInputStream throw IOException.
	 */
	static String post(String ruta, String formulario) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://socket.example:1689" + ruta).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(formulario.getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The drivers' app of the stand-in, as a process that the test commands. */
	static class Taxista implements Closeable {
		final String correo;
		final Process proceso;
		final BlockingQueue<String> lineas = new LinkedBlockingQueue<String>();
		final PrintStream ordenes;

		Taxista(int n) throws Exception {
			servidor();
			correo = "taxista" + n + "@taxi.example";
			// The driver's email is the process's only argument, and its error output is merged
			// into the output the reader reads.
			proceso = new ProcessBuilder("node", "taxista.js", correo).directory(DIR).redirectErrorStream(true).start();
			ordenes = new PrintStream(proceso.getOutputStream(), true);
			Thread lector = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(proceso.getInputStream()))) {
					for (String l; (l = r.readLine()) != null;)
						lineas.add(l);
				} catch (IOException e) {
				}
			});
			lector.setDaemon(true);
			lector.start();
			// The constructor returns only after the process prints a line starting with
			// "CONECTADO"; if none comes, it fails after 15 seconds.
			linea("CONECTADO");
		}

		void orden(String orden) {
			ordenes.println(orden);
		}

		String linea(String inicio) throws Exception {
			String[] hallada = new String[1];
			esperar(inicio, () -> {
				// Lines that do not match are dropped rather than put back, so a later linea
				// cannot find an earlier line.
				for (String l; (l = lineas.poll()) != null;)
					if (l.startsWith(inicio)) {
						hallada[0] = l;
						return true;
					}
				return false;
			});
			return hallada[0];
		}

		@Override
		public void close() throws IOException {
			orden("salir");
			try {
				// The process gets up to 5 seconds to end after "salir" and is then destroyed
				// either way.
				proceso.waitFor(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			proceso.destroy();
		}
	}
}
