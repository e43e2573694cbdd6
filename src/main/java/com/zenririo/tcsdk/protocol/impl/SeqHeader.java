/*
 * Concrete header that only sets the sequence number through Header2.
 */
package com.zenririo.tcsdk.protocol.impl;

import com.zenririo.tcsdk.protocol.base.Header2;

/**
 * 协议头 - Sequence序号
 * 
 */
public class SeqHeader extends Header2 {

	public SeqHeader(int seq) {
		super(seq);
	}
}
