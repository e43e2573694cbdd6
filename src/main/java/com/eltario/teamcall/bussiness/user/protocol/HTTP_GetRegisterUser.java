/*
 * Wraps an array of telnos; the constructor keeps the caller's array itself, so later edits to
 * that array show through.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetRegisterUser extends AbstractService {
	String[] telnos;

	public HTTP_GetRegisterUser(String[] telnos) {
		super();
		this.telnos = telnos;
	}
}
