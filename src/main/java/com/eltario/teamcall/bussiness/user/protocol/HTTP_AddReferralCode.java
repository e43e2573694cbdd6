/*
 * Protocol object pairing a telno with a referralcode and exposing both through getters. @Expose
 * keeps the fields when Gson is built to require it, and @SerializedName fixes their JSON keys
 * even if the Java fields are renamed.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_AddReferralCode extends AbstractService {
	// 填写电话号码
	@Expose
	@SerializedName("telno")
	private String telno;

	// 填写邀请码
	@Expose
	@SerializedName("referralcode")
	private String referralcode;

	public HTTP_AddReferralCode(String telno, String referralcode) {
		super();
		this.telno = telno;
		this.referralcode = referralcode;
	}

	public String getTelno() {
		return telno;
	}

	public String getReferralcode() {
		return referralcode;
	}

}
