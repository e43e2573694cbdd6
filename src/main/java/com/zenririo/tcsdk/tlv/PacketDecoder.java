/*
 * Parses one framed packet into a Gson object: a 4-byte total length, an 8-byte header, a 4-byte
 * transfer block and a 4-byte command id, then a TLV body that TlvDecoder turns into fields merged
 * straight into the root. The layout is the one PacketEncoder writes, so the two must change
 * together.
 */
package com.zenririo.tcsdk.tlv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenririo.tcsdk.protocol.io.TlvBuffer;

import java.util.Map;

public class PacketDecoder {

    public static JsonObject decode(byte[] data) {

        TlvBuffer in = new TlvBuffer(data,1);

        int rPacketSize = in.readInt();

        // The declared length counts itself plus header, transfer and cmdid, 20 bytes in all, so a
        // declared 30 leaves a 10-byte body.
        int rBodySize = rPacketSize - 4 - 4 - 4 - 4 - 4;

        // 数据格式：{"header":{},"transfer":{},"cmdid":1,...包体字段}

        JsonObject headerobj = new JsonObject(); // 包头部分
        JsonObject root = new JsonObject();

        headerobj.addProperty("msgLen", rPacketSize & 0xFFFFFFFFL);
        headerobj.addProperty("pver", in.readByte() & 0xff); // byte
        JsonArray hdflag = new JsonArray();
        // hdflag bytes are kept signed, so 0xFF appears as -1, unlike the masked fields around it.
        hdflag.add(in.readByte()); hdflag.add(in.readByte()); hdflag.add(in.readByte());
        headerobj.add("hdflag", hdflag);
        headerobj.addProperty("seq", in.readShort()& 0xffff);

        headerobj.addProperty("sid", in.readByte()& 0xff); // byte
        headerobj.addProperty("sver", in.readByte()& 0xff); // byte

        root.add("header", headerobj);

        JsonObject transferobj = new JsonObject(); // 五元组

        transferobj.addProperty("srctype", in.readByte()& 0xff); // byte
        transferobj.addProperty("srcid", in.readByte()& 0xff); // byte
        transferobj.addProperty("desttype", in.readByte()& 0xff); // byte
        transferobj.addProperty("destid", in.readByte()& 0xff); // byte

        root.add("transfer", transferobj);

        root.addProperty("cmdid", in.readInt() & 0xFFFFFFFFL); // 无符号，转long

        // 应用包体（五元组后全是）

        // 包头、五元组和cmdid共20个字节
        if (rBodySize < 0 || rBodySize > data.length - 20) {
            throw new IllegalArgumentException("包长度超出数据范围：" + rPacketSize);
        }

        JsonElement bodyobj = TlvDecoder.decode(in.readBytes(rBodySize));
        // 把包体的字段直接放入根对象
        for (final Map.Entry<String, JsonElement> entry : bodyobj.getAsJsonObject().entrySet()) {

            // A body field named header, transfer or cmdid replaces the value parsed above, since
            // add overwrites an existing key.
            root.add(entry.getKey(), entry.getValue());

        }

        return root;
    }

}
