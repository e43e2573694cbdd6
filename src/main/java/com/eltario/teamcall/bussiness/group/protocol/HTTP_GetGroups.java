/*
 * Paging payload for the group-list query: GroupRequests.getGroups stores the caller's lastId in
 * pglastid and pageSize in pgsize, and both stay strings.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_GetGroups extends AbstractService{
    /**
     * pglastid : 0
     * pgsize : 100
     */

    String pglastid;
    String pgsize;

    public HTTP_GetGroups(String pglastid, String pgsize) {
        this.pglastid = pglastid;
        this.pgsize = pgsize;
    }
}
