/*
 * Service payload carrying one cleardesc string, which is left out of the JSON when null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ClearDescRequest extends ServiceBase {
	public String cleardesc = null;
	
	public ClearDescRequest(String cleardesc) {
		super();
		this.cleardesc = cleardesc;
	}
}
