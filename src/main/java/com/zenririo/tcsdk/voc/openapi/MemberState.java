/*
 * Immutable snapshot of one conference member as the SDK hands it out: the number, its call state
 * and its mode are fixed at construction and only read back, and toString gives a short form for
 * the log.
 */
package com.zenririo.tcsdk.voc.openapi;

/**
 * One member of a conference: number, call state (confmbstate) and mode (confmbmode).
 */
public class MemberState {

    private final String tel;
    private final int confmbstate;
    private final int confmbmode;

    public MemberState(String tel, int confmbstate, int confmbmode) {
        this.tel = tel;
        this.confmbstate = confmbstate;
        this.confmbmode = confmbmode;
    }

    public String getTel() {
        return tel;
    }

    public int getConfmbstate() {
        return confmbstate;
    }

    public int getConfmbmode() {
        return confmbmode;
    }

    @Override
    public String toString() {
        return "MemberState{" + tel + ", state=" + confmbstate + ", mode=" + confmbmode + "}";
    }
}
