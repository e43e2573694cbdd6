/*
 * Protocol object with package-private userid and telno set by its constructor;
 * Http_Service_GetRouterHttp and Http_Service_GetRouterSkt hold the same pair as public fields.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class Http_Service_GetRouter extends AbstractService {
	String userid;
	String telno;

	public Http_Service_GetRouter(String userid, String telno) {
		super();
		this.userid = userid;
		this.telno = telno;
	}

}
