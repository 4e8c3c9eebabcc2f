/*
 * Lets Gson read an android Uri from a JSON string through Uri.parse, the inverse of
 * UriSerializer's toString output.
 */
package com.galdavio.ing.model;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UriDeserializer implements JsonDeserializer<Uri> {


    @Override
    public Uri deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext ) throws JsonParseException {
        return Uri.parse( jsonElement.getAsString() );
    }
}
