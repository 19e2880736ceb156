/*
 * Drives the passenger's main screen: the map centre picks the pickup point, which is turned into
 * an address and used to load nearby drivers, and the passenger then picks a driver from a list or
 * has one assigned automatically. The request's progress is kept in the shared preference
 * "estadoPedido" (0 when unset, then TAXI_ASIGNADO, TERMINO_CARRERA or BUSCANDO_TAXI), which
 * onResumeFragments, the camera listener, the menu and the countdown read to decide what to show
 * or allow. Driver answers arrive as broadcasts from the ConexionSocket service, received only
 * between onResume and onPause, and each answer switches between the request, waiting and
 * confirmed panels. The static openLayout records which overlay is open, so Back closes that
 * overlay before leaving the activity.
 */
package com.vallalio.taxiseguro_pasajero;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.vallalio.taxiseguro_pasajero.asycntask.GetDireccionesFavoritas;
import com.vallalio.taxiseguro_pasajero.asycntask.ObtenerDireccion;
import com.vallalio.taxiseguro_pasajero.asycntask.SolicitarAuto;
import com.vallalio.taxiseguro_pasajero.asycntask.TaxistasCercanos;
import com.vallalio.taxiseguro_pasajero.dialogos.CambiarContrasena;
import com.vallalio.taxiseguro_pasajero.dialogos.CancelarServicio;
import com.vallalio.taxiseguro_pasajero.dialogos.CompartiInfo;
import com.vallalio.taxiseguro_pasajero.dialogos.ElegirManeraSeleccion;
import com.vallalio.taxiseguro_pasajero.dialogos.ElegirTaxista;
import com.vallalio.taxiseguro_pasajero.objetos.CustomAdapter;
import com.vallalio.taxiseguro_pasajero.objetos.DireccionFavorita;
import com.vallalio.taxiseguro_pasajero.objetos.ItemTaxista;
import com.vallalio.taxiseguro_pasajero.objetos.Solicitud;
import com.vallalio.taxiseguro_pasajero.objetos.UtilMainActivity;
import com.vallalio.taxiseguro_pasajero.services.ConexionSocket;
import com.vallalio.taxiseguro_pasajero.services.EsperarTaxiAutomatico;
import com.vallalio.taxiseguro_pasajero.servidor.Solicitudes;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main_activity extends SherlockFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener,
		TextView.OnEditorActionListener, CompartiInfo.CompartirInfoListener, ElegirTaxista.ElegirTaxistaListener,
		CancelarServicio.CancelarServicioListener, ElegirManeraSeleccion.ElegirManeraSeleccionListener,
		GoogleMap.OnMapClickListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	// VARIABLES CONTROLES
	private LocationClient mLocationClient;
	/**
	 * Network-provider listener created by localizacionSinGPS; kept in a field so onStop can
	 * unregister it, and null until that method has run.
	 */
	private LocationListener locationListenerGPS;
	private Button btnPedirTaxi, btnCancelarTaxi;
	private Button btn_estoABordo;
	private Button btnAsignarTaxistaAuto;
	private Button btnCallTaxista;
	private Button btnChatTaxista;
	private Button btnCancelarServicio;
	/**
	 * Single 20-second countdown started after a manual driver choice; it is static so every
	 * broadcast branch can cancel it, and it stays null until the first manual request.
	 */
	public static MyCounter timer;
	private ToggleButton Tgcheckfav;
	private ImageView imgTaxista;
	// VARIABLES CONTROLES TEXT
	private EditText edBarrio;
	private EditText edInfoAdicional;
	private TextView tvNombreConductor;
	private TextView tvPlaca;
	private TextView tvModelo;
	private TextView tvDirUbicando;
	private TextView txtViewTittleUbicandoTax;
	private String TAG = "MainActivity";
	private SharedPreferences settings;

	// VARIABLES ESTATICAS
	public static int openLayout = 0;

	// Viewgroups y List View
	private LinearLayout lyListaTaxistas;
	public static LinearLayout ly_clave;
	public static View layout_favoritos;
	/**
	 * Set after jumping to a favorite, so that the next camera change keeps the favorite's address
	 * and checked toggle instead of looking up the address again; that change clears it.
	 */
	private Boolean isOnFavAdd = false;
	public static ListView listTaxistasCercanos;

	// VARIABLES DE TAXISTAS CERCANOS
	public static TextView textNombreTaxistaList;
	public static ImageView marcadorGps;
	/**
	 * Centre of the map as last processed, 0 until the first camera change or favorite pick; these
	 * are the coordinates sent with every request and nearby-driver search.
	 */
	public static double last_lat = 0;
	public static double last_long = 0;
	/**
	 * Snapshot of last_lat/last_long taken when a request starts, so the passenger marker and the
	 * stored pickup point stay fixed while the map keeps moving.
	 */
	public static double last_lat_first = 0;
	public static double last_long_first = 0;
	/**
	 * True between onPause and onResume.
	 */
	public static boolean isOnPause = false;
	/**
	 * Set true when a driver is tapped in the list and false when automatic assignment starts.
	 */
	public static Boolean SELECT_TAXISTA = false;
	public static Boolean TAXISTA_ASIGNADO = false;
	public static Boolean ESPERAR = false;
	public static GoogleMap mapa;
	public static EditText edDireccion;
	/**
	 * Adapter of nearby drivers; it is searched for the chosen driver's position and model, and a
	 * null or empty adapter means there is no driver to request.
	 */
	public static CustomAdapter adpt;
	private TaxistasCercanos taxistasCercanos;
	private SolicitarAuto solicitarAuto;
	public ObtenerDireccion obtenerDireccion;

	// VARIABLES DE ESPERA TAXIISTA
	public static View layout_ubicandoTaxi;
	public static View layout_taxiConfirmado;
	public static View layout_pedirTaxi;
	public static View layout_lding_adress;

	// VARIABLES DE LISTA DE FAVORITOS
	public static ListView listFavoritos;
	public static ProgressBar progressBar;
	/**
	 * Server id of the favorite last picked from the list; it is sent when the toggle is unchecked
	 * so that favorite is removed.
	 */
	private int idDirFav;
	/**
	 * True while the favorites panel was opened from the menu; Back uses it to close the panel
	 * instead of leaving the activity.
	 */
	private Boolean isFavActive;
	/**
	 * True while the driver list opened through the selection dialog is showing; Back checks it in
	 * mode 1.
	 */
	public Boolean isListaTaxistas = false;

	/**
	 * Values of the "estadoPedido" preference; TAXI_ASIGNADO and TERMINO_CARRERA also serve as
	 * broadcast typeRes codes, alongside the bare codes 4 and 5.
	 */
	public static final int TAXI_ASIGNADO = 1;
	public static final int TERMINO_CARRERA = 2;
	public static final int BUSCANDO_TAXI = 3;

	/**
	 * Counts network fixes handled by localizacionSinGPS; only the fix seen while it is 0 moves
	 * the camera, and nothing resets it, so later calls leave the camera alone.
	 */
	int oneExecute = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// AGENT_TAXI ALCANCE PRERFERENCIAS
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		UtilMainActivity.Barra(this, 1);
		isFavActive = false;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Starts the favorites task once at creation; the menu starts another one each time it
		// opens the panel.
		GetDireccionesFavoritas getDireccionesFavoritas = new GetDireccionesFavoritas(this);
		getDireccionesFavoritas.execute();

		// CAPTURA DE ID CONTROLES
		layout_pedirTaxi = findViewById(R.id.layout_pedirTaxi);
		layout_ubicandoTaxi = findViewById(R.id.layout_ubicandoTaxi);
		layout_taxiConfirmado = findViewById(R.id.layout_taxiConfirmado);
		layout_lding_adress = findViewById(R.id.layout_lding_adress);
		Tgcheckfav = (ToggleButton) findViewById(R.id.Tgcheckfav);
		layout_favoritos = findViewById(R.id.layout_favoritos);
		listFavoritos = (ListView) findViewById(R.id.listFavoritos);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtViewTittleUbicandoTax = (TextView) findViewById(R.id.txtViewTittleUbicandoTax);
		// TEXT BOX
		edBarrio = (EditText) findViewById(R.id.edBarrio);
		edInfoAdicional = (EditText) findViewById(R.id.edInfoAdicional);
		edDireccion = (EditText) findViewById(R.id.etDireccion);
		tvDirUbicando = (TextView) findViewById(R.id.tvDirUbicando);

		// INFORMACION DEL CONDUCTOR
		tvNombreConductor = (TextView) findViewById(R.id.tvNombreConductor);
		tvPlaca = (TextView) findViewById(R.id.tvPlaca);
		textNombreTaxistaList = (TextView) findViewById(R.id.textNombreTaxistaList);

		tvModelo = (TextView) findViewById(R.id.tvTaxistaPhoneNumber);
		marcadorGps = (ImageView) findViewById(R.id.marcadorGps);
		imgTaxista = (ImageView) findViewById(R.id.imgTaxista);
		lyListaTaxistas = (LinearLayout) findViewById(R.id.lyListaTaxistas);
		listTaxistasCercanos = (ListView) findViewById(R.id.listTaxistasCercanos);
		ly_clave = (LinearLayout) findViewById(R.id.layout_clave);
		// BUTTON
		btnPedirTaxi = (Button) findViewById(R.id.btnPedirTaxi);
		btnCancelarTaxi = (Button) findViewById(R.id.btnCancelarTaxi);
		btn_estoABordo = (Button) findViewById(R.id.btn_estoABordo);// boton con el que luego de llamam al taxi se asume esta a bordo
		btnAsignarTaxistaAuto = (Button) findViewById(R.id.btnAsignarTaxistaAuto);
		btnCancelarServicio = (Button) findViewById(R.id.btnCancelarServicio);
		btnCallTaxista = (Button) findViewById(R.id.btnCallTaxista);
		btnChatTaxista = (Button) findViewById(R.id.btnChatTaxista);

		UtilMainActivity.traverse(this);

		// VERIFICAR QUE GOOGLE PLAY SERVICES ESTE DISPONIBLE
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Without Play Services, mLocationClient stays null, and the connect and disconnect calls
		// in onStart and onStop then throw inside their try blocks.
		if (resultCode == ConnectionResult.SUCCESS) {
			try {
				mLocationClient = new LocationClient(this, this, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "fsdasda", Toast.LENGTH_SHORT).show();
		}

		// The map shows the device location layer, and taps on it close the favorites panel
		// through onMapClick.
		mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).getMap();
		mapa.setMyLocationEnabled(true);
		mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapa.setOnMapClickListener(this);

		// Taps and focus changes on the three text fields and on the favorites panel go to onClick
		// and onFocusChange, which close the favorites panel; only edInfoAdicional also gets the
		// editor-action handler that hides the keyboard.
		layout_favoritos.setOnClickListener(this); // quitar
		edDireccion.setOnClickListener(this);
		edBarrio.setOnClickListener(this);
		edInfoAdicional.setOnClickListener(this);
		edDireccion.setOnFocusChangeListener(this);
		edBarrio.setOnFocusChangeListener(this);
		edInfoAdicional.setOnFocusChangeListener(this);
		edInfoAdicional.setOnEditorActionListener(this);

		// The activity starts with no overlay open and the centre pin visible.
		openLayout = 0;
		layout_favoritos.setVisibility(View.GONE);
		marcadorGps.setVisibility(View.VISIBLE);

	}
	
	
	// Ubica el mapa con el proveedor de red cuando el GPS esta apagado (solo la primera posicion recibida)
	public void localizacionSinGPS() 
	{
		
		Log.i(TAG, "Testing localizacionSinGPS");
		
		// Used only when GPS is off: the camera is centred from the network provider instead of
		// from the location client.
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListenerGPS = new LocationListener() {
		
			public void onLocationChanged(Location location) 
				{
		
					Log.i(TAG, "Testing localizacionSinGPS onLocationChanged");
					Log.i(TAG, "Testing Execute: "+oneExecute);
			
					// Only the first fix moves the camera, so later network updates don't pull the
					// map away while the user pans it.
					if(oneExecute == 0)
					{
						LatLng posicion = new LatLng(location.getLatitude(), location.getLongitude());
						Log.d(TAG,"Testing Sin GPS Latitud : "+location.getLatitude()+" Longitud: "+location.getLongitude());
						mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion,15));
						oneExecute++;
					}	
				}
		
				public void onStatusChanged(String s, int i, Bundle bundle) {
					Log.i(TAG, "Testing localizacionSinGPS onStatusChanged : " + s);
				}

				public void onProviderEnabled(String s) {
					Log.i(TAG, "Testing onProviderEnabled : " + s);
				}

				public void onProviderDisabled(String s) {
					Log.i(TAG, "Testing onProviderDisabled onProviderEnabled : " + s);
				}
		
			};
		
			// Minimum time 0 and distance 0 deliver updates as often as the provider sends them,
			// until onStop removes the listener.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerGPS);
	
	}

	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();

		// Rebuilds the screen from the saved state, because the activity may be recreated while a
		// request is under way; for 0 or BUSCANDO_TAXI nothing is changed here.
		int estadoPedido = settings.getInt("estadoPedido", 0);
		if (estadoPedido == TAXI_ASIGNADO) 
		{
			// se buscan los datos del taxista al cual se solicito el servicio y se muestra en pantalla.
			String placaTaxistaAsignado = settings.getString("placaConductorPedido", "");
			String nombreTaxistaAsignado = settings.getString("nombreConductorPedido", "");
			String imagenTaxista = settings.getString("imagenTaxista", "");
			String modelo = settings.getString("modeloTaxi", "");

			// Loads the driver photo through a thumbnail URL built from the stored file name,
			// cached for 60*60*1000 ms, which is one hour.
			UrlImageViewHelper.setUrlDrawable(imgTaxista, "http://panel.example/th.php?src=/uploads/" + imagenTaxista
					+ "&q=80&w=280&h=330&a=t&zc=1&s=1", null, 60 * 60 * 1000);

			tvNombreConductor.setText(nombreTaxistaAsignado);
			tvModelo.setText(modelo);
			tvPlaca.setText(placaTaxistaAsignado);
			layout_pedirTaxi.setVisibility(View.GONE);
			layout_ubicandoTaxi.setVisibility(View.GONE);
			layout_taxiConfirmado.setVisibility(View.VISIBLE);
			layout_favoritos.setVisibility(View.GONE);
			ly_clave.setVisibility(View.VISIBLE);
			openLayout = 0;
			marcadorGps.setVisibility(View.VISIBLE);
			setTitle("Taxeguro Asigando");

			// Draws the driver and passenger markers saved when the assignment arrived.
			showCarreraAsignada();
		} else if (estadoPedido == TERMINO_CARRERA) 
			{
				//Todo OK
				edBarrio.setText("");
				edInfoAdicional.setText("");
				layout_favoritos.setVisibility(View.GONE);
				layout_ubicandoTaxi.setVisibility(View.GONE);
				layout_taxiConfirmado.setVisibility(View.GONE);
				layout_pedirTaxi.setVisibility(View.VISIBLE);
				openLayout = 0;
				marcadorGps.setVisibility(View.VISIBLE);
				setTitle("Taxeguro Pasajero");
			}
	}

	public void showCarreraAsignada() 
	{
		// Redraws both markers from coordinates saved by the TAXI_ASIGNADO broadcast; a missing
		// key falls back to "00", which parses to 0.0, so that marker lands at latitude 0,
		// longitude 0.
		mapa.clear();
		String lastLatPasajero = settings.getString("lastLatPasajero", "00");
		String lastLongPasajero = settings.getString("lastLongPasajero", "00");
		String lastLatTaxista = settings.getString("lastLatTaxistaAsignado", "00");
		String lastLongTaxista = settings.getString("lastLongTaxistaAsignado", "00");
		// MARCADORES DE TAXISTA Y PASAJERO
		mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lastLatTaxista), Double.parseDouble(lastLongTaxista)))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxitx)));
		mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lastLatPasajero), Double.parseDouble(lastLongPasajero)))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.usuario)));
	}

	@Override
	public void onMapClick(LatLng point) 
	{
		// Any tap on the map closes the favorites overlay and resets the Back mode.
		openLayout = 0;
		layout_favoritos.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		
		//mostrar en mapa solo si hay conexion a internet

		Log.i(TAG,"Testing onConnected");
		
		// The camera is moved only when a network is available; otherwise the user just gets a
		// toast.
		if (UtilMainActivity.isNetworkAvailable(this)) 
		{	
			if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				activarGPS();	
				// The GPS prompt and the network fallback both run; the fallback works only if the
				// network provider is enabled.
				localizacionSinGPS();  //Solo funciona si el provedor esta activo
			}
			else
			{
				try {
					
					Log.e(TAG, "GPS Activado");
					// getLastLocation can return null, in which case reading its latitude throws
					// and the catch leaves the camera where it is.
					Location location = mLocationClient.getLastLocation();
					LatLng posicion = new LatLng(location.getLatitude(), location.getLongitude());
					mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion,15));
					
				} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}	
		}	
		else
		{	
			Toast.makeText(getBaseContext(), R.string.SIN_CONEXION_INTERNET, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDisconnected() {
		Toast.makeText(getApplicationContext(), " No se dectecta GPS ", Toast.LENGTH_SHORT).show();
	}

	public void activarGPS() 
	{
		// Checks again so the dialog appears only while GPS is off; it can't be cancelled, so the
		// user has to press one of the two buttons.
		if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) 
		{
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
		
			builder.setMessage("Hola, el GPS se encuentra apagado ¿Deseas activarlo?");
			builder.setPositiveButton("Activar GPS",new DialogInterface.OnClickListener() 
			{

				public void onClick(DialogInterface dialog, int which) 
				{
					// Opens the system location settings; the provider state is read again on the
					// next connection.
					Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(i);
				}
			});
		
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
		
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		try 
		{
			// Connecting here leads to onConnected, which centres the map.
			mLocationClient.connect();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		marcadorGps.setVisibility(View.VISIBLE);
		UtilMainActivity.Barra(this, 1); // PRUEBA
		// Analytics tracking is started here and stopped in onStop, which keeps the pair balanced.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			mLocationClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// onStart connects again, and the listener is registered anew
		if (locationListenerGPS != null)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListenerGPS);

		EasyTracker.getInstance(this).activityStop(this);
	}

	// LAYOUT ON CLICK
	@Override
	public void onClick(View v) 
	{
		// Clicks on the fields or the favorites panel close the overlay and show the centre pin
		// again.
		openLayout = 0;
		layout_favoritos.setVisibility(View.GONE);
		marcadorGps.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.first_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		// A visible driver list forces mode 1 even if openLayout was reset elsewhere, so Back
		// hides the list first.
		if (lyListaTaxistas.getVisibility() == View.VISIBLE) 
		{
			openLayout = 1;
		}
		Log.d(TAG, "OnbackPress: " + openLayout);

		// Mode 0 leaves as usual, 1 closes the driver list and 2 closes favorites; when the
		// matching flag is off, modes 1 and 2 also fall back to the normal Back.
		switch (openLayout) 
		{
		// RETROCEDE LO DEMAS; LO DEMAS SE USO PARA NO CERRAR APLICATIVO
		case 0:
			super.onBackPressed();
			marcadorGps.setVisibility(View.VISIBLE);
			break;
		case 1:
			if (isListaTaxistas) 
			{
				isListaTaxistas = false;
				openLayout = 0;
				lyListaTaxistas.setVisibility(View.GONE);
				marcadorGps.setVisibility(View.VISIBLE);
			} 
			else 
			{
				super.onBackPressed();
				marcadorGps.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (isFavActive) // EN CASO-DE QUE SE PULSE CLICK EN LO SIGUIENTE
								// VISUAL
			{
				isFavActive = false;
				openLayout = 0;
				UtilMainActivity.Barra(this, 1);
				layout_favoritos.setVisibility(View.GONE);
				marcadorGps.setVisibility(View.VISIBLE);
			} 
			else 
			{
				super.onBackPressed();
				marcadorGps.setVisibility(View.VISIBLE);
			}
			break;

		default:
			super.onBackPressed();
			marcadorGps.setVisibility(View.VISIBLE);
			break;

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// STATUS LOADING OFF
		if (item.getItemId() != R.id.viewMyFav) {
			layout_favoritos.setVisibility(View.GONE);
			UtilMainActivity.Barra(this, 1);
			marcadorGps.setVisibility(View.VISIBLE);
		}

		switch (item.getItemId()) 
		{
		// BARRA NAVEGACION
		case android.R.id.home: 
		{
			onBackPressed();
			break;
		}
		// LISTADO DE FAVORITOS BY LOGIN
		case R.id.viewMyFav: 
		{
			if (layout_favoritos.getVisibility() == View.GONE) 
			{
				GetDireccionesFavoritas getDireccionesFavoritas = new GetDireccionesFavoritas(this);
				getDireccionesFavoritas.execute();
				int estadoPedido = settings.getInt("estadoPedido", 0);
				// During an assigned or pending request the favorites are still fetched but the
				// panel stays hidden, so a favorite can't move the pickup point in the middle of a
				// request.
				if (estadoPedido == TAXI_ASIGNADO || estadoPedido == BUSCANDO_TAXI) 
				{
					// NO MOSTRAR LO SIGUIENTE
				} 
				else 
				{
					isFavActive = true;
					UtilMainActivity.Barra(this, 2);
					layout_lding_adress.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					textNombreTaxistaList
							.setText("buscando direcciones favoritas almacenadas");
					openLayout = 2;
					layout_favoritos.setVisibility(View.VISIBLE);
					marcadorGps.setVisibility(View.GONE);

				}

			} 
			else 
			{
				UtilMainActivity.Barra(this, 1);
				isFavActive = false;
				openLayout = 0;
				layout_favoritos.setVisibility(View.GONE);
				marcadorGps.setVisibility(View.VISIBLE);
			}
			break;
		}
		// CAMBIAR CONTRASEÑA DE LA CUENTA
		case R.id.viewCambiarPass: 
		{
			CambiarContrasena.changePassword(getApplicationContext(), this);
			break;
		}

		// cargar historial de servicios
		case R.id.viewHistorial: 
		{
			Intent historialIntent = new Intent(this, HistorialActivity.class);
			startActivity(historialIntent);
			break;
		}
		// CERRAR LOGIN POR TERMINAR LA CUENTA Y REDIRECCIONAR AL LOGIN ACTIVITY
		case R.id.closeLogin: 
		{
			// Borrando toda la información almacenada en las preferencias
			SharedPreferences.Editor editor = settings.edit();
			// Clears every stored preference, including estadoPedido and the user id, before the
			// login screen opens.
			editor.clear();
			editor.commit();

			stopService(new Intent(getBaseContext(), ConexionSocket.class));
			// OBTENER FACEBOOK
			if (Session.getActiveSession() != null) 
			{
				Session.getActiveSession()
						.closeAndClearTokenInformation();
				Intent i = new Intent(this, LoginActivity.class);
				// Resetting LOG_REGISTER to "" here stops the GOOGLE and SYSTEM checks below from
				// starting LoginActivity a second time.
				LoginActivity.LOG_REGISTER = "";
				startActivity(i);
				finish();
			}

			// OPTENER GOOGLE
			if (LoginActivity.LOG_REGISTER
					.equalsIgnoreCase("GOOGLE")) 
			{
	
				if (LoginActivity.mPlusClient.isConnected()) 
				{
					// Repeats clear and disconnect until the client reports it is disconnected, so
					// the check that follows always passes.
					while (LoginActivity.mPlusClient.isConnected()) 
					{
						LoginActivity.mPlusClient.clearDefaultAccount();
						LoginActivity.mPlusClient.disconnect();
					}

					if (!LoginActivity.mPlusClient.isConnected()) 
					{
						Intent i = new Intent(this, LoginActivity.class);
						LoginActivity.LOG_REGISTER = ""; // Regresa
						startActivity(i);
						finish();
					}
				} 
				else 
				{
					Intent i = new Intent(this, LoginActivity.class);
					LoginActivity.LOG_REGISTER = ""; // Regresa
					startActivity(i);
					finish();
				}

			} 
			else 
			{
				// SI LA CUENTA ES PROPIA DEL SISTEMA
				if (LoginActivity.LOG_REGISTER.equalsIgnoreCase("SYSTEM")) 
				{
					Intent i = new Intent(this, LoginActivity.class);
					LoginActivity.LOG_REGISTER = "";
					startActivity(i);
					finish();
				}
			}
			break;
		}
		}

		// Returns false for every item, even after handling it.
		return false;
	}

	// BRODCAST SERVICES - AGENT_TAXI ENVIA MENSAJES AL PASAJERO
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		// Handles ConexionSocket broadcasts: the "typeRes" extra selects the branch and "response"
		// carries JSON; each handled branch cancels the countdown first so it can't reset the
		// screen after a reply. Any exception, such as bad JSON or an unparsable stored
		// coordinate, is caught and only printed.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try 
			{

				Bundle extras = intent.getExtras();
				String stringJson = extras.getString("response");
				// getInt gives 0 when the extra is missing, and 0 matches no case.
				Integer typeRes = extras.getInt("typeRes");

				JSONObject jsonResAux;
				switch (typeRes) 
				{

				// aceptar el servicio:
				case TAXI_ASIGNADO:
					if (timer != null) 
					{
						timer.cancel();
					}
					
					jsonResAux = new JSONObject(stringJson);
					mapa.clear();
					
					// tomo los datos del taxista entregados por el servidor
					String placaTaxistaAsignado = jsonResAux.getString("placaConductor");
					String nombreTaxistaAsignado = jsonResAux.getString("nombreConductor");
					// Fixed fallback model shown when no listed driver has the assigned plate.
					String modelo = "Chevrolet Camaro";

					Log.d(TAG, "Placa: " + placaTaxistaAsignado);
					
					// Compares the plate case-insensitively against the nearby list; on a match,
					// the driver's position and the pickup snapshot are stored for
					// showCarreraAsignada and for branch 4, and both markers are drawn.
					for (int i = 0; i < adpt.getCount(); i++) 
					{
						ItemTaxista taxista = adpt.getItem(i);
						
						if (taxista.getPlaca().equalsIgnoreCase(placaTaxistaAsignado)) 
						{
							modelo = taxista.getMarca() + " " + taxista.getModelo();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("lastLatTaxistaAsignado",taxista.getLatitud());
							editor.putString("lastLongTaxistaAsignado",taxista.getLongitud());
							editor.putString("lastLatPasajero",Double.toString(last_lat_first));
							editor.putString("lastLongPasajero",Double.toString(last_long_first));
							editor.putString("modeloTaxi", modelo);
							editor.commit();
							
							//Marcador taxista
							mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(taxista.getLatitud()), Double.parseDouble(taxista.getLongitud()))).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxitx)));
							
							//Marcador pasajero
							mapa.addMarker(new MarkerOptions().position(new LatLng(last_lat_first, last_long_first)).icon(BitmapDescriptorFactory.fromResource(R.drawable.usuario)));
						}
					}
					
					Main_activity.this.setTitle("Taxeguro Asigando");
					
					layout_ubicandoTaxi.setVisibility(View.GONE);
					layout_taxiConfirmado.setVisibility(View.VISIBLE);
					ly_clave.setVisibility(View.VISIBLE);
					tvNombreConductor.setText(nombreTaxistaAsignado);
					tvPlaca.setText(placaTaxistaAsignado);
					tvModelo.setText(modelo);

					// Same thumbnail as in onResumeFragments, with the file name read from the
					// preferences.
					UrlImageViewHelper.setUrlDrawable(imgTaxista,
									"http://panel.example/th.php?src=/uploads/"
											+ settings.getString("imagenTaxista","") + "&q=80&w=280&h=330&a=t&zc=1&s=1",null,60* 60* 1000);

					break;
					
				// rechazar o cancelar el servicio por parte del app crossdriver
				case TERMINO_CARRERA:
					// Driver rejected the request: the request panel comes back and the socket
					// service stops; this branch does not write estadoPedido.
					if (timer != null) {
						timer.cancel();
					}
					layout_taxiConfirmado.setVisibility(View.GONE);
					ly_clave.setVisibility(View.GONE);
					layout_ubicandoTaxi.setVisibility(View.GONE);
					layout_pedirTaxi.setVisibility(View.VISIBLE);
					Toast.makeText(getBaseContext(),R.string.NO_PUEDE_ATENDER_SOLICITUD, Toast.LENGTH_LONG).show();
					stopService(new Intent(getBaseContext(),ConexionSocket.class));

					break;

				// Position update: redraws both markers from the stored preferences; a missing
				// value is "" here, parseDouble("") throws, and the outer catch swallows it,
				// leaving the map cleared.
				case 4: 
					if (timer != null) 
					{
						timer.cancel();
					}
					// AGENT_TAXI ACTUALIZA LA POSICION
					Log.e(TAG, "RECIBE POSICION ENVIA BRODCAST");
					marcadorGps.setVisibility(View.GONE);
					mapa.clear();
					
					String lastLatPasajero = settings.getString("lastLatPasajero", "");
					String lastLongPasajero = settings.getString("lastLongPasajero", "");
					
					String lastLatTaxista = settings.getString("lastLatTaxistaAsignado", "");
					String lastLongTaxista = settings.getString("lastLongTaxistaAsignado", "");
					
					Log.e(TAG, "RECIBE POSICION  POSICION : " + lastLatTaxista+ " Otras "+ lastLongTaxista);
					
					Log.e(TAG, "RECIBE POSICION DIBUJA MARKER ");
					// AGENT_TAXI CUSTOMER ADD
					mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lastLatTaxista), Double.parseDouble(lastLongTaxista))).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxitx)));
					mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lastLatPasajero), Double.parseDouble(lastLongPasajero))).icon(BitmapDescriptorFactory.fromResource(R.drawable.usuario)));
					break;

				// Rejection that also records TERMINO_CARRERA, so onResumeFragments and the camera
				// listener treat the request as over.
				case 5:
				//Es ejecutado cuando tengo rechazo por parte de la central
					if (timer != null) 
					{
						timer.cancel();
					}
					
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("estadoPedido", TERMINO_CARRERA);
					editor.commit();

					layout_ubicandoTaxi.setVisibility(View.GONE);
					layout_taxiConfirmado.setVisibility(View.GONE);
					layout_pedirTaxi.setVisibility(View.VISIBLE);
					ly_clave.setVisibility(View.GONE);

					Main_activity.this.setTitle(R.string.dondeEstas);
					// SI DETECTO QUE TAXISTA CANCELO EL SERVICIO
					marcadorGps.setVisibility(View.VISIBLE);
					mapa.clear();
					// STOP DE SOCKET PARA ASINCRONOS TAXISTA
					stopService(new Intent(getBaseContext(),ConexionSocket.class));

					// TOAST
					Toast.makeText(getBaseContext(),R.string.NO_PUEDE_ATENDER_SOLICITUD, Toast.LENGTH_LONG).show();
		
					// This task is built with the application context and is not kept in the
					// taxistasCercanos field, so ejecutarTaxiCercanos cannot cancel it.
					TaxistasCercanos taxistasCercanos = new TaxistasCercanos(getApplicationContext(),Double.toString(last_lat),Double.toString(last_long));
					taxistasCercanos.execute();
					
					break;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		isOnPause = false;
		// Registered here and unregistered in onPause, so broadcasts sent while the activity is
		// paused do not reach it; all the listeners below are set again on every resume, replacing
		// the earlier ones.
		registerReceiver(broadcastReceiver, new IntentFilter(ConexionSocket.BROADCAST_ACTION));
		// BOTON ASIGNAR TAXISTA AUTOMATICAMENTE
		btnAsignarTaxistaAuto.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				asignarAutomaticamente();
			}
		});

		Tgcheckfav.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Uses the map centre, not last_lat/last_long, as the favorite's coordinates;
				// checked adds the current address, and unchecked removes the favorite whose id is
				// in idDirFav, that is, the one last picked from the list.
				CameraPosition p = mapa.getCameraPosition();
				Double lat = p.target.latitude;
				Double lon = p.target.longitude;

				if (Tgcheckfav.isChecked()) 
				{
					DireccionFavorita direccionFavorita = new DireccionFavorita(Double.toString(lat), Double.toString(lon),
																				edDireccion.getText().toString(), settings.getString("idUser", ""));
					Solicitudes.direccionesFavoritas(getApplicationContext(), true, direccionFavorita);
				} 
				else
				{
					DireccionFavorita direccionFavorita = new DireccionFavorita(Double.toString(lat), Double.toString(lon),
							edDireccion.getText().toString(), settings.getString("idUser", ""), Integer.toString(idDirFav));
					Solicitudes.direccionesFavoritas(getApplicationContext(),false, direccionFavorita);
				}

			}
		});

		// BOTON CANCELAR TAXI
		btnCancelarTaxi.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Drops a pending request: the state becomes TERMINO_CARRERA, both request
				// services stop, any automatic-assignment task is cancelled and released, and
				// SolicitarAuto.RESPUESTA is set to a cancel marker.
				marcadorGps.setVisibility(View.VISIBLE);
				layout_pedirTaxi.setVisibility(View.VISIBLE);
				layout_ubicandoTaxi.setVisibility(View.GONE);

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("estadoPedido", TERMINO_CARRERA);
				editor.commit();

				stopService(new Intent(getApplicationContext(),ConexionSocket.class));
				stopService(new Intent(getApplicationContext(),EsperarTaxiAutomatico.class));

				if (solicitarAuto != null) {
					solicitarAuto.cancel(true);
					solicitarAuto = null;
				}

				// CANCELAR SERVICIO
				SolicitarAuto.RESPUESTA = "CANCELAR_SERVICIO";
				Log.d(TAG, "Cancelar servicio taxi boton");
				// Reloads nearby drivers, since the request panel is showing again.
				ejecutarTaxiCercanos();
			}
		});

		// BOTON: YA ESTOY ABORDO - si me consulto y ya tenia la direccion especificas
		btn_estoABordo.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// PARAR EL SERVICIO CONEXION SOCKET ESPERAR TAXISTA
				stopService(new Intent(getBaseContext(), ConexionSocket.class));

				// PREFERENCES DEBO CAMBIARLO A 2 PORQUE SIGO DESLIZANDO LOS LAYOUTS
				SharedPreferences.Editor editorCarrra = settings.edit();
				// Passenger is on board: from here on the trip counts as finished for this screen,
				// so map moves search for drivers again.
				editorCarrra.putInt("estadoPedido", TERMINO_CARRERA);
				editorCarrra.commit();

				// CAMBIANDO DE LAYOUTS
				layout_taxiConfirmado.setVisibility(View.GONE);
				layout_pedirTaxi.setVisibility(View.VISIBLE);
				Main_activity.this.setTitle(R.string.dondeEstas);
				marcadorGps.setVisibility(View.VISIBLE);
				ly_clave.setVisibility(View.GONE);
				// SE LIMPIA EL MAPA DE TODO
				mapa.clear();

				// Refreshes nearby drivers around the current centre before the share dialog
				// appears.
				ejecutarTaxiCercanos();

				// DIALOGO PARA COMPARTIR EL VIAJE
				DialogFragment dialogo = new CompartiInfo();
				// The positive answer of this dialog arrives in onDialogoCompartirPositivo.
				dialogo.show(getSupportFragmentManager(), "");

				// AGREGAR ALARMA PARA EL CONTROL DEL SERVICIO
				UtilMainActivity.establecerAlarmaClick(900, Main_activity.this);

			}
		});

		// CANCELAR SERVICIO
		btnCancelarServicio.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The driver's email saved with the request goes into the dialog and comes back as
				// correoTaxista in onDialogoCancelarServicioPositivo.
				DialogFragment dialogFragment = new CancelarServicio(settings.getString("correoConductorPedido", ""));
				dialogFragment.show(getSupportFragmentManager(), "");
			}
		});

		// LLAMAR AL TAXISTA
		btnCallTaxista.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// ACTION_CALL dials straight away rather than opening the dialer, which requires
				// the CALL_PHONE permission.
				String url = "tel:" + settings.getString("telefonoConductorPedido", "").trim();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);
			}
		});

		// CHAT CON EL TAXISTA
		btnChatTaxista.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(getApplicationContext(),ChatActivity.class));
			}
		});

		mapa.setOnCameraChangeListener(new OnCameraChangeListener() 
		{
			@Override
			public void onCameraChange(CameraPosition position) 
			{
				layout_favoritos.setVisibility(View.GONE); // OCULTAR LOS FAVORITOS
				// Map moves are ignored while a request is assigned or pending, so the pickup
				// point and markers stay put.
				int estadoPedido = settings.getInt("estadoPedido", 0);
				if (estadoPedido != TAXI_ASIGNADO && estadoPedido != BUSCANDO_TAXI) 
				{
					// SOLO SI CAMBIARON LATITUD O LONGITUD
					if (last_lat != position.target.latitude || last_long != position.target.longitude) 
					{
						// The first change after a favorite pick is used up here, which keeps the
						// favorite's address and checked toggle.
						if (isOnFavAdd) 
						{
							isOnFavAdd = false;
						}
						else
						{
							// A manual pan clears the favorite toggle, stores the new centre and
							// looks up its address.
							Tgcheckfav.setChecked(false);
							last_lat = position.target.latitude;
							last_long = position.target.longitude;
							
							ejecutarObtenerDireccion();
						}
						// Nearby drivers are refreshed on every centre change, whether it came
						// from a favorite or from panning.
						ejecutarTaxiCercanos();
					}
				}
			}

		});


		// ITEM CLICK: COORDENADAS DE LA DIRECCION FAVORITA
		listFavoritos.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) 
			{
				// Each favorite row is a JSONObject with the keys "latitutd", "longitud", "id" and
				// "direccion"; a missing key throws JSONException before the camera moves, and the
				// catch only prints it.
				JSONObject o = (JSONObject) listFavoritos.getItemAtPosition(position);

				CameraUpdate cameraUpdate = null;
				marcadorGps.setVisibility(View.VISIBLE);
				try 
				{
					last_lat = Double.parseDouble(o.getString("latitutd"));
					last_long = Double.parseDouble(o.getString("longitud"));
					idDirFav = Integer.parseInt(o.getString("id"));

					cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(last_lat, last_long), 15);
					mapa.animateCamera(cameraUpdate);
					openLayout = 0;
					layout_favoritos.setVisibility(View.GONE);

					// Searches for drivers at the favorite's coordinates, which were just stored
					// in last_lat/last_long.
					ejecutarTaxiCercanos();
					Tgcheckfav.setChecked(true);
					edDireccion.setText(o.getString("direccion"));
					isOnFavAdd = true;

				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}

		});

		// AGENT_TAXI : ADD CUSTOMER ITEM LIST
		listTaxistasCercanos.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View arg1, int position, long arg3) 
			{
				// The driver's nickname and name go to the confirmation dialog, and a positive
				// answer reaches onDialogoElegirTaxistaPositivo.
				SELECT_TAXISTA = true;
				String correo = ((ItemTaxista) a.getAdapter().getItem(position)).getNickname();
				String nombre = ((ItemTaxista) a.getAdapter().getItem(position)).getNombre();

				DialogFragment dialogo = new ElegirTaxista(nombre, correo);
				dialogo.show(getSupportFragmentManager(), "");

			}
		});

		// SOLICITAR EL SERVICIO DEL TAXISTA
		btnPedirTaxi.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				UtilMainActivity.Barra(Main_activity.this, 1);
				// VALIDAR ESPACIOS
				String direccion = edDireccion.getText().toString();
				
				// Positions outside the string fall back to a space, so a one-character address
				// reads its missing next-to-last character as ' '.
				char ultimoCaracter = direccion.length() > 0 ? direccion.charAt(direccion.length() - 1) : ' ';
				char penultimoCaracter = direccion.length() > 1 ? direccion.charAt(direccion.length() - 2) : ' ';
				
				String espacioEnBlanco = "" + penultimoCaracter + ultimoCaracter;
				
				// Examples: "Calle 10-" and "Calle 10 " are rejected by their last character,
				// "Calle 10-5" by its next-to-last '-', "A" by its length, and "Calle 10-25"
				// passes.
				Log.d(TAG, "Ultimo caracter: " + ultimoCaracter+ " Penultimo caracter: " + penultimoCaracter);
				
				//SI LA DIRECCION ES MUY CORTA O ALGUNO DE LOS DOS ULTIMOS CARACTERES SON (-) O (" ") MUESTRA ESTE DIALOGO Y SE TERMINA
				if (direccion.length() < 2 || ultimoCaracter == '-' || penultimoCaracter == '-' || ultimoCaracter == ' ' || espacioEnBlanco.equals("  ")) 
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main_activity.this);
					alertDialogBuilder.setCancelable(false)
							.setTitle(R.string.DIRECCION_INCOMPLETA_TITLE)
							.setMessage(R.string.DIRECCION_INCOMPLETA)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int id) 
										{
			
										}
									});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				
				} 
				else 
				{
					int size=0;
					
					// A null adapter counts as zero drivers.
					if (adpt != null) 
					{
						size = adpt.getCount();
					}
					
					if (size > 0) 
					{
						// Lets the user choose manual or automatic selection; the answer comes
						// back through onDialogoElegirManeraSeleccionElegir or
						// onDialogoElegirManeraSeleccionAutomatica.
						DialogFragment dialogo = new ElegirManeraSeleccion(edDireccion.getText().toString());
						dialogo.show(getSupportFragmentManager(), "");
					}
					else
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main_activity.this);
						alertDialogBuilder.setCancelable(false)	
								.setTitle("Lo sentimos :(")
								.setMessage(R.string.NO_TAXEGUROS_CERCA)
								.setNegativeButton("Aceptar",
										new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,int id) 
											{
									
											}
										})
								.setPositiveButton("Volver a intentar",
										new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,int id) 
											{
										
												// Retries the nearby search; the user has to press
												// the request button again afterwards.
												ejecutarTaxiCercanos();
											}
										});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						
					}
				}

			}
		});
	}
	
	

	@Override
	protected void onPause() 
	{
		super.onPause();

		// OCULTAR EL FAVORITO
		layout_favoritos.setVisibility(View.GONE);
		isOnPause = true;
		// Balances the registration in onResume; unregistering a receiver that isn't registered
		// would throw.
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Kept in solicitarAuto so the cancel button can stop it; from HONEYCOMB on, execute() runs
	 * tasks one at a time, so the thread-pool executor lets it run alongside the address and
	 * driver tasks.
	 */
	public void ejecutarTaxiAutomatico(Solicitud solicitud) {
		solicitarAuto = new SolicitarAuto(this, getApplicationContext(), adpt,
				solicitud);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			solicitarAuto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			solicitarAuto.execute();
		}
	}

	public void asignarAutomaticamente() 
	{
		// BUSCANDO_TAXI is stored before anything else, so the camera listener stops reacting to
		// map moves while the request runs.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("estadoPedido", BUSCANDO_TAXI);
		editor.commit();

		SELECT_TAXISTA = false;
		ly_clave.setVisibility(View.GONE);
		lyListaTaxistas.setVisibility(View.GONE);
		layout_pedirTaxi.setVisibility(View.GONE);
		layout_ubicandoTaxi.setVisibility(View.VISIBLE);
		txtViewTittleUbicandoTax.setText(R.string.ESPERANDO_CONFIRMACION);
		tvDirUbicando.setText(" ");
		// Freezes the pickup point used for the passenger marker and for the later TAXI_ASIGNADO
		// handling.
		last_lat_first = last_lat;
		last_long_first = last_long;

		// CAMBIO LA IMAGEN DEL MAPA POR 1 UNICA .png
		mapa.addMarker(new MarkerOptions().position(new LatLng(last_lat_first,last_long_first)).icon(BitmapDescriptorFactory.fromResource(R.drawable.usuario)));
		marcadorGps.setVisibility(View.GONE);

		// The request carries the live centre and the three text fields as typed.
		Solicitud solicitud 	= new Solicitud(last_lat, last_long, edDireccion.getText().toString(), edBarrio.getText().toString(), edInfoAdicional.getText().toString());
		
		//ENVIAR la corrida
		ejecutarTaxiAutomatico(solicitud);
	}

	public void ejecutarObtenerDireccion() {
		// Cancels the previous lookup so that an old centre's late result can't overwrite the
		// newest address; a cancelled AsyncTask does not run onPostExecute.
		if (obtenerDireccion != null) {
			obtenerDireccion.cancel(true);
			obtenerDireccion = null;
		}
		obtenerDireccion = new ObtenerDireccion(getApplicationContext());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			obtenerDireccion.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, last_lat, last_long);
		} else {
			obtenerDireccion.execute(last_lat, last_long);
		}
	}

	public void ejecutarTaxiCercanos() {
		// Only the newest search is kept; an earlier one still running is cancelled before the new
		// task starts.
		if (taxistasCercanos != null) {
			taxistasCercanos.cancel(true);
			taxistasCercanos = null;
		}
		taxistasCercanos = new TaxistasCercanos(this, Double.toString(last_lat),Double.toString(last_long));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taxistasCercanos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taxistasCercanos.execute();
		}

	}

	@Override
	public void onFocusChange(View arg0, boolean arg1) 
	{
		// Runs on both gaining and losing focus in any of the three fields, closing favorites and
		// restoring the normal bar.
		openLayout = 0;
		layout_favoritos.setVisibility(View.GONE);
		marcadorGps.setVisibility(View.VISIBLE);
		UtilMainActivity.Barra(this, 1);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Returning true consumes every editor action; only DONE also hides the keyboard.
		layout_pedirTaxi.setBackgroundColor(Color.TRANSPARENT);
		if (actionId == EditorInfo.IME_ACTION_DONE) 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edInfoAdicional.getWindowToken(), 0);
		}
		return true;
	}

	// AGENGT_TAXI
	@Override
	public void onDialogoCompartirPositivo(DialogFragment dialolgo) {
		// Builds a plain-text share message containing the stored plate, then clears the map and
		// searches for drivers again.
		String placa = settings.getString("placaConductorPedido","");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,"Gracias a @taxeguro voy en un #taxiseguro de placas "+ placa + ". http://bit.ly/19Sz0tw");
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
		
		mapa.clear();
		ejecutarTaxiCercanos();
	}

	// DIALOGO POSITIVO DE CANCELAR SERVICIO
	@Override
	public void onDialogoCancelarServicioPositivo(DialogFragment dialolgo,String correoTaxista) 
	{
		try 
		{
			// The socket payload is a one-element array: [{"nickname": correoTaxista}].
			JSONArray array 	= new JSONArray();
			JSONObject js		= new JSONObject();
			
			js.put("nickname",correoTaxista);
			array.put(js);
			ConexionSocket.socket.emit("cancelaServicio", array);
			ly_clave.setVisibility(View.GONE);
			layout_ubicandoTaxi.setVisibility(View.GONE);
			layout_taxiConfirmado.setVisibility(View.GONE);
			layout_pedirTaxi.setVisibility(View.VISIBLE);
			marcadorGps.setVisibility(View.VISIBLE);

			Main_activity.this.setTitle(R.string.dondeEstas);
			edBarrio.setText("");
			edInfoAdicional.setText("");
			mapa.clear();
			ejecutarTaxiCercanos();
			
			// TERMINO_CARRERA is stored after the UI reset so that map moves search for drivers
			// again.
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("estadoPedido", TERMINO_CARRERA);
			edit.commit();
			stopService(new Intent(getBaseContext(), ConexionSocket.class));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onDialogoElegirTaxistaPositivo(DialogFragment dialolgo,String mail) 
	{
		// The flag is set before the network check; the countdown's onFinish sets it back to false
		// on a timeout.
		ConexionSocket.checkButton = true;
		// ENVIO A taxeguro socket
		if (UtilMainActivity.isNetworkAvailable(getApplicationContext()))
		{
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("estadoPedido", BUSCANDO_TAXI);
			editor.commit();

			openLayout = 0;
			lyListaTaxistas.setVisibility(View.GONE);
			layout_pedirTaxi.setVisibility(View.GONE);
			layout_ubicandoTaxi.setVisibility(View.VISIBLE);
			txtViewTittleUbicandoTax.setText(R.string.ESPERANDO_CONFIRMACION);
			tvDirUbicando.setText(" ");
			// Freezes the pickup point for the passenger marker, as asignarAutomaticamente does.
			last_lat_first = last_lat;
			last_long_first = last_long;

			Intent service = new Intent(this, ConexionSocket.class);
			
			service.putExtra("latitud", last_lat);
			service.putExtra("longitud", last_long);
			service.putExtra("dir", edDireccion.getText().toString());
			service.putExtra("barrio", edBarrio.getText().toString());
			service.putExtra("info_ad",edInfoAdicional.getText().toString());
			service.putExtra("nickname", mail);

			// AGENT_TAXI CUSTOMER CALL METODO DE PRUEBA
			for (int y = 0; y < adpt.getCount(); y++) 
			{
				ItemTaxista taxista = adpt.getItem(y);
				if (taxista.getNickname().equalsIgnoreCase(mail)) 
				{
					// The map is cleared only on a matching nickname, so with no match the old
					// markers stay under the new passenger marker.
					mapa.clear();
					mapa.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(taxista.getLatitud()), Double.parseDouble(taxista.getLongitud() ))).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxitx)));
				}
			}
			mapa.addMarker(new MarkerOptions().position(new LatLng(last_lat_first, last_long_first)).icon(BitmapDescriptorFactory.fromResource(R.drawable.usuario)));
			marcadorGps.setVisibility(View.GONE);

			// The service starts only when both coordinates are non-zero, that is, once a centre
			// has been recorded; otherwise the waiting panel still shows and the countdown still
			// runs.
			if (last_lat != 0 && last_long != 0){
				startService(service);
			}

			// 20000 ms timeout with a 1 ms tick interval; onTick is empty, so only onFinish has an
			// effect.
			timer = new MyCounter(20000, 1);
			timer.start();
		} 
		else 
		{
			Toast.makeText(this, R.string.SIN_CONEXION_INTERNET, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDialogoElegirManeraSeleccionElegir(DialogFragment dialolgo) {
		// Mode 1 makes Back close the list rather than leave the activity.
		isListaTaxistas = true;
		openLayout = 1;
		lyListaTaxistas.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDialogoElegirManeraSeleccionAutomatica(DialogFragment dialolgo) {
		asignarAutomaticamente();
	}

	/**
	 * Inner countdown that gives up a manual request still waiting for an answer; as an inner
	 * class it reads the activity's settings and panels directly.
	 */
	public class MyCounter extends CountDownTimer {
		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// SI SIGUE BUSCANDO TAXI AL TERMINAR EL TIEMPO, SE CANCELA LA SOLICITUD
		@Override
		public void onFinish() {
			// The default TAXI_ASIGNADO means a missing key is not treated as a pending request;
			// when the driver answered in time, the broadcast has already cancelled this timer.
			if (settings.getInt("estadoPedido", TAXI_ASIGNADO) == BUSCANDO_TAXI) {
				ConexionSocket.checkButton = false;
				layout_pedirTaxi.setVisibility(View.VISIBLE);
				layout_ubicandoTaxi.setVisibility(View.GONE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("estadoPedido", TERMINO_CARRERA);
				edit.commit();
				stopService(new Intent(Main_activity.this,ConexionSocket.class));

				Toast.makeText(getBaseContext(),
						"El taxista no puede atender tu solicitud",Toast.LENGTH_LONG).show();

			}

			timer.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
		}
	}
}
