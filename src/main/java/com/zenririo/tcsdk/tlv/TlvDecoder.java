/*
 * Turns a run of TLV records into a JSON object, where each record is a 2-byte tag, a 2-byte
 * length and that many value bytes. TlvTypes maps the tag to a field name and the name to a type
 * code that picks how the value is read. Objects and object arrays recurse through decode, so
 * nested values use the same layout. Records with unknown tags are consumed and dropped.
 */
package com.zenririo.tcsdk.tlv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenririo.tcsdk.protocol.io.TlvBuffer;

import java.math.BigInteger;

class TlvDecoder {

    static JsonElement decode(byte[] data) {

        // The caller passes exactly one body or value, so the loop ends at the end of this array.
        TlvBuffer in = new TlvBuffer(data,1);
        JsonObject object = new JsonObject();
        int pos = 0; // 已读取的字节数
        // 逐个TLV解析
        while (in.hasRemaining()) { // 还有数据可读
            // Only the low 12 bits name the field, so tags 0x1005 and 0x0005 resolve to the same
            // key.
            int tag  = in.readShort() & 0x0FFF;

            short len = in.readShort();
            // Counts the tag and length just read so the check below compares against the bytes
            // still left.
            pos += 4;
            // A length field above 32767 reads as negative and is rejected; with 10 bytes of data
            // and pos at 4, a length of 6 fits but 7 throws.
            if (len < 0 || len > data.length - pos) {
                throw new IllegalArgumentException("TLV长度超出数据范围：" + len);
            }
            byte[] b = in.readBytes(len);
            pos += len;

            // tag -> key
            String key = TlvTypes.tagToName.get(tag);

            // The value bytes were already read, so skipping here keeps the reader aligned on the
            // next record.
            if (key == null || key.isEmpty())
                continue;

            TlvBuffer buf = new TlvBuffer(b,1);

            // value类型解析
            int typeCode = TlvTypes.typeCodes.get(TlvTypes.nameToTypeId.get(key)); // 得到一个数字类型编号

            // 字段长度若为0，则代表NULL，直接放入
            if (len == 0 ) {
                object.add(key, JsonNull.INSTANCE);
            }
            else if (typeCode == 0x0204) { // lstr = 0x0204;
                String s = buf.readString();

                object.add(key, new JsonPrimitive(s));

            } else if (typeCode == 0x0205) { // lint8 = 0x0205;
                // int8 stays signed, so 0xFF decodes as -1, while the luint8 branch masks the same
                // byte to 255.
                byte num= buf.readByte();

                object.add(key, new JsonPrimitive(num));
            } else if (typeCode == 0x0206) { // lint16 = 0x0206;
                short num= buf.readShort();

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x0207) { // lint32
                // lint32 and lint64 keep Java's signed range; the luint variants widen so a value
                // like 0xFFFFFFFF stays positive.
                int num= buf.readInt();

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x0208) { // lint64
                long num= buf.readLong();

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x0209) { // luint8
                int num= buf.readByte() & 0xff;

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x020A) { // luint16 = 0x020A;
                int num= buf.readShort() & 0xffff;

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x020B) { // luint32 = 0x020B; 要转成java非负整型
                long num= buf.readInt() & 0xFFFFFFFFL;

                object.add(key, new JsonPrimitive(num));

            } else if (typeCode == 0x020C) { // luint64 = 0x020C;
                BigInteger num= new BigInteger(1, buf.readBytes(8)); // 无符号，需要传1告诉其是正数

                object.add(key, new JsonPrimitive(num));

            }
            else if (typeCode == 0x000C) { // u64，以字符串形式存放

                // Signum 1 makes the 8 bytes unsigned, so all 0xFF bytes give
                // "18446744073709551615".
                String num= new BigInteger(1, buf.readBytes(8)).toString();

                object.add(key, new JsonPrimitive(num));

            }
            // tlv内置构数组：对象或者类型化数组
            else if (typeCode == 0x000A) { // 对象

                // 递归解析
                JsonElement obj = decode(b);

                object.add(key, obj);

            }
            else if (typeCode == 0x000B) { // 类型化数组，元素类型查arrayItemTypeIds表
                JsonArray array = new JsonArray();

                // The element type comes from arrayItemTypeIds for the array's key, not from each
                // item's own tag, which the loops read and discard.
                int itemTypeCode = TlvTypes.typeCodes.get(TlvTypes.arrayItemTypeIds.get(key)); // 得到一个数字类型编号

                if (itemTypeCode == 0x0204) { // lstr = 0x0204;

                    while (buf.hasRemaining()) {
                        // Each item carries a 2-byte tag and a 2-byte length; the tag is skipped
                        // and the length sizes the string.
                        buf.readShort();
                        String s = buf.readString(buf.readShort());
                        array.add(s);
                    }

                } else if (itemTypeCode == 0x0205) { // lint8 = 0x0205;


                    while (buf.hasRemaining()) {
                        // The per-item tag and length are skipped, since the fixed element width
                        // decides how many bytes to read.
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readByte());
                    }

                } else if (itemTypeCode == 0x0206) { // lint16 = 0x0206;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readShort());
                    }

                } else if (itemTypeCode == 0x0207) { // lint32 = 0x0207;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readInt());
                    }

                } else if (itemTypeCode == 0x0208) { // lint64 = 0x0208;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readLong());
                    }

                } else if (itemTypeCode == 0x0209) { // luint8 = 0x0209;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readByte() & 0xff);
                    }

                } else if (itemTypeCode == 0x020A) { // luint16 = 0x020A;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                        array.add(buf.readShort() & 0xffff);
                    }

                } else if (itemTypeCode == 0x020B) { // luint32 = 0x020B;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();
                       array.add(buf.readInt() & 0xffffffffL); // 要转成long
                    }

                } else if (itemTypeCode == 0x020C) { // luint64 = 0x020C;

                    while (buf.hasRemaining()) {
                        buf.readShort();
                        buf.readShort();

                        BigInteger bigInt = new BigInteger(1 , buf.readBytes(8));//java大数为有符号，需要传1告诉其是正数
                        array.add(new JsonPrimitive(bigInt));
                    }

                } else if (itemTypeCode == 0x000A){
                    // Each item here is a nested TLV whose body is decoded recursively and wrapped
                    // in a one-key object named by its tag; an item with an unknown tag is skipped,
                    // its bytes still consumed.
                    int itemPos = 0; // 已读取的字节数
                    while(buf.hasRemaining()){
                        int itemTag = buf.readShort() & 0x0FFF;
                        short itemLength = buf.readShort();
                        itemPos += 4;
                        // Item bounds are checked against the array value b, as the outer loop
                        // checks against data.
                        if (itemLength < 0 || itemLength > b.length - itemPos) {
                            throw new IllegalArgumentException("TLV长度超出数据范围：" + itemLength);
                        }
                        byte[] itemData = buf.readBytes(itemLength);
                        itemPos += itemLength;
                        // tag -> key
                        String itemKey = TlvTypes.tagToName.get(itemTag);
                        if (itemKey == null || itemKey.isEmpty())
                            continue;
                        JsonElement obj = decode(itemData);
                        JsonObject item = new JsonObject();
                        item.add(itemKey, obj);

                        array.add(item);
                    }
                }

                // An object array whose items all have unknown tags still yields an empty array,
                // not null.
                object.add(key, array);
            }
            else if (typeCode == 0x000A) { // 对象
                object.add(key, new JsonPrimitive(buf.readString()));
            }
            else if (typeCode == 0x000E) { // bool

                // A bool is stored as its raw byte, a number rather than a JSON boolean, so 1
                // decodes as 1, not true.
                byte num= buf.readByte();
                object.addProperty(key, num);

            } else if (typeCode == 0x000F) { // binary bin
                JsonArray array= new JsonArray();

                while (buf.hasRemaining()) {
                    // Binary bytes come out signed, -128 to 127, with one array entry per byte.
                    array.add(buf.readByte());
                }

                object.add(key, array);
            }
        }

        // Fields come out in record order, and a repeated tag keeps only the last value, since add
        // replaces the key.
        return object;

    }

}
