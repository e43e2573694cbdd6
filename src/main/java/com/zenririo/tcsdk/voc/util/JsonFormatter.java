package com.zenririo.tcsdk.voc.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Indented JSON for the log.
 */
public class JsonFormatter {

    public static String format(JsonElement json) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(json);
    }

    /** Text that is not JSON comes back as it is. */
    public static String format(String json) {
        try {
            // Malformed text throws a Gson RuntimeException and falls back to the text as given.
            return format(new JsonParser().parse(json));
        } catch (RuntimeException e) {
            return json;
        }
    }
}
