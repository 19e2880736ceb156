/*
 * A dialog fragment that asks whether to cancel. "si" hands the driver's email back to the hosting
 * activity through CancelarServicioListener, and "no" only closes the dialog.
 */
package com.vallalio.taxiseguro_pasajero.dialogos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallalio.taxiseguro_pasajero.R;

/**
 * Confirms the cancellation of the service of the assigned driver.
 */
public class CancelarServicio extends DialogFragment {
	private String correoTaxista;

	public interface CancelarServicioListener {
		void onDialogoCancelarServicioPositivo(DialogFragment dialogo, String correoTaxista);
	}

	/**
	 * The email is kept only to be passed unchanged to the listener.
	 */
	public CancelarServicio(String correoTaxista) {
		this.correoTaxista = correoTaxista;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity must implement CancelarServicioListener, or this cast throws
		// ClassCastException while the dialog is built.
		final CancelarServicioListener listener = (CancelarServicioListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.confirmarCancelar)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogoCancelarServicioPositivo(CancelarServicio.this, correoTaxista);
					}
				})
				.setNegativeButton(R.string.no, null).create();
	}
}
