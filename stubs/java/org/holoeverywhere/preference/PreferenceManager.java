// Stand-in for HoloEverywhere's PreferenceManager: the app's default preferences of the platform.
package org.holoeverywhere.preference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import android.content.Context;

public class PreferenceManager {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		final android.content.SharedPreferences preferences = android.preference.PreferenceManager
				.getDefaultSharedPreferences(context);
		return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
				new Class<?>[] { SharedPreferences.class }, (proxy, method, args) -> {
					try {
						return method.invoke(preferences, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
