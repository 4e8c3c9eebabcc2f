/*
 * Writes an android Uri to Gson as a JSON string of uri.toString(), the form UriDeserializer reads
 * back.
 */
package com.galdavio.ing.model;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriSerializer implements JsonSerializer<Uri> {

    @Override
    public JsonElement serialize( Uri uri, Type type, JsonSerializationContext jsonSerializationContext ) {
        return new JsonPrimitive( uri.toString() );
    }

}
