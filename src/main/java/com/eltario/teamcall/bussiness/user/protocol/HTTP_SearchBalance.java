package com.eltario.teamcall.bussiness.user.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

/*
 * 查询余额接口（此接口不需要传参数）
 */
public class HTTP_SearchBalance extends AbstractService {

}
