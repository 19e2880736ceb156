/*
 * Signs the passenger in or up, either by email and password or through a Facebook session or a
 * Google+ account, and records the way used in the static LOG_REGISTER. A saved sign-in skips this
 * screen and opens Main_activity at once. Each button sets LOG_REGISTER before its request. The
 * account data goes to Solicitudes, which gets this activity both as context and as activity. The
 * Google path goes on asynchronously in onConnected once mPlusClient connects.
 */
package com.vallalio.taxiseguro_pasajero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.vallalio.taxiseguro_pasajero.objetos.Registro;
import com.vallalio.taxiseguro_pasajero.servidor.Solicitudes;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.Toast;

public class LoginActivity extends Activity implements View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	// "SYSTEM", "FACEBOOK" o "GOOGLE": la cuenta con la que se inicio sesion
	public static String LOG_REGISTER = "";
	/**
	 * Public and static, so it outlives this activity instance. It is replaced each time onCreate
	 * shows the form.
	 */
	public static PlusClient mPlusClient;
	private EditText etCorreo, etContrasena, etNombreRegistro, etCorreoRegistro, etCelularRegistro,
			etContrasenaRegistro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CON SESION GUARDADA SE ABRE EL MAPA DIRECTAMENTE
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isLogedIn", false)) {
			if (LOG_REGISTER.equals(""))
				LOG_REGISTER = "SYSTEM";
			startActivity(new Intent(this, Main_activity.class));
			// The return skips setContentView, so on this path the form views and mPlusClient are
			// never set for this instance.
			finish();
			return;
		}

		setContentView(R.layout.activity_login);
		etCorreo = (EditText) findViewById(R.id.etCorreo);
		etContrasena = (EditText) findViewById(R.id.etContrasena);
		etNombreRegistro = (EditText) findViewById(R.id.etNombreRegistro);
		etCorreoRegistro = (EditText) findViewById(R.id.etCorreoRegistro);
		etCelularRegistro = (EditText) findViewById(R.id.etCelularRegistro);
		etContrasenaRegistro = (EditText) findViewById(R.id.etContrasenaRegistro);
		findViewById(R.id.btnIngresar).setOnClickListener(this);
		findViewById(R.id.btnRegistrar).setOnClickListener(this);
		findViewById(R.id.btnFacebook).setOnClickListener(this);
		findViewById(R.id.btnGoogle).setOnClickListener(this);

		// The client is only built here. It connects only when btnGoogle is pressed.
		mPlusClient = new PlusClient(this, this, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnIngresar:
			LOG_REGISTER = "SYSTEM";
			Solicitudes.loginUser(this, this, etCorreo.getText().toString(), etContrasena.getText().toString());
			break;
		case R.id.btnRegistrar:
			LOG_REGISTER = "SYSTEM";
			Solicitudes.newUser(this, this, new Registro(etNombreRegistro.getText().toString(),
					etCorreoRegistro.getText().toString(), etCelularRegistro.getText().toString(),
					etContrasenaRegistro.getText().toString()));
			break;
		case R.id.btnFacebook:
			LOG_REGISTER = "FACEBOOK";
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, Exception exception) {
					// On a session, the user name, email and id go to mandardatos in the same
					// order the Google path uses; with no session only an error toast is shown.
					if (session != null)
						Solicitudes.mandardatos(LoginActivity.this, LoginActivity.this, session.getUserName(),
								session.getUserEmail(), session.getUserId());
					else
						Toast.makeText(LoginActivity.this, R.string.ERROR_FACEBOOK, Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case R.id.btnGoogle:
			LOG_REGISTER = "GOOGLE";
			mPlusClient.connect();
			break;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Person persona = mPlusClient.getCurrentPerson();
		// The display name, the account name and the person id fill the same three places that
		// Facebook's user name, email and id fill.
		Solicitudes.mandardatos(this, this, persona.getDisplayName(), mPlusClient.getAccountName(), persona.getId());
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// LOG_REGISTER keeps the "GOOGLE" value set on the click even though the connection
		// failed.
		Toast.makeText(this, R.string.ERROR_GOOGLE, Toast.LENGTH_SHORT).show();
	}
}
