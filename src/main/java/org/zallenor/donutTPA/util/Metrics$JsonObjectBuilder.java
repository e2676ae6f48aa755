/*
 * Builds JSON object text by appending key:value pairs to one StringBuilder. Gson's JsonPrimitive
 * quotes and escapes keys and string values, while numbers, int arrays and nested objects are
 * appended as given. build() adds the closing brace only to its result, so more fields may still
 * follow.
 */
package org.zallenor.donutTPA.util;

import com.google.gson.JsonPrimitive;

/**
 * Builds the JSON text of a chart, one field at a time.
 */
public class Metrics$JsonObjectBuilder {

    private final StringBuilder builder = new StringBuilder("{");

    public Metrics$JsonObjectBuilder appendField(String key, String value) {
        return appendRaw(key, new JsonPrimitive(value).toString());
    }

    public Metrics$JsonObjectBuilder appendField(String key, int value) {
        return appendRaw(key, String.valueOf(value));
    }

    public Metrics$JsonObjectBuilder appendField(String key, int[] values) {
        StringBuilder array = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            array.append(i == 0 ? "" : ",").append(values[i]);
        }
        return appendRaw(key, array.append(']').toString());
    }

    public Metrics$JsonObjectBuilder appendField(String key, Metrics$JsonObjectBuilder$JsonObject object) {
        return appendRaw(key, object.toString());
    }

    public Metrics$JsonObjectBuilder$JsonObject build() {
        return new Metrics$JsonObjectBuilder$JsonObject(builder + "}");
    }

    private Metrics$JsonObjectBuilder appendRaw(String key, String json) {
        if (key == null) {
            throw new IllegalArgumentException("JSON key must not be null");
        }
        // A length over 1 means a field already follows the opening brace, so a comma goes first:
        // after {"a":1 the next field adds ,"b":2.
        builder.append(builder.length() > 1 ? "," : "").append(new JsonPrimitive(key)).append(':').append(json);
        return this;
    }
}
