/*
 * Protocol object wrapping a single package-private orderid string given to the constructor.
 */
package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class PayQueryOrder extends AbstractService {
	String orderid;

	public PayQueryOrder(String orderid) {
		super();
		this.orderid = orderid;
	}
}
