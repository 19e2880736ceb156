// Stand-in for HoloEverywhere's Toast: the platform's toast, made and shown on the calling thread.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast {
	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	private final Context context;
	private final CharSequence text;
	private final int duration;

	private Toast(Context context, CharSequence text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return new Toast(context, text, duration);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return new Toast(context, context.getText(resId), duration);
	}

	public void show() {
		android.widget.Toast.makeText(context, text, duration).show();
	}
}
