/*
 * Base for the route part of a Packet, with source and destination type and id, each starting at
 * zero with no setter; its JSON methods throw unless overridden.
 */
package com.zenririo.tcsdk.protocol.base;

import com.google.gson.JsonElement;

public abstract class TransferBase extends Message2 {

	private short srctype = 0;
	private short srcid = 0;
	private short desttype = 0;
	private short destid = 0;

	@Override
	public void fromJson(JsonElement jo) {
		throw new RuntimeException("must be override by subclass");
	}
	
	@Override
	public String toJson() {
		throw new RuntimeException("must be override by subclass");
	}
}
