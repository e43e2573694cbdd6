/*
 * Pairs a groupid with the group name given to GroupRequests.updateGroupInfo, forming the payload
 * of the update-group-info request.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_UpdateGroupInfo extends AbstractService {

    String groupid;
    String name;

    public HTTP_UpdateGroupInfo(String groupid, String name) {
        this.groupid = groupid;
        this.name = name;
    }
}
