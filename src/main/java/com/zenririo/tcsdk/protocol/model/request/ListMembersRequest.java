/*
 * Service payload holding a telnos array; Gson writes it as a JSON array, or omits it when null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ListMembersRequest extends ServiceBase {
	public String[] telnos = null;
	
	public ListMembersRequest(String[] telnos) {
		super();
		this.telnos = telnos;
	}
}
