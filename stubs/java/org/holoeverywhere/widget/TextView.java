// Stand-in for HoloEverywhere's TextView: the platform's one.
package org.holoeverywhere.widget;

import android.content.Context;

public class TextView extends android.widget.TextView {

	public TextView(Context context) {
		super(context);
	}
}
