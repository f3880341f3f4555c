/*
 * Saves and restores the measurement history as a Moshi JSON list in the app's default
 * SharedPreferences under one fixed key. load returns a fresh empty list when nothing is stored or
 * when the stored JSON cannot be parsed, so callers never need to tell those cases apart.
 */
package com.welnemex.amx.datamodel;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Datastore {
	private interface Keys{
		String DESCRIPTORS_KEY = "descriptors";
		String MEASUREMENT_HISTORY = "measurement_history";
	}

	public static void store(Context context, List<Measurement> measurements) {
		store(context,Types.newParameterizedType(List.class, Measurement.class), measurements, Keys.MEASUREMENT_HISTORY);
	}

	private static <T> List<T> load(Context context, Class<T> clazz, String key){
		String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key,null);
		// A missing key yields null, which becomes an empty list.
		if(json == null) {
			return new ArrayList<>();
		}
		try {
			ParameterizedType type = Types.newParameterizedType(List.class,clazz);
			return (List<T>) new Moshi.Builder().build().adapter(type).fromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	private static <T> void store(Context context, Type type, List<T> data, String key){
		String json = new Moshi.Builder().build().adapter(type).toJson(data);
		// apply() writes asynchronously, so a load immediately afterwards reads the in-memory
		// preferences rather than waiting for the disk.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key,json).apply();
	}
	public static List<Measurement> loadMeasurements(Context context){
		return load(context,Measurement.class,Keys.MEASUREMENT_HISTORY);
	}
}
