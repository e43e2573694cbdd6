/*
 * Fieldless service payload whose content is identical to ConfStartRequest.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ConfStopRequest extends ServiceBase {
    //会议结束
    public ConfStopRequest(){
    
    }
}
