/*
 * Fallback service that Packet constructors use when none is given.
 */
package com.zenririo.tcsdk.protocol.impl;

import com.zenririo.tcsdk.protocol.base.ServiceBase;

/*
 * 默认{}业务
 * 
 */
public class DefaultService extends ServiceBase{
	
	public DefaultService(){
		
	}
	
}
