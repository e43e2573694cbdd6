/*
 * Protocol object holding telno, vcode, vscene, guid and apptype, each set once by the
 * constructor; only apptype is public, and it is filled from the parameter named type.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class App_CheckVerifyCode extends AbstractService {
	private String telno;
	private String vcode;
	private int vscene;
	private String guid;
	public int apptype;
	
	
	public App_CheckVerifyCode(String telno, String vcode, int vscene,
			String guid,int type) {
		super();
		this.telno = telno;
		this.vcode = vcode;
		this.vscene = vscene;
		this.guid = guid;
		this.apptype=type;
	}
	
	
}
