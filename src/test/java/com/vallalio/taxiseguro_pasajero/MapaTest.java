/*
 * Exercises the map screen: centring on the passenger, the reverse-geocoded address, nearby
 * drivers in the list and as markers, the network fallback without GPS, saving and using favourite
 * addresses, the checks before asking for a taxi, and the back key. GeocoderDePrueba replaces
 * Geocoder so every lookup gives a fixed answer. The GoogleMap used here posts camera changes to
 * the main looper, so results that follow a camera move are awaited with esperar instead of
 * asserted at once. Drivers are Taxista objects opened in try-with-resources, so they are closed
 * when each block ends.
 */
package com.vallalio.taxiseguro_pasajero;

import static com.vallalio.taxiseguro_pasajero.Anfitrion.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.vallalio.taxiseguro_pasajero.dialogos.ElegirManeraSeleccion;

/** Jobs 6, 7, 8 and 21: locate and look around, favourites, ask for a taxi, back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaTest.GeocoderDePrueba.class)
public class MapaTest {

	@Implements(Geocoder.class)
	public static class GeocoderDePrueba {
		@Implementation
		protected List<Address> getFromLocation(double latitud, double longitud, int max) {
			if (latitud == 0 && longitud == 0)
				return null; // at sea: no match
			Address a = new Address(Locale.getDefault());
			// The app shows this line as "Calle 26 # 13 - ", which ubicarYVerAlrededor checks.
			a.setAddressLine(0, "Calle 26 # 13-19, Bogotá");
			return Arrays.asList(a);
		}
	}

	/**
	 * Latitude the map's camera points at; moveCamera changes it at once, before the change
	 * listener runs.
	 */
	static double latitudCamara() {
		return Main_activity.mapa.getCameraPosition().target.latitude;
	}

	@Test
	public void ubicarYVerAlrededor() throws Exception {
		// t2 is created before t1, yet the list is expected as t1 then t2, so its order does not
		// follow creation order.
		try (Taxista t2 = new Taxista(2); Taxista t1 = new Taxista(1)) {
			Main_activity m = abrirMapa();
			assertEquals(LAT, latitudCamara(), 1e-9);
			esperar("direccion", () -> texto(m, R.id.etDireccion).equals("Calle 26 # 13 - "));
			assertEquals(2, Main_activity.adpt.getCount());
			assertEquals(t1.correo, Main_activity.adpt.getItem(0).getNickname());
			assertEquals(t2.correo, Main_activity.adpt.getItem(1).getNickname());
			assertEquals(2, Main_activity.mapa.getMarkers().size());
			// Moving to (0, 0) makes the geocoder return null, and the address field then shows
			// only the " - " separator.
			Main_activity.mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
			esperar("direccion sin resultado", () -> texto(m, R.id.etDireccion).equals(" - "));
		}

		// After ubicar(false), a new map must ask with an "Activar GPS" button before it can
		// locate.
		ubicar(false);
		ActivityController<Main_activity> sinGps = Robolectric.buildActivity(Main_activity.class).setup();
		assertEquals("Activar GPS", dialogo().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(LocationManager.class));
		// Pausing and stopping must remove the location listener, and starting again must register
		// exactly one, so updates are not delivered twice.
		sinGps.pause().stop();
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		sinGps.start();
		idle();
		assertEquals(1, lm.getLocationUpdateListeners().size());
		// A network fix at 4.65, -74.05 must move the camera even without GPS; the latitude is
		// compared exactly.
		Location red = new Location(LocationManager.NETWORK_PROVIDER);
		red.setLatitude(4.65);
		red.setLongitude(-74.05);
		lm.simulateLocation(red);
		esperar("camara por la red", () -> latitudCamara() == 4.65);
	}

	@Test
	public void favoritos() throws Exception {
		Main_activity m = abrirMapa();
		menu(m, R.id.viewMyFav);
		// With no saved favourites the list shows the SIN_DIRECCIONES_FAVORITAS text.
		esperar("sin favoritos", () -> texto(m, R.id.textNombreTaxistaList).equals(m.getString(R.string.SIN_DIRECCIONES_FAVORITAS)));

		// Moving the map must hide the favourites panel; the address then starred is expected back
		// later together with the camera at 4.62, -74.07, where it was saved.
		Main_activity.mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.62, -74.07), 15));
		esperar("favoritos ocultos al mover el mapa", () -> !visible(m, R.id.layout_favoritos));
		escribir(m, R.id.etDireccion, "Calle 10 # 5-20");
		ToggleButton estrella = (ToggleButton) m.findViewById(R.id.Tgcheckfav);
		estrella.performClick();
		esperar("anadida", () -> toast(R.string.ANADIDOFAVORITOS));

		// The camera is moved away and the looper drained, so choosing the favourite must bring
		// the camera back to 4.62.
		Main_activity.mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(4.7, -74.1), 15));
		idle();
		menu(m, R.id.viewMyFav);
		ListView lista = (ListView) m.findViewById(R.id.listFavoritos);
		esperar("lista de favoritos", () -> lista.isShown() && lista.getCount() == 1);
		((ViewGroup) m.getSupportFragmentManager().findFragmentById(R.id.fragment).getView()).getChildAt(0).performClick();
		// The click just before, on the first child of R.id.fragment's view, must have closed the
		// favourites panel.
		assertFalse(visible(m, R.id.layout_favoritos));

		menu(m, R.id.viewMyFav);
		esperar("lista de favoritos", () -> lista.isShown());
		// The field is emptied first, so the address shown afterwards can only come from the
		// chosen favourite.
		escribir(m, R.id.etDireccion, "");
		lista.performItemClick(null, 0, 0);
		esperar("mapa en la favorita", () -> latitudCamara() == 4.62);
		assertEquals("Calle 10 # 5-20", texto(m, R.id.etDireccion));
		// The star shows the address is a favourite, and a second click on it deletes that
		// favourite.
		assertTrue(estrella.isChecked());
		assertFalse(visible(m, R.id.layout_favoritos));

		estrella.performClick();
		esperar("eliminada", () -> toast(R.string.DIRECCION_ELIMINADA));
		menu(m, R.id.viewMyFav);
		esperar("sin favoritos", () -> texto(m, R.id.textNombreTaxistaList).equals(m.getString(R.string.SIN_DIRECCIONES_FAVORITAS)));
	}

	@Test
	public void pedirTaxi() throws Exception {
		Main_activity m = abrirMapa();
		// Each of these must count as incomplete: a lone word, a street ending in a dash, and a
		// street followed by spaces.
		for (String direccion : new String[] { "A", "Calle 10 -", "Calle 10  " }) {
			escribir(m, R.id.etDireccion, direccion);
			m.findViewById(R.id.btnPedirTaxi).performClick();
			assertEquals(m.getString(R.string.DIRECCION_INCOMPLETA), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// With a full address but no driver on line, the request ends in NO_TAXEGUROS_CERCA.
		escribir(m, R.id.etDireccion, "Calle 10 # 5-20");
		m.findViewById(R.id.btnPedirTaxi).performClick();
		assertEquals(m.getString(R.string.NO_TAXEGUROS_CERCA), shadowOf(dialogo()).getMessage());

		try (Taxista t1 = new Taxista(1)) {
			// With one driver now on line, a second request must show the ElegirManeraSeleccion
			// fragment, added under the empty tag.
			pulsar(AlertDialog.BUTTON_POSITIVE);
			taxis(1);
			m.findViewById(R.id.btnPedirTaxi).performClick();
			dialogo();
			assertTrue(m.getSupportFragmentManager().findFragmentByTag("") instanceof ElegirManeraSeleccion);
		}
	}

	@Test
	public void teclaAtras() throws Exception {
		try (Taxista t1 = new Taxista(1)) {
			Main_activity m = abrirMapa();
			escribir(m, R.id.etDireccion, "Calle 10 # 5-20");
			m.findViewById(R.id.btnPedirTaxi).performClick();
			// The positive button opens the drivers' list; the back key must close an open panel
			// first and finish the activity only when none is open.
			pulsar(AlertDialog.BUTTON_POSITIVE);
			assertTrue(visible(m, R.id.lyListaTaxistas));
			m.onBackPressed();
			assertFalse(visible(m, R.id.lyListaTaxistas));

			menu(m, R.id.viewMyFav);
			assertTrue(visible(m, R.id.layout_favoritos));
			m.onBackPressed();
			assertFalse(visible(m, R.id.layout_favoritos));
			assertFalse(m.isFinishing());
			m.onBackPressed();
			assertTrue(m.isFinishing());
		}
	}
}
