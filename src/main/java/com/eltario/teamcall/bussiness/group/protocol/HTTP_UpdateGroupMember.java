/*
 * Pairs a groupid with a telnos array for the update-group-members request; the constructor keeps
 * the caller's array by reference and does not copy it.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_UpdateGroupMember extends AbstractService {

    String groupid;
    String[] telnos;

    public HTTP_UpdateGroupMember(String groupid, String[] telnos) {
        this.groupid = groupid;
        this.telnos = telnos;
    }

}
