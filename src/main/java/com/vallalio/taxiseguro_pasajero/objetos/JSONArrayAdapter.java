/*
 * A BaseAdapter over a JSONArray. The count is the array length, and each item is the object at
 * that position. Each row shows that object's values under the "from" keys in the TextViews with
 * the matching "to" ids; the two arrays are paired by index.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list over a JSON array: each row's "to" views show the "from" values of its object, and the
 * row's id is the number under idKey.
 */
public class JSONArrayAdapter extends BaseAdapter {
	private Context context;
	private JSONArray array;
	private int layout;
	private String[] from;
	private int[] to;
	private String idKey;

	public JSONArrayAdapter(Context context, JSONArray array, int layout, String[] from, int[] to, String idKey) {
		this.context = context;
		this.array = array;
		this.layout = layout;
		this.from = from;
		this.to = to;
		this.idKey = idKey;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject returns null when the element at that position is not a JSON object.
		return array.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// optLong returns 0 when the key is missing or not numeric, so all such rows share id 0.
		return getItem(position).optLong(idKey);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(context).inflate(layout, parent, false);
		for (int i = 0; i < from.length; i++)
			((TextView) view.findViewById(to[i])).setText(getItem(position).optString(from[i]));
		return view;
	}
}
