/*
 * Protocol object holding userid, appcfgver and routertype, set by the constructor in that order;
 * the fields are package-private, so any class in this package can read them.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetAllAppCfg extends AbstractService {

	// 用户ID
	String userid;

	// 配置版本信息
	String appcfgver;
	String routertype;

	public HTTP_GetAllAppCfg(String userid, String appcfgver, String routertype) {
		super();
		this.userid = userid;
		this.appcfgver = appcfgver;
		this.routertype = routertype;
	}

}
