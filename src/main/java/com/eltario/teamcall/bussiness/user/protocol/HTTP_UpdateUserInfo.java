/*
 * Holds one public name string, set by the constructor and open to later change by callers.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_UpdateUserInfo extends AbstractService {
	public String name;

	public HTTP_UpdateUserInfo(String name) {
		super();
		this.name = name;
	}
}
