package org.zallenor.donutTPA.util;

/**
 * A built JSON object; its toString() is its JSON text.
 */
public class Metrics$JsonObjectBuilder$JsonObject {

    private final String value;

    Metrics$JsonObjectBuilder$JsonObject(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returned as is, so appendField(key, object) embeds it as a nested object without quoting
        // it.
        return value;
    }
}
