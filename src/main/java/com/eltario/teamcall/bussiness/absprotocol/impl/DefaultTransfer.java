/*
 * Creates a transfer block with every routing field at its zero default; WholeParcel calls create
 * for each parcel.
 */
package com.eltario.teamcall.bussiness.absprotocol.impl;

import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractTransfer;

public final class DefaultTransfer extends AbstractTransfer {

    private DefaultTransfer() {
        super();
    }

    public static DefaultTransfer create() {
        return new DefaultTransfer();
    }

}
