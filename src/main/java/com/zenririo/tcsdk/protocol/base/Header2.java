/*
 * Abstract header whose fields appear as a nested object when a Packet is serialized; only seq
 * varies per instance, and the rest keep their initial values.
 */
package com.zenririo.tcsdk.protocol.base;

import com.google.gson.JsonElement;

public abstract class Header2 extends Message2 {

	private long msglen = 0;
	private short pver = 1;
	private byte[] hdflag = new byte[3];
	private int seq = 0;
	private short sid = 1;
	private short sver = 1;
	
	public Header2(int seq){
		this.seq = seq;
	}
	
	@Override
	public void fromJson(JsonElement jo) {
		throw new RuntimeException("must be override by subclass");
	}
	
	@Override
	public String toJson() {
		throw new RuntimeException("must be override by subclass");
	}
}
