package com.eltario.teamcall.bussiness.callrecord.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

/**
 * 标记通话记录差异
 *
 */
public class HTTP_ConfLogMarkDiff extends AbstractService {
	
}
