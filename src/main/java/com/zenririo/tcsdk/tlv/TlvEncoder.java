/*
 * Turns a JSON tree into TLV bytes, the inverse of TlvDecoder. Each entry of an object is encoded
 * first and then framed as a 2-byte tag, a 2-byte length and the value bytes. A primitive or an
 * array returns only its value bytes, shaped by the type TlvTypes gives the key passed as
 * parentkey. The object branch passes each entry key down as parentkey, so the field a number or
 * array element sits under decides its type. DebugLog output has no effect on the result.
 */
package com.zenririo.tcsdk.tlv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.zenririo.tcsdk.protocol.io.TlvBuffer;

import java.util.Arrays;
import java.util.Map;

class TlvEncoder {

    // 把JsonElement编码成TLV字节数组
    static byte[] encode(JsonElement element,String parentkey) {

        TlvBuffer buffer = new TlvBuffer(); // 用于收集TLV
        if (element.isJsonNull()) { // 是null对象

           DebugLog.log("拿到空值="+element.getAsJsonNull());

            // The decoder turns a zero-length value into JsonNull, so a null reads back as null
            // only if these bytes are empty.
            buffer.writeBytes(new TlvBuffer(0).toByteArray());

        } else if (element.isJsonPrimitive()) {
            // 获取值：int ，uint8，string,byte,bool
            JsonPrimitive v = element.getAsJsonPrimitive();

            byte[] p = null;
            // Strings are written as text whatever type the key declares, because the key's type
            // is not consulted here.
            if (v.isString()) { // 字符串
                TlvBuffer bf = new TlvBuffer();
                bf.writeString(v.getAsString());
                p = bf.toByteArray();

                buffer.writeBytes(p);

               DebugLog.log("------放入string基本数据类型值完成，字节组："+Arrays.toString(p));

            } else if (v.isNumber()) { // 数字

                Number number = v.getAsNumber();

                // 根据key查出TLV的类型编号
                TlvBuffer bf = new TlvBuffer();

                // The type code comes from the parent key, so a value of 5 becomes two bytes under
                // a lint16 key and one byte under lint8.
                int typeCode = TlvTypes.typeCodes.get(TlvTypes.nameToTypeId.get(parentkey)); // 得到一个数字类型编号

                if (typeCode == 0x0205) { // byte

                    // byteValue keeps only the low 8 bits, so 300 under lint8 goes out as 44.
                    byte value = number.byteValue(); // 转为byte基本类型

                    bf.writeByte(value);

                    p = bf.toByteArray();
                    DebugLog.log("---放入byte基本数据类型值完成，字节组："+Arrays.toString(p));

                }
                else if (typeCode == 0x0206) { // short
                    short value = number.shortValue();

                    bf.writeShort(value);

                    p = bf.toByteArray();
                    DebugLog.log("+++放入short类型值完，字节组："+Arrays.toString(p));
                }
                else if (typeCode == 0x0207) { // int
                    int value = number.intValue();

                    bf.writeInt(value);


                    p = bf.toByteArray();

                    DebugLog.log("+++放入int类型值完，字节组："+Arrays.toString(p));


                }
                else if (typeCode == 0x0208) { // long

                    long value = number.longValue();

                    bf.writeLong(value);

                    p = bf.toByteArray();
                    DebugLog.log("+++放入long类型值完，字节组："+Arrays.toString(p));

                }
                else if (typeCode == 0x0209) { // uint8
                    // A uint8 value of 200 narrows to -56, the same byte 0xC8, which the decoder
                    // masks back to 200.
                    byte value = number.byteValue(); // 转为byte基本类型

                    bf.writeByte(value);


                    p = bf.toByteArray();
                    DebugLog.log("+++放入uint8类型值完，字节组："+Arrays.toString(p));

                }
                else if (typeCode == 0x020A) { // uint16
                    short value = number.shortValue();
                    bf.writeShort(value);
                    p = bf.toByteArray();
                    DebugLog.log("+++放入uint16类型值完，字节组："+Arrays.toString(p));
                }
                else if (typeCode == 0x020B) { // uint32
                    // intValue keeps the low 32 bits, so 4294967295 goes out as -1, whose bytes
                    // are all 0xFF; the decoder reads them back as 4294967295.
                    int value = number.intValue();
                    bf.writeInt(value);

                    p = bf.toByteArray();
                    DebugLog.log("+++放入uint32类型值完，字节组："+Arrays.toString(p));
                }
                else if (typeCode == 0x020C) { // uint64
                    // A BigInteger from the decoder's luint64 branch narrows through longValue to
                    // its low 64 bits, so values above Long.MAX_VALUE keep their bit pattern.
                    long value = number.longValue();

                    bf.writeLong(value);

                    p = bf.toByteArray();
                    DebugLog.log("+++放入uint64类型值完，字节组："+Arrays.toString(p));

                } else if (typeCode == 0x000C) { // u64
                    // u64 is written as the same eight bytes as uint64.
                    long value = number.longValue();

                    bf.writeLong(value);

                    p = bf.toByteArray();
                    DebugLog.log("+++放入uint64类型值完，字节组："+Arrays.toString(p));

                } else if (typeCode == 0x000E) { // bool

                    byte value = number.byteValue(); // 转为byte基本类型
                    bf.writeByte(value);
                    p = bf.toByteArray();
                    DebugLog.log("+++放入bool类型值完，字节组："+Arrays.toString(p));

                } else if (typeCode == 0x0204) { // lstr: the number is written as its text
                    bf.writeString(v.getAsString());
                    p = bf.toByteArray();
                    DebugLog.log("+++放入lstr类型值完，字节组："+Arrays.toString(p));

                }
                // If typeCode matches no case (an object, array or binary key), p stays null; nothing
                // here guards that call.
                buffer.writeBytes(p);

            }
            else if (v.isBoolean()) { // 布尔

                // true is written as 1 and false as 0, which the decoder's bool branch turns back
                // into the number 1 or 0, not a boolean.
                boolean b = v.getAsBoolean();

                TlvBuffer bf = new TlvBuffer();
                if (b)
                bf.write(1);
                else bf.write(0);

                p = bf.toByteArray();

                buffer.writeBytes(p);

                DebugLog.log("++++++放入boolean值完成:"+Arrays.toString(p));

            }

        }
        // 解析数组[]：有类型的数组
        else if (element.isJsonArray()) {
           DebugLog.log("------------------------------------拿到数组，开始解析数组  "+parentkey+":[]--------------------------------");


            JsonArray array = element.getAsJsonArray();
            // Array elements take their type from arrayItemTypeIds under the array's key, and each
            // typed element is framed as its own TLV.
            int itemTypeCode = TlvTypes.typeCodes.get(TlvTypes.arrayItemTypeIds.get(parentkey)); // 得到一个数字类型编号

            if (itemTypeCode == 0x0204) { // lstr = 0x0204,
                for (final JsonElement string : array) {

                    byte[] p = null;

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len

                    // Item tags come from the type name, here lstr, not the field, so every item
                    // of the array shares one tag.
                    bf.writeUInt16(TlvTypes.tagByName.get("lstr"));

                    // 放入tlv里的len和value
                    TlvBuffer bF = new TlvBuffer(0);
                    bF.writeString(string.getAsString());

                    p = bF.toByteArray();

                    // The string's encoded byte count, not its character count, becomes the item
                    // length, which the decoder passes to readString.
                    bf.writeUInt16(p.length);
                    bf.writeBytes(p);
                    buffer.writeBytes(bf.toByteArray());
                    DebugLog.log("----list--lstr-->"+Arrays.toString(bf.toByteArray()));
                }

            } else if (itemTypeCode == 0x0205) { // lint8 = 0x0205
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len

                    bf.writeUInt16(TlvTypes.tagByName.get("lint8"));


                    // Fixed lengths of 1, 2, 4 and 8 match the widths the decoder reads after it
                    // skips each item header.
                    bf.writeUInt16(1); // 固定长度

                    bf.writeByte(item.getAsByte());

                    buffer.writeBytes(bf.toByteArray());

                }

            } else if (itemTypeCode == 0x0206) { // lint16 = 0x0206
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len

                    bf.writeUInt16(TlvTypes.tagByName.get("lint16"));

                    bf.writeUInt16(2); // 固定长度

                    bf.writeShort(item.getAsShort());

                    buffer.writeBytes(bf.toByteArray());

                }

            } else if (itemTypeCode == 0x0207) { // lint32
                for (final JsonElement item : array) {

                    byte[] p = null;

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("lint32"));

                    bf.writeUInt16(4); // 固定长度

                   bf.writeInt(item.getAsInt());
                    p = bf.toByteArray();
                    buffer.writeBytes(p);

                    DebugLog.log("----list--int32-->"+Arrays.toString(bf.toByteArray()));

                }

            } else if (itemTypeCode == 0x0208) { // lint64
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("lint64"));

                    bf.writeUInt16(8); // 固定长度

                    bf.writeLong(item.getAsLong());

                    buffer.writeBytes(bf.toByteArray());

                }

            } else if (itemTypeCode == 0x0209) { // luint8
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("luint8"));

                    bf.writeUInt16(1); // 固定长度

                    bf.writeByte(item.getAsByte());

                    buffer.writeBytes(bf.toByteArray());

                }

            } else if (itemTypeCode == 0x020A) { // luint16 = 0x020A,
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("luint16"));

                    bf.writeUInt16(2); // 固定长度

                    bf.writeShort(item.getAsShort());

                    buffer.writeBytes(bf.toByteArray());

                }

            } else if (itemTypeCode == 0x020B) { // luint32
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("luint32"));


                    bf.writeUInt16(4); // 固定长度
                    bf.writeInt(item.getAsInt());

                    buffer.writeBytes(bf.toByteArray());
                    DebugLog.log("----list--int32-->"+Arrays.toString(bf.toByteArray()));

                }

            } else if (itemTypeCode == 0x020C) { // luint64 = 0x020C
                for (final JsonElement item : array) {

                    TlvBuffer bf = new TlvBuffer(); // 放入tag,len
                    bf.writeUInt16(TlvTypes.tagByName.get("luint64"));

                    bf.writeUInt16(8); // 固定长度

                    bf.writeLong(item.getAsLong());

                    buffer.writeBytes(bf.toByteArray());

                }

            }
            else if (itemTypeCode == 0x000A) { // 对象
                for (final JsonElement object : array) {

                    byte[] p = null;

                    // 递归：
                    p = encode(object,null);

                    buffer.writeBytes(p);
                    DebugLog.log("======递归完一个数组item，字节组->"+Arrays.toString(p));

                }

            } else if (itemTypeCode == 0x000F) { // 二进制
                for (final JsonElement item : array) {

                    // Binary items are written as raw bytes with no per-item tag or length, and
                    // values from 128 to 255 narrow to the same byte.
                    buffer.writeByte(item.getAsByte());

                }

            }

        }
        // 解析对象{}
        else if (element.isJsonObject()) {

            for (final Map.Entry<String, JsonElement> entry :element.getAsJsonObject().entrySet()) {

                // 用于把key和value放在一起
                TlvBuffer bf = new TlvBuffer();
                // Reassigning parentkey hands the entry key down as the type source for the
                // numbers or array elements in that value.
                parentkey = entry.getKey(); // 得到父级key
                DebugLog.log("拿到key=\"" + parentkey + "\"");

                // value递归
                DebugLog.log("   #####***开始递归解析   "+parentkey+"  对应的值******");

                // The value is encoded before the header is written, because the length field
                // needs its byte count.
                byte[] p = encode(entry.getValue(),parentkey);
                // The tag comes from tagByName for the field name, the reverse of the decoder's
                // tagToName lookup.
                bf.writeUInt16(TlvTypes.tagByName.get(parentkey)); // key的tag

                // The decoder reads this length as a signed short, so a value longer than 32767
                // bytes is rejected on the way back.
                bf.writeUInt16(p.length); // value的长度

                bf.writeBytes(p);

                 DebugLog.log("#####******解析完一个TLV,存入VALUE的字节数组--->"+Arrays.toString(p));
                buffer.writeBytes(bf.toByteArray());
                DebugLog.log("#####***====当前=\"" + parentkey + "\"==TLV结构字节数组->"+Arrays.toString(bf.toByteArray()));
                DebugLog.log("#####***====整个TLV结构字节数组---->"+Arrays.toString(buffer.toByteArray()));

            }

        }

        // Entries come out in the object's iteration order, so the byte layout follows the JSON
        // field order.
        return buffer.toByteArray();
    }
}
