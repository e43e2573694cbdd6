/*
 * Common contract for protocol parts that convert to and from JSON.
 */
package com.zenririo.tcsdk.protocol.base;

import com.google.gson.JsonElement;

public abstract class Message2 {
	public abstract void fromJson(JsonElement jo);
	
	public abstract String toJson();
	
}
