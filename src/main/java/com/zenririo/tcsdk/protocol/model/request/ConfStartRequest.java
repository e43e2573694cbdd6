/*
 * Fieldless service payload; Gson writes it as an empty object.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ConfStartRequest extends ServiceBase {
    //会议开始
    public ConfStartRequest(){
    
    }
}
