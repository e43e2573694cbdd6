/*
 * Service payload pairing a telno with a confmbmode code; the int is always written, the telno
 * only when it is non-null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ConfMemberModeRequest extends ServiceBase {
    public String telno = null;
    public int confmbmode = 0;
    
    public ConfMemberModeRequest(String telno, int confmbmode) {
		super();
		this.telno = telno;
		this.confmbmode = confmbmode;
	}
}
