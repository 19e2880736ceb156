/*
 * A dialog fragment that shows the given address under the question. The positive button reports
 * the choice from the list and the negative one the automatic choice, both to the hosting activity
 * through ElegirManeraSeleccionListener.
 */
package com.vallalio.taxiseguro_pasajero.dialogos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallalio.taxiseguro_pasajero.R;

/**
 * Asks how to choose the taxi for the address: from the list of nearby taxis, or automatically.
 */
public class ElegirManeraSeleccion extends DialogFragment {
	private String direccion;

	/**
	 * One button press calls exactly one of these two methods. Closing the dialog any other way
	 * calls neither, since no cancel listener is set.
	 */
	public interface ElegirManeraSeleccionListener {
		void onDialogoElegirManeraSeleccionElegir(DialogFragment dialogo);

		void onDialogoElegirManeraSeleccionAutomatica(DialogFragment dialogo);
	}

	public ElegirManeraSeleccion(String direccion) {
		this.direccion = direccion;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity must implement ElegirManeraSeleccionListener, or this cast throws
		// ClassCastException.
		final ElegirManeraSeleccionListener listener = (ElegirManeraSeleccionListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.comoElegir)
				.setMessage(direccion)
				.setPositiveButton(R.string.elegirLista, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogoElegirManeraSeleccionElegir(ElegirManeraSeleccion.this);
					}
				})
				.setNegativeButton(R.string.automatico, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onDialogoElegirManeraSeleccionAutomatica(ElegirManeraSeleccion.this);
					}
				}).create();
	}
}
