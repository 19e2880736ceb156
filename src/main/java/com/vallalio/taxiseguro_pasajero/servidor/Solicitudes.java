/*
 * Sends the passenger app's account and favourite-address requests to the server through
 * HttpClientCustom.post and turns each reply into UI feedback. E-mail sign-up, Facebook or Google
 * sign-up, and e-mail login each show a blocking progress dialog. On success they save the same
 * five session keys to the default SharedPreferences, open Main_activity and finish the calling
 * activity. Password change and adding or removing a favourite only show a toast with the outcome.
 * Every method returns at once and results arrive later in the handler callbacks, so callers
 * cannot rely on the preferences being updated when a call returns.
 */
package com.vallalio.taxiseguro_pasajero.servidor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallalio.taxiseguro_pasajero.LoginActivity;
import com.vallalio.taxiseguro_pasajero.Main_activity;
import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.objetos.DireccionFavorita;
import com.vallalio.taxiseguro_pasajero.objetos.Registro;
import com.vallalio.taxiseguro_pasajero.objetos.UtilMainActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; each call builds its own params, dialog and handler, so calls share
 * nothing but the default preferences file.
 */
public class Solicitudes {

	/**
	 * Registers an e-mail account from four Registro fields; the reply must be a JSON object whose
	 * idUser holds the new id.
	 */
	public static void newUser(final Activity activity,
			final Context context, final Registro registro) {
		// Indeterminate dialog (last argument true) built on the passed context rather than the
		// activity, so that context must be able to host a window.
		final ProgressDialog progDailog = ProgressDialog.show(context,
				"Creando Perfil", "Un momento por favor...", true);
		final SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		RequestParams params2 = new RequestParams();
		params2.put("password", registro.getPassword());
		params2.put("name", registro.getNombreCompleto());
		params2.put("email", registro.getCorreo());
		params2.put("phone", registro.getNoCelular());
		// The post is asynchronous: newUser returns before either callback runs, with the dialog
		// still showing.
		HttpClientCustom.post("/newUser", params2,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// Dismissed before parsing so every outcome, including the
						// already-registered toast and the JSON error path, leaves no dialog on
						// screen.
						progDailog.dismiss();
						try {
							JSONObject result = new JSONObject(response);

							// "-1" means the e-mail is already registered
							if (!result.getString("idUser").equals("-1")) {
								// Stores the server id under both id_usuario and idUser; name and
								// e-mail come from the form, not from the reply.
								SharedPreferences.Editor editor = share.edit();
								editor.putBoolean("isLogedIn",
										true);
								editor.putString(
										"id_usuario",
										result.getString("idUser"));
								editor.putString("nombre",
										registro.getNombreCompleto());
								editor.putString("correo",
										registro.getCorreo());
								editor.putString("idUser",
										result.getString("idUser"));
								// commit writes synchronously, so the session is on disk before
								// Main_activity starts and can be read there.
								editor.commit();
								Intent i = new Intent(context,
										Main_activity.class);
								activity.startActivity(i);
								progDailog.dismiss();
								// Finishing removes the sign-up screen, so Back from Main_activity
								// does not return to it.
								activity.finish();
							} else {
								Toast.makeText(context, "Este correo electronico ya se encuentra registrado",
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							// Reached when the body is not JSON or lacks idUser, for example an
							// HTML error page sent with a success status.
							Log.w("newUser", e + "");
							Toast.makeText(context, "Error al crear perfil, intentalo de nuevo mas tarde", Toast.LENGTH_LONG)
									.show();
						}

					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						// Covers connection errors and non-success HTTP statuses; the user sees
						// the same message as for an unreadable reply.
						super.onFailure(arg0, arg1);
						progDailog.dismiss();
						Toast.makeText(context, "Error al crear perfil, intentalo de nuevo mas tarde", Toast.LENGTH_LONG)
								.show();
					}

				});
	}

