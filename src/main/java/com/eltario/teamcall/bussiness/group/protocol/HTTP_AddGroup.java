/*
 * Holds the group name and telnos array that GroupRequests.addGroup passes to WholeParcel.create.
 */
package com.eltario.teamcall.bussiness.group.protocol;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;

public class HTTP_AddGroup extends AbstractService {

    String name;
    String[] telnos;

    public HTTP_AddGroup(String name, String[] telnos) {
        this.name = name;
        this.telnos = telnos;
    }
}
