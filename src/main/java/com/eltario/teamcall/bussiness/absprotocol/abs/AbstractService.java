/*
 * Base for the request-specific body. Its conversions throw unless overridden, but Gson reads its
 * fields directly when serialising a parcel.
 */
package com.eltario.teamcall.bussiness.absprotocol.abs;

import com.google.gson.JsonElement;

public abstract class AbstractService extends AbstractTlvBase {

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
