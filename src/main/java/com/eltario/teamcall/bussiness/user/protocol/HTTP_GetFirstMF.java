/*
 * Protocol object with one private int, mftype, fixed at construction and read back by no getter.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetFirstMF extends AbstractService {
	private int mftype;
	public HTTP_GetFirstMF(int mftype) {
		super();
		this.mftype = mftype;
	}
}
