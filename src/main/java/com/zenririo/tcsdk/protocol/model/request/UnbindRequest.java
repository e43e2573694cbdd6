/*
 * Service payload with the same userid and telno fields as BindRequest; nulls are omitted.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class UnbindRequest extends ServiceBase {
	public String userid = null;
	public String telno = null;
	
	public UnbindRequest(String userid, String telno) {
		this.userid = userid;
		this.telno = telno;
	}
}
