/*
 * Protocol object carrying only a telno, readable through getTelno; the Gson annotations mark the
 * field as exposed and pin its JSON key to telno.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetReferralCode extends AbstractService {
	// 填写电话号码
	@Expose
	@SerializedName("telno")
	private String telno;

	public HTTP_GetReferralCode(String telno) {
		super();
		this.telno = telno;
	}

	public String getTelno() {
		return telno;
	}

}
