/*
 * Protocol object holding telno, vcode, vscene, guid and enpwd, each private and set once; it
 * pairs App_CheckVerifyCode's first four fields with App_SetNewPwd's enpwd.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class App_SetPwd extends AbstractService {
	private String telno;
	private String vcode;
	private int vscene;
	private String guid;
	private String enpwd;

	public App_SetPwd(String telno, String vcode, int vscene, String guid, String enpwd) {
		super();
		this.telno = telno;
		this.vcode = vcode;
		this.vscene = vscene;
		this.guid = guid;
		this.enpwd = enpwd;
	}
}
