/*
 * Fieldless service payload that Gson writes as an empty JSON object.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class EmptyRequest extends ServiceBase {

	public EmptyRequest() {
		super();
	}
	
}
