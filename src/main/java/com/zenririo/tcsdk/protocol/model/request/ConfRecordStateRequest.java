/*
 * Service payload carrying a single confrecstate code, which is always written because an int
 * field is never null.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ConfRecordStateRequest extends ServiceBase {
    public int confrecstate = 0;
    
    public ConfRecordStateRequest(int confrecstate) {
		super();
		this.confrecstate = confrecstate;
	}
}
