/*
 * Concrete header whose only input is the sequence number; every other header field keeps its base
 * default.
 */
package com.eltario.teamcall.bussiness.absprotocol.impl;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractHeader;

public final class Header extends AbstractHeader {

    private Header(int seq) {
        super(seq);
    }

    public static Header create(int seq) {
        return new Header(seq);
    }

}
