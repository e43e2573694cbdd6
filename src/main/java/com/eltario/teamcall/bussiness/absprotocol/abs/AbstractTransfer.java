/*
 * Base for the source and destination routing fields. All four start at zero, DefaultTransfer
 * leaves them at zero, and the conversions throw unless overridden.
 */
package com.eltario.teamcall.bussiness.absprotocol.abs;

import com.google.gson.JsonElement;

public abstract class AbstractTransfer extends AbstractTlvBase {

    public short srctype = 0;
    public short srcid = 0;
    public short desttype = 0;
    public short destid = 0;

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
