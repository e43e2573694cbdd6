/*
 * Service payload with a package-private sucid field; Gson serializes it regardless of its access.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class SucidRequest extends ServiceBase {
	
	String sucid;

	public SucidRequest(String sucid) {
		this.sucid = sucid;
	}
	
}
