/*
 * A service body with no fields of its own, so a parcel's Gson output writes it as an empty
 * object.
 */
package com.eltario.teamcall.bussiness.absprotocol.impl;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class DefaultEmptyService extends AbstractService {

    private DefaultEmptyService() {
        super();
    }

    public static DefaultEmptyService create() {
        return new DefaultEmptyService();
    }

}
