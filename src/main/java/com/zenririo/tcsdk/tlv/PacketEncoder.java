/*
 * Builds the byte frame that PacketDecoder reads. Header, transfer and cmdid are written from the
 * JSON in a fixed order, then only the trans and service objects are TLV-encoded as one body, and
 * the whole frame is prefixed by its total length.
 */
package com.zenririo.tcsdk.tlv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenririo.tcsdk.protocol.io.TlvBuffer;

public class PacketEncoder {

    public static byte[] encode(JsonElement root) {

        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("参数JsonElement root必须是可以转换成JsonObject类型的。");
        }
        JsonObject rootObj = root.getAsJsonObject();

        TlvBuffer buffer = new TlvBuffer();


        // 包头

        JsonObject headerObj = rootObj.get("header").getAsJsonObject();

        buffer.writeByte(headerObj.get("pver").getAsByte());

        JsonArray hd = headerObj.get("hdflag").getAsJsonArray();

        // One byte is written per array entry, but the decoder reads exactly three, so hdflag must
        // hold three values.
        for (final JsonElement aHd : hd) {
            buffer.writeByte(aHd.getAsByte());
        }

        // getAsShort narrows like a cast, so a decoded seq of 65535 goes out as -1 with the same
        // two bytes.
        buffer.writeShort(headerObj.get("seq").getAsShort());

        buffer.writeByte(headerObj.get("sid").getAsByte());

        buffer.writeByte(headerObj.get("sver").getAsByte());


        // 五元组

        JsonObject transferObj = rootObj.get("transfer").getAsJsonObject();

        buffer.writeByte(transferObj.get("srctype").getAsByte());
        buffer.writeByte(transferObj.get("srcid").getAsByte());
        buffer.writeByte(transferObj.get("desttype").getAsByte());
        buffer.writeByte(transferObj.get("destid").getAsByte());



        // 应用层

        buffer.writeInt(rootObj.get("cmdid").getAsInt()); // cmdid

        // Both keys must be present as objects; get returns null otherwise and the call throws.
        // Other root fields, such as those the decoder merged from a body, are not sent.
        JsonObject trans = rootObj.get("trans").getAsJsonObject();
        JsonObject service = rootObj.get("service").getAsJsonObject();

        JsonObject wrapper = new JsonObject();
        wrapper.add("trans", trans);
        wrapper.add("service", service);

        buffer.writeBytes(TlvEncoder.encode(wrapper, null));

        // With a 26-byte frame here, the prefix below writes 30, the same total the decoder reads
        // back as msgLen.
        byte[] p = buffer.toByteArray();

        TlvBuffer bdata = new TlvBuffer();

        // 包前放入总长度（含长度字段本身的4个字节）
        bdata.writeInt(p.length + 4);
        bdata.writeBytes(p);

        return bdata.toByteArray();

    }

}
