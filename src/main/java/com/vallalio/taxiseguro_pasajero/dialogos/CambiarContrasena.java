/*
 * Shows a dialog with one masked password field. On the change button, the typed text goes to
 * Solicitudes.updatePasswordUser together with the id saved under "idUser"; empty text is not
 * sent. Cancel only closes the dialog.
 */
package com.vallalio.taxiseguro_pasajero.dialogos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.vallalio.taxiseguro_pasajero.R;
import com.vallalio.taxiseguro_pasajero.servidor.Solicitudes;

import org.holoeverywhere.preference.PreferenceManager;

/**
 * Asks for the new password of the signed-in user and sends it; an empty one is not sent.
 */
public class CambiarContrasena {

	/**
	 * context is used for the request and for reading preferences; activity builds the field and
	 * the dialog.
	 */
	public static void changePassword(final Context context, Activity activity) {
		final EditText etContrasena = new EditText(activity);
		etContrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etContrasena.setHint(R.string.nuevaContrasena);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.cambiarContrasena)
				.setView(etContrasena)
				.setPositiveButton(R.string.cambiar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String contrasena = etContrasena.getText().toString();
						// The text is compared as typed, so a password of only spaces is still
						// sent.
						if (!contrasena.equals(""))
							Solicitudes.updatePasswordUser(context,
									PreferenceManager.getDefaultSharedPreferences(context).getString("idUser", ""),
									contrasena);
					}
				})
				.setNegativeButton(R.string.cancelar, null).show();
	}
}
