/*
 * Plain holder pairing an int code with its description in public, mutable fields, set once by the
 * constructor.
 */
package com.eltario.teamcall.bussiness.absprotocol;

/**
 * <br>===========================================
 * <br>功能描述：枚举
 * <br>===========================================
 */
public final class Enum {

    public int enumcode;
    public String enumdesc;

    public Enum(int enumcode, String enumdesc) {
        this.enumcode = enumcode;
        this.enumdesc = enumdesc;
    }
}
