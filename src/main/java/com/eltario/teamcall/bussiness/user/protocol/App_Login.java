package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

/**
 * Protocol object carrying eight login values, all private and set only by the constructor in
 * parameter order, with no getters to read them back; autologin, cos and apptype are ints and the
 * other five are strings.
 */
public class App_Login extends AbstractService {
	private int autologin;
	private String userid;
	private String enpwd;
	private String clientid;
	private String iostokenid;
	private int cos;
	private String routertype;
	private int apptype;
	
	public App_Login(int autologin, String userid, String enpwd, String clientid, String iostokenid, int cos, String routertype,int apptype)
	{
		this.autologin = autologin;
		this.userid = userid;
		this.enpwd = enpwd;
		this.clientid = clientid;
		this.iostokenid = iostokenid;
		this.cos = cos;
		this.routertype = routertype;
		this.apptype=apptype;
	}
}
