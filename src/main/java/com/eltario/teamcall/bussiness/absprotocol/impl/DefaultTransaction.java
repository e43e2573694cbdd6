/*
 * Default transaction block holding a session id, a user id and a transid that starts at zero.
 * Only create sets sessionid and userid; the no-argument constructor leaves sessionid at 0 and
 * userid null.
 */
package com.eltario.teamcall.bussiness.absprotocol.impl;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractTransaction;

import java.math.BigInteger;

public final class DefaultTransaction extends AbstractTransaction {

    /**
     * Package-private, yet Gson still includes it as a JSON number when serialising a parcel.
     */
    BigInteger transid = BigInteger.valueOf(0);
    public long sessionid;
    public String userid;

    private DefaultTransaction() {
        super();
    }

    private DefaultTransaction(long sessionid, String userid) {
        super();
        this.sessionid = sessionid;
        this.userid = userid;
    }

    public static DefaultTransaction create(long sessionid, String userid) {
        return new DefaultTransaction(sessionid, userid);
    }

}
