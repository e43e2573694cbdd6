/*
 * Base for service payloads; calling its JSON methods directly throws unless a subclass overrides
 * them.
 */
package com.zenririo.tcsdk.protocol.base;

import com.google.gson.JsonElement;

public abstract class ServiceBase extends Message2 {
	@Override
	public void fromJson(JsonElement jo) {
		throw new RuntimeException("must be override by subclass");
	}
	
	@Override
	public String toJson() {
		throw new RuntimeException("must be override by subclass");
	}
}
