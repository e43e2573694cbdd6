/*
 * Base for the message header, holding fixed defaults for length, protocol version, three flag
 * bytes, sid and sver, plus the caller's sequence number. Both conversions throw unless a subclass
 * overrides them.
 */
package com.eltario.teamcall.bussiness.absprotocol.abs;

import com.google.gson.JsonElement;

public abstract class AbstractHeader extends AbstractTlvBase {

    public long msglen = 0;
    public short pver = 1;
    /**
     * Three zero bytes, which Gson writes as a JSON array of numbers.
     */
    public byte[] hdflag = new byte[3];
    public short sid = 1;
    public short sver = 1;
    public int seq;

    public AbstractHeader(int seq) {
        super();
        this.seq = seq;
    }

    @Override
    public void fromJson(JsonElement jsonData) {
        throw new RuntimeException("must be override by subclass");
    }

    /**
     * tlv反序列化为json文本
     */
    @Override
    public String toJson() {
        throw new RuntimeException("must be override by subclass");
    }
}
