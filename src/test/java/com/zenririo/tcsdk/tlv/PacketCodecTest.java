package com.zenririo.tcsdk.tlv;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenririo.tcsdk.protocol.io.TlvBuffer;

import org.junit.Test;

/**
 * The packet format at the edges of its field widths, and arrays of strings and of objects.
 */
public class PacketCodecTest {

    @Test
    public void packetComesBackAsItWasSent() {
        // The values sit past the usual limits. seq 32767 is the largest signed 16-bit number,
        // cmdid is above Integer.MAX_VALUE, transid is 2^32 + 2 and sessionid is 2^40 + 5.
        // enumcode is negative and the text is not ASCII.
        JsonObject packet = new JsonParser().parse("{"
                + "\"header\":{\"msglen\":0,\"pver\":1,\"hdflag\":[0,0,0],\"seq\":32767,\"sid\":1,\"sver\":1},"
                + "\"transfer\":{\"srctype\":0,\"srcid\":0,\"desttype\":0,\"destid\":0},"
                + "\"cmdid\":2147680265,"
                + "\"trans\":{\"transid\":4294967298,\"sessionid\":1099511627781,\"userid\":\"10001\"},"
                + "\"service\":{\"rlt\":{\"enumcode\":-99,\"enumdesc\":\"会话已失效\"},\"laststate\":3,"
                + "\"telnos\":[\"13900000002\",\"张三\"],"
                + "\"members\":[{\"member\":{\"telno\":\"13900000002\",\"confmbstate\":3,\"confmbmode\":255}},"
                + "{\"member\":{\"telno\":\"13900000003\",\"confmbstate\":2,\"confmbmode\":1}}]}}").getAsJsonObject();

        JsonObject decoded = PacketDecoder.decode(PacketEncoder.encode(packet));

        assertEquals(32767, decoded.getAsJsonObject("header").get("seq").getAsInt());
        assertEquals(2147680265L, decoded.get("cmdid").getAsLong());
        // Whole subtrees are compared, so both arrays must come back complete and in order.
        assertEquals(packet.get("trans"), decoded.get("trans"));
        assertEquals(packet.get("service"), decoded.get("service"));
    }

    @Test
    public void arrayItemWithAnUnknownTagIsSkipped() {
        JsonObject member = new JsonParser().parse("{\"member\":{\"telno\":\"13900000002\"}}").getAsJsonObject();
        TlvBuffer items = new TlvBuffer();
        items.writeUInt16(0x0FF); // a tag the table does not know, with an empty body
        items.writeUInt16(0);
        items.writeBytes(TlvEncoder.encode(member, null));
        TlvBuffer body = new TlvBuffer();
        body.writeUInt16(TlvTypes.tagByName.get("members"));
        // The length is the byte count of all the items, including the unknown one.
        body.writeUInt16(items.toByteArray().length);
        body.writeBytes(items.toByteArray());

        JsonObject decoded = TlvDecoder.decode(body.toByteArray()).getAsJsonObject();

        // The unknown item is dropped, and the known item after it still decodes.
        assertEquals(1, decoded.getAsJsonArray("members").size());
        assertEquals(member, decoded.getAsJsonArray("members").get(0));
    }
}