    /**
     * Registers or logs in a social account; LoginActivity.LOG_REGISTER, compared
     * case-insensitively, picks the endpoint and id parameter. Example: "facebook" posts to
     * /newUserFacebook with id_facebook set to id. Any other value sends nothing and shows no
     * dialog.
     */
    public static void mandardatos(final Activity activity, final Context context, final String nombre, final String email, final String id) {
        final SharedPreferences share = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (LoginActivity.LOG_REGISTER.equalsIgnoreCase("FACEBOOK")) {
            Log.e("..", "************FACEBOOK**************");
            Log.e("..", "************email**************" + email);

            RequestParams params2 = new RequestParams();
            params2.put("name", nombre);
            params2.put("email", email);
            params2.put("id_facebook", id);
            final ProgressDialog progDailog = ProgressDialog.show(activity,
                    "Iniciando Sesion", "Un momento por favor...", true);
            HttpClientCustom.post("/newUserFacebook", params2,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            // Same idUser contract as newUser, where "-1" means refused, but the
                            // stored name and e-mail come from this method's arguments.
                            try {
                                JSONObject result = new JSONObject(response);

                                if (!result.getString("idUser").equals("-1")) {
                                    SharedPreferences.Editor editor = share.edit();
                                    editor.putBoolean("isLogedIn",
                                            true);
                                    editor.putString(
                                            "id_usuario",
                                            result.getString("idUser"));
                                    editor.putString("nombre", nombre);
                                    editor.putString("correo", email);
                                    editor.putString("idUser",
                                            result.getString("idUser"));
                                    editor.commit();
                                    Intent i = new Intent(context,
                                            Main_activity.class);
                                    // Dismissed before the activity finishes so the dialog is not
                                    // left attached to a closing window.
                                    progDailog.dismiss();
                                    activity.startActivity(i);
                                    activity.finish();

                                } else {
                                    progDailog.dismiss();
                                    Toast.makeText(context,
                                            R.string.USUARIO_YA_REGISTRADO,
                                            Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                // A parse error only closes the dialog; unlike newUser, no message
                                // is shown.
                                progDailog.dismiss();
                            }

                        }

                        @Override
                        public void onFailure(Throwable arg0, String arg1) {
                            super.onFailure(arg0, arg1);
                            // A network or HTTP failure closes the dialog with no message.
                            progDailog.dismiss();

                        }

                    });
        } else if (LoginActivity.LOG_REGISTER.equalsIgnoreCase("GOOGLE")) {
            // Mirrors the Facebook branch; only the endpoint /newUserGPlus and the parameter
            // id_google differ.
            Log.e("..", "************GOOGLE**************");
            Log.e("..", "************email**************" + email);

            RequestParams params2 = new RequestParams();
            params2.put("name", nombre);
            params2.put("email", email);
            params2.put("id_google", id);
            final ProgressDialog progDailog = ProgressDialog.show(activity,
                    "Iniciando Sesion", "Un momento por favor...", true);

            HttpClientCustom.post("/newUserGPlus", params2,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject result = new JSONObject(response);

                                if (!result.getString("idUser").equals("-1")) {
                                    SharedPreferences.Editor editor = share.edit();
                                    editor.putBoolean("isLogedIn",
                                            true);
                                    editor.putString(
                                            "id_usuario",
                                            result.getString("idUser"));
                                    editor.putString("nombre", nombre);
                                    editor.putString("correo", email);
                                    editor.putString("idUser",
                                            result.getString("idUser"));
                                    editor.commit();
                                    Intent i = new Intent(context,
                                            Main_activity.class);
                                    progDailog.dismiss();
                                    activity.startActivity(i);
                                    activity.finish();

                                } else {
                                    progDailog.dismiss();
                                    Toast.makeText(context,
                                            R.string.USUARIO_YA_REGISTRADO,
                                            Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                progDailog.dismiss();
                            }

                        }

                        @Override
                        public void onFailure(Throwable arg0, String arg1) {
                            super.onFailure(arg0, arg1);
                            progDailog.dismiss();
                        }

                    });

        }
    }

	/**
	 * Expects a reply shaped {"response":[...]} listing matching users, each with id, name and
	 * email fields.
	 */
	public static void loginUser(final Activity activity, final Context context,
			String correo, String password) {
		RequestParams params = new RequestParams();
		params.put("email", correo);
		params.put("password", password);
		final ProgressDialog progDailog = ProgressDialog.show(activity,
				"Iniciando Sesion", "Un momento por favor...", true);
		final SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		HttpClientCustom.post("/loginUser", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonDataResp = new JSONObject(response);
							// getJSONArray throws JSONException when "response" is missing or not
							// an array, which leads to the server-error toast.
							JSONArray ob = jsonDataResp
									.getJSONArray("response");
							Log.e("loginUser", "RESPUESTA LOGIN: " + response);
							// one matching user means valid credentials, none means invalid
							if (ob.length() == 1) {
								JSONObject jobject = ob.getJSONObject(0);
								SharedPreferences.Editor editor = share.edit();
								editor.putBoolean("isLogedIn",
										true);
								// Unlike the sign-up paths, the stored name and e-mail come from
								// the server record, not from what was typed.
								editor.putString("id_usuario", jobject.getString("id"));
								editor.putString("nombre", jobject.getString("name"));
								editor.putString("correo", jobject.getString("email"));
								editor.putString("idUser", jobject.getString("id"));
								editor.commit();
								Intent i = new Intent(context,
										Main_activity.class);
								progDailog.dismiss();
								activity.startActivity(i);
								activity.finish();
							} else if (ob.length() == 0) {
								// An empty array means the credentials matched no user, so the
								// dialog closes and the invalid-user toast is shown.
								progDailog.dismiss();

								Toast.makeText(context,
										R.string.USUARIO_INVALIDO,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							// Covers malformed bodies and a user entry missing id, name or email,
							// checked before anything is committed.
							e.printStackTrace();
							progDailog.dismiss();
							Toast.makeText(context,
									R.string.ERROR_SERVIDOR, Toast.LENGTH_LONG)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						progDailog.dismiss();
						Toast.makeText(context,
								R.string.ERROR_SERVIDOR, Toast.LENGTH_LONG)
								.show();
					}

				});
	}
	
	/**
	 * Changes the password of user idUser with no dialog and no navigation; the only feedback is a
	 * toast.
	 */
	public static void updatePasswordUser(final Context context, String idUser, String newPassword ){
		RequestParams params = new RequestParams();
		params.put("password", newPassword);
		params.put("id", idUser);
		HttpClientCustom.post("/updatePasswordUser", params,
				new JsonHttpResponseHandler() {

					
					// This overload runs only when the reply parses as a JSON object; its content
					// is not checked, so any such reply counts as success.
					@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						Toast.makeText(context,
								R.string.CONTRASENA_ACTUALIZADA, Toast.LENGTH_LONG).show();
					}

					
					@Override
					public void onFailure(Throwable arg0, JSONObject arg1) {
						super.onFailure(arg0, arg1);
						Toast.makeText(context,
								R.string.FALLO_CAMBIO_CONTRASENA, Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * seleccionado is unboxed in the if, so passing null throws NullPointerException before any
	 * request is made.
	 */
	public static void direccionesFavoritas(final Context context,
			Boolean seleccionado, final DireccionFavorita direccionFavorita) {
		// selected: add the address to favourites; otherwise remove it
		if (seleccionado) {
			RequestParams params = new RequestParams();
			// Adding sends the owner id, address text and coordinates; the server assigns the
			// favourite's own id.
			params.put("id_own", direccionFavorita.getIdUsuario());
			params.put("direccion", direccionFavorita.getDireccion());
			params.put("latitutd", direccionFavorita.getLatitud());
			params.put("longitud", direccionFavorita.getLongitud());

			// Connectivity is checked after the params are built but before posting; when offline
			// only a toast appears and nothing is sent.
			if (UtilMainActivity.isNetworkAvailable(context)) {
				HttpClientCustom.post("/newfavAdress", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String response) {
								// Any successful HTTP reply counts as added; the body is ignored.
								Toast.makeText(context,
										R.string.ANADIDOFAVORITOS,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(Throwable arg0, String arg1) {
								super.onFailure(arg0, arg1);
								Toast.makeText(context,
										R.string.ERROR_LISTADO_FAVORITOS,
										Toast.LENGTH_SHORT).show();
							}
						});

			} else {
				Toast.makeText(context, R.string.SIN_CONEXION_INTERNET,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			RequestParams params = new RequestParams();
			// Removal identifies the row only by its favourite-address id, not by the owner.
			params.put("id", direccionFavorita.getIdDireccionFavoritos());

			// Same offline guard as the add path, so nothing is queued for a later retry.
			if (UtilMainActivity.isNetworkAvailable(context)) {
				HttpClientCustom.post("/deletefavAdress", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String response) {
								// Success is judged by HTTP status alone, as for adding.
								Toast.makeText(context,
										R.string.DIRECCION_ELIMINADA,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(Throwable arg0, String arg1) {
								super.onFailure(arg0, arg1);
								Toast.makeText(context,
										R.string.ERROR_ELIMINAR_DIRECCION,
										Toast.LENGTH_SHORT).show();
							}
						});
			} else {
				Toast.makeText(context, R.string.SIN_CONEXION_INTERNET,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
