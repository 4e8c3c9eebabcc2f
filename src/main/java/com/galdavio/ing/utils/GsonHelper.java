/*
 * Builds one Gson on first use and returns that same instance afterwards; synchronized on the
 * class so two threads can't build two. Only @Expose fields are read or written, so a model field
 * without @Expose is left out of the JSON.
 */
package com.galdavio.ing.utils;

import android.net.Uri;

import com.galdavio.ing.model.SimpleLocation;
import com.galdavio.ing.model.UriDeserializer;
import com.galdavio.ing.model.UriSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

    private static Gson sGson;

    /**
     * Shared Gson: only @Expose fields, Uri as its string, SimpleLocation from [lng, lat].
     */
    public static synchronized Gson getDefault() {
        if (sGson == null) {
            // Hierarchy adapters are needed because real Uri objects are instances of subclasses
            // of the abstract Uri.
            sGson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeHierarchyAdapter(Uri.class, new UriSerializer())
                    .registerTypeHierarchyAdapter(Uri.class, new UriDeserializer())
                    .registerTypeAdapter(SimpleLocation.class, new SimpleLocation.LocationAdapter())
                    .create();
        }
        return sGson;
    }
}
