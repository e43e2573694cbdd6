/*
 * Service payload that holds the seqids array passed to its constructor, stored as given.
 */
package com.eltario.teamcall.bussiness.callrecord.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

/**
 * 删除通话记录
 *
 */
public class HTTP_DelVocConfLog extends AbstractService {
	String[] seqids;
	
	public HTTP_DelVocConfLog(String[] seqids) {
		this.seqids = seqids;
	}
}
