/*
 * A dialog fragment that asks whether to request the named driver. "si" passes that driver's email
 * to the hosting activity's ElegirTaxistaListener, and "no" only closes the dialog.
 */
package com.vallalio.taxiseguro_pasajero.dialogos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallalio.taxiseguro_pasajero.R;

/**
 * Confirms the request to the driver chosen from the list.
 */
public class ElegirTaxista extends DialogFragment {
	private String nombre, correo;

	public interface ElegirTaxistaListener {
		void onDialogoElegirTaxistaPositivo(DialogFragment dialogo, String correo);
	}

	public ElegirTaxista(String nombre, String correo) {
		this.nombre = nombre;
		this.correo = correo;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires the hosting activity to implement ElegirTaxistaListener.
		final ElegirTaxistaListener listener = (ElegirTaxistaListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.solicitarA, nombre))
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogoElegirTaxistaPositivo(ElegirTaxista.this, correo);
					}
				})
				.setNegativeButton(R.string.no, null).create();
	}
}
