/*
 * Pairs an int return code with its message text in public, mutable fields. Only the two-argument
 * constructor takes a code; the other two always store 1, so a caller wanting another code must
 * use the two-argument form.
 */
package com.eltario.teamcall.bussiness.absprotocol;

/**
 * <br>===========================================
 * <br>功能描述：返回码及返回信息
 * <br>===========================================
 */
public final class Rlt {

    public int enumcode;
    public String enumdesc;

    public Rlt(int enumcode, String enumdesc) {
        this.enumcode = enumcode;
        this.enumdesc = enumdesc;
    }

    /**
     * 返回码固定为 1（成功）
     */
    public Rlt(String enumdesc) {
        this.enumcode = 1;
        this.enumdesc = enumdesc;
    }

    /**
     * 返回码固定为 1（成功）
     */
    public Rlt() {
        this.enumcode = 1;
        this.enumdesc = "成功";
    }
}
