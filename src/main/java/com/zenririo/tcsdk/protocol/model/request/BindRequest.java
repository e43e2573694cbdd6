/*
 * Service payload pairing userid with telno; either one left null is omitted from the JSON.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class BindRequest extends ServiceBase {
	public String userid = null;
	public String telno = null;
	
	public BindRequest(String userid, String telno) {
		this.userid = userid;
		this.telno = telno;
	}
}
