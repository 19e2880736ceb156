/*
 * A dialog fragment whose share button calls onDialogoCompartirPositivo on the hosting activity;
 * "no" only closes it.
 */
package com.vallalio.taxiseguro_pasajero.dialogos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallalio.taxiseguro_pasajero.R;

/**
 * Offers to share the trip once the passenger is on board.
 */
public class CompartiInfo extends DialogFragment {

	public interface CompartirInfoListener {
		void onDialogoCompartirPositivo(DialogFragment dialogo);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity must implement CompartirInfoListener, or this cast throws
		// ClassCastException when the dialog is created.
		final CompartirInfoListener listener = (CompartirInfoListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.compartirViaje)
				.setPositiveButton(R.string.compartir, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogoCompartirPositivo(CompartiInfo.this);
					}
				})
				.setNegativeButton(R.string.no, null).create();
	}
}
