/*
 * Common contract for protocol blocks: build one from a JSON element, or render one as JSON text.
 */
package com.eltario.teamcall.bussiness.absprotocol.abs;

import com.google.gson.JsonElement;

public abstract class AbstractTlvBase {

    public abstract void fromJson(JsonElement jsonData);

    public abstract String toJson();
}
