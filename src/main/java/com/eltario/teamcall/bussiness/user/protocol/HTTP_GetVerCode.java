/*
 * Protocol object holding telno, vscene and apptype, all private and set once; Java still runs the
 * superclass constructor here, although no super() call is written.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetVerCode extends AbstractService {
	private String telno;	// 电话号码
	private int vscene;		// 验证场景
	private int apptype;	// 应用类型

	public HTTP_GetVerCode(String telno, int vscene, int apptype) {
		this.telno = telno;
		this.vscene = vscene;
		this.apptype = apptype;
	}
}
