/*
 * Protocol object holding only a package-private userid set through the constructor, with no
 * telno, unlike Http_Service_GetRouter.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class Http_Service_GetRouterList extends AbstractService {
	String userid;

	public Http_Service_GetRouterList(String userid) {
		super();
		this.userid = userid;
	}

}
