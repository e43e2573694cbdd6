/*
 * Base for the transaction block. Its conversions throw unless overridden, and WholeParcel's Gson
 * output never calls them, so DefaultTransaction works without overriding them.
 */
package com.eltario.teamcall.bussiness.absprotocol.abs;

import com.google.gson.JsonElement;

public abstract class AbstractTransaction extends AbstractTlvBase {

    public AbstractTransaction() {
        super();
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
