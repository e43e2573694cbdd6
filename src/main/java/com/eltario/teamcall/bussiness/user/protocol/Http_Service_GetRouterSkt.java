/*
 * Holds public userid and telno fields filled by the constructor; its fields match
 * Http_Service_GetRouterHttp one for one.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class Http_Service_GetRouterSkt extends AbstractService {
	public String userid;
	public String telno;

	public Http_Service_GetRouterSkt(String userid, String telno) {
		super();
		this.userid = userid;
		this.telno = telno;
	}
}
