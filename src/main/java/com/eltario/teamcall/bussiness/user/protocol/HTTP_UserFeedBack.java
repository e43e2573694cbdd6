/*
 * Holds one public fbtext string, given to the constructor and writable afterwards because the
 * field is public.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_UserFeedBack extends AbstractService {
	public String fbtext;

	public HTTP_UserFeedBack(String fbtext) {
		super();
		this.fbtext = fbtext;
	}
}
