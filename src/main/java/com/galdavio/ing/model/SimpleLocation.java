/*
 * Holds a longitude and latitude pair. It is Serializable because Message stores it in a
 * serialized column, and LocationAdapter builds it from a JSON array.
 */
package com.galdavio.ing.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

public class SimpleLocation implements Serializable {

	/**
	 * Takes longitude first, matching the [lng, lat] order that LocationAdapter reads.
	 */
	public SimpleLocation(double lng, double lat) {
		setLatitude(lat);
		setLongitude(lng);
	}
	
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	private double longitude = 0;
	private double latitude = 0;
	
	public static class LocationAdapter implements JsonDeserializer<SimpleLocation> {
 
		@Override
		public SimpleLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			SimpleLocation location;
			try {
				// Expects [longitude, latitude]; for example, [120.5, 30.2] gives longitude 120.5
				// and latitude 30.2. Any failure, such as a non-array or fewer than two items,
				// gives (0, 0) instead of an exception.
				JsonArray array = json.getAsJsonArray();
				location = new SimpleLocation(array.get(0).getAsDouble(), array.get(1).getAsDouble());
			} catch (Exception e) {
				location = new SimpleLocation(0,0);
			}
				
			return location;
		}
		
	};
}
