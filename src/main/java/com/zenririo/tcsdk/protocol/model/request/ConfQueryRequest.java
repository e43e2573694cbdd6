/*
 * Fieldless service payload, set apart from the others only by its class.
 */
package com.zenririo.tcsdk.protocol.model.request;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

public class ConfQueryRequest extends ServiceBase {
	//会议详情查询 -由于无参数，json不会填充成员
	public ConfQueryRequest(){
	   
	}
}
