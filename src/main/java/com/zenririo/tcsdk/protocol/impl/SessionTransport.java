/*
 * Transport part naming a session and a user; transid stays zero, and the no-arg constructor keeps
 * every field at its initial value.
 */
package com.zenririo.tcsdk.protocol.impl;

import com.zenririo.tcsdk.protocol.base.TransBase;
import java.math.BigInteger;

public class SessionTransport extends TransBase {

	private BigInteger transid = BigInteger.valueOf(0);
	private long sessionid = 0;
	private String userid = "";

	public SessionTransport(){
	}
	
	public SessionTransport(long sessionid, String userid){
		this.sessionid = sessionid;
		this.userid = userid;
	}
}
