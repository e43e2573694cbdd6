/*
 * Service payload whose constructor fills autologin, userid, enpwd, clientid and routertype.
 * iostokenid and cos keep their initial values unless assigned directly. Gson omits any string
 * field left null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class LoginRequest extends ServiceBase {
    public int autologin = 0;
    public String userid = null;
    public String enpwd = null;
    public String clientid = null;
    
    public String routertype = null;
    public String iostokenid = "";
    
    public int cos = 2;
    
    public LoginRequest(int autologin, String userid, String enpwd, String clientid, String routertype) {
		this.autologin = autologin;
		this.userid = userid;
		this.enpwd = enpwd;
		this.clientid = clientid;
		this.routertype = routertype;
	}
}
