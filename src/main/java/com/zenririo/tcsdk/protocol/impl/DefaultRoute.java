/*
 * Route that leaves all four source and destination fields at zero.
 */
package com.zenririo.tcsdk.protocol.impl;

import com.zenririo.tcsdk.protocol.base.TransferBase;

public class DefaultRoute extends TransferBase {

	public DefaultRoute(){
		super();
	}
	
}
