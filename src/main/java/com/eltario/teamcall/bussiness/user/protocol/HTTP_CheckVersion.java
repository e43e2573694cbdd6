/*
 * Carries bver from the caller plus two public defaults, cos = 2 and apptype = 0, which callers
 * may overwrite before the object is used.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.google.gson.annotations.SerializedName;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_CheckVersion extends AbstractService {
	public int cos = 2;

	/**
	 * The JSON key is fixed as apptype, matching the field name.
	 */
	@SerializedName("apptype")
	public int apptype = 0;	
	public String bver;

	public HTTP_CheckVersion(String bver) {
		super();
		this.bver = bver;
	}

}
