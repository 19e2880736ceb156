/*
 * An ArrayAdapter that inflates the given row layout for each ItemTaxista and fills four
 * TextViews: the name, the plate, the make and model joined by a space, and the distance with "
 * km" added. A recycled row is reused, and all four texts are set again each time, so no value
 * from an earlier row remains.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallalio.taxiseguro_pasajero.R;

/**
 * The list of nearby taxis: name, plate, make and model, and distance of each.
 */
public class CustomAdapter extends ArrayAdapter<ItemTaxista> {
	private int layout;

	public CustomAdapter(Context context, int layout, List<ItemTaxista> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ItemTaxista item = getItem(position);
		((TextView) view.findViewById(R.id.tvNombreTaxista)).setText(item.getNombre());
		((TextView) view.findViewById(R.id.tvPlacaTaxista)).setText(item.getPlaca());
		((TextView) view.findViewById(R.id.tvCarroTaxista)).setText(item.getMarca() + " " + item.getModelo());
		((TextView) view.findViewById(R.id.tvDistanciaTaxista)).setText(item.getDistancia() + " km");
		return view;
	}
}
