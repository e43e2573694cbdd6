/*
 * Carries the groupid of the group to remove; GroupRequests.deleteGroup passes it to
 * WholeParcel.create.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_DelGroup extends AbstractService{

    String groupid;

    public HTTP_DelGroup(String groupid) {
        this.groupid = groupid;
    }

}
