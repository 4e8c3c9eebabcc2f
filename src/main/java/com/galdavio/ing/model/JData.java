/*
 * Contract for models that turn themselves into JSON and can be rebuilt from it.
 */
package com.galdavio.ing.model;

/**
 * A model read from and written to the server's JSON.
 */
public interface JData {

    String jsonString();

    /**
     * Returns the parsed object (which may be a new instance, not this one), or null.
     */
    Object parseJson(String json);
}
