/*
 * Service payload carrying telnos; Gson omits the field when the array is null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class AddMembersRequest extends ServiceBase {
	public String[] telnos = null;
	
	public AddMembersRequest(String[] telnos) {
		this.telnos = telnos;
	}
}
