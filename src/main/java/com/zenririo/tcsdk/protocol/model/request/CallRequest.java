/*
 * Service payload holding callseq, a CallMode nested as an object of enumcode and enumdesc, and a
 * telnos array; null parts are omitted.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;
import com.zenririo.tcsdk.protocol.model.common.CallMode;

public class CallRequest extends ServiceBase {
    public int callseq = 0;
    public CallMode callmode = null;
    public String[] telnos = null;
    
    public CallRequest(int callseq, CallMode callmode, String[] telnos) {
		this.callseq = callseq;
		this.callmode = callmode;
		this.telnos = telnos;
	}
}
