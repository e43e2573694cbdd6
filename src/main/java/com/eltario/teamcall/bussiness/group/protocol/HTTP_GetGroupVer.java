/*
 * Carries the version number given to GroupRequests.getGroupVersion, kept as cgver, as the payload
 * of the group-version query.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetGroupVer extends AbstractService {
    /**
     * cgver : 1
     */

    long cgver;

    public HTTP_GetGroupVer(long cgver) {
        this.cgver = cgver;
    }
}
