package com.zenririo.tcsdk.voc.access;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the service part of a MsgIo reply.
 */
class Replies {

    /** The reply's service object, or null when the reply is empty or not of that shape. */
    static JsonObject service(String reply) {
        try {
            // Malformed JSON throws JsonSyntaxException, which is caught below.
            JsonElement root = new JsonParser().parse(reply);
            if (root.isJsonObject() && root.getAsJsonObject().has("service")) {
                // A service value that is not an object throws ClassCastException, which is also
                // caught and gives null.
                return root.getAsJsonObject().getAsJsonObject("service");
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Whether rlt.enumcode is above 0, as the app's HTTP client counts success. */
    static boolean ok(JsonObject service) {
        // Nothing is caught here: a non-object rlt or a non-numeric enumcode throws to the caller.
        JsonObject rlt = service.getAsJsonObject("rlt");
        // An enumcode of 1 counts as success; 0 and negative values count as failure.
        return rlt != null && rlt.has("enumcode") && rlt.get("enumcode").getAsInt() > 0;
    }
}
