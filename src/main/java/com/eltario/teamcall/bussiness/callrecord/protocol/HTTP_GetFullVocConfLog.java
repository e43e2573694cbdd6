/*
 * Service payload holding one sucid; CallRecordSync sends it to fetch call records page by page.
 */
package com.eltario.teamcall.bussiness.callrecord.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

/**
 * 同步通话记录
 *
 */
public class HTTP_GetFullVocConfLog extends AbstractService {
	String sucid;
	
	public HTTP_GetFullVocConfLog(String sucid) {
		this.sucid = sucid;
	}
}
