/*
 * Service payload listing telnos in an array, which is left out of the JSON when null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class RemoveMembersRequest extends ServiceBase {
	public String[] telnos = null;
	
	public RemoveMembersRequest(String[] telnos) {
		super();
		this.telnos = telnos;
	}
}
