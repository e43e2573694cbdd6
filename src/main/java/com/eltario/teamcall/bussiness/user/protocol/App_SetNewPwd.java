/*
 * Protocol object holding telno, guid and enpwd as private fields fixed by its constructor,
 * without the vcode and vscene that App_SetPwd carries.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class App_SetNewPwd extends AbstractService {
	private String telno;
	private String guid;
	private String enpwd;
	public App_SetNewPwd(String telno, String guid, String enpwd) {
		super();
		this.telno = telno;
		this.guid = guid;
		this.enpwd = enpwd;
	}
}
