/*
 * Builds, once at class load, the lookup maps of the TLV body, filled in the static block through
 * two helpers. field records a name's tag both ways and its type id. array also marks the name as
 * ARRAY and records the type of its items. A lookup goes from name to tag or from tag to name,
 * then from name to type id, then from type id to type code through typeCodes.
 */
package com.zenririo.tcsdk.tlv;

import java.util.HashMap;
import java.util.Map;

/**
 * The tag table of the TLV body: the wire tag and value type of every field name, the item type
 * of every typed array, and the tags of the item type names themselves.
 */
class TlvTypes {

    /**
     * Private type ids, used as keys of typeCodes and as values of nameToTypeId and
     * arrayItemTypeIds; each of the fourteen has exactly one entry in typeCodes.
     */
    private static final int LSTR = 1;
    private static final int LINT8 = 2;
    private static final int LINT16 = 3;
    private static final int LINT32 = 4;
    private static final int LINT64 = 5;
    private static final int LUINT8 = 6;
    private static final int LUINT16 = 7;
    private static final int LUINT32 = 8;
    private static final int LUINT64 = 9;
    private static final int U64 = 10;
    private static final int OBJECT = 11;
    private static final int ARRAY = 12;
    private static final int BOOL = 13;
    private static final int BINARY = 14;

    /** type id to the type code the encoder and decoder switch on */
    static final Map<Integer, Integer> typeCodes = new HashMap<>();
    /**
     * Tag to field name, the reverse of tagByName; both are written together by field.
     */
    static final Map<Integer, String> tagToName = new HashMap<>();
    static final Map<String, Integer> tagByName = new HashMap<>();
    /**
     * Field name to type id; every name registered through array maps to ARRAY here.
     */
    static final Map<String, Integer> nameToTypeId = new HashMap<>();
    /** array field name to the type id of its items */
    static final Map<String, Integer> arrayItemTypeIds = new HashMap<>();

    static {
        typeCodes.put(LSTR, 0x0204);
        typeCodes.put(LINT8, 0x0205);
        typeCodes.put(LINT16, 0x0206);
        typeCodes.put(LINT32, 0x0207);
        typeCodes.put(LINT64, 0x0208);
        typeCodes.put(LUINT8, 0x0209);
        typeCodes.put(LUINT16, 0x020A);
        typeCodes.put(LUINT32, 0x020B);
        typeCodes.put(LUINT64, 0x020C);
        typeCodes.put(U64, 0x000C);
        typeCodes.put(OBJECT, 0x000A);
        typeCodes.put(ARRAY, 0x000B);
        typeCodes.put(BOOL, 0x000E);
        typeCodes.put(BINARY, 0x000F);

        // These nine tags follow the order of the type ids: the name with tag n has type id n,
        // e.g. luint8 is tag 0x006 with LUINT8 = 6.
        field(0x001, "lstr", LSTR);
        field(0x002, "lint8", LINT8);
        field(0x003, "lint16", LINT16);
        field(0x004, "lint32", LINT32);
        field(0x005, "lint64", LINT64);
        field(0x006, "luint8", LUINT8);
        field(0x007, "luint16", LUINT16);
        field(0x008, "luint32", LUINT32);
        field(0x009, "luint64", LUINT64);

        // Field tags run without gaps from 0x010 to 0x030, and each tag and name appears only
        // once; a repeat would overwrite the earlier map entries.
        field(0x010, "trans", OBJECT);
        field(0x011, "service", OBJECT);
        field(0x012, "transid", LUINT64);
        field(0x013, "sessionid", LINT64);
        field(0x014, "userid", LSTR);
        field(0x015, "autologin", LUINT8);
        field(0x016, "enpwd", LSTR);
        field(0x017, "clientid", LSTR);
        field(0x018, "routertype", LSTR);
        field(0x019, "iostokenid", LSTR);
        field(0x01A, "cos", LUINT8);
        field(0x01B, "callseq", LINT32);
        field(0x01C, "callmode", OBJECT);
        field(0x01D, "enumcode", LINT32);
        field(0x01E, "enumdesc", LSTR);
        // telnos maps to ARRAY in nameToTypeId, so its own type code is 0x000B, while
        // arrayItemTypeIds gives LSTR, so its items use 0x0204.
        array(0x01F, "telnos", LSTR);
        field(0x020, "cleardesc", LSTR);
        field(0x021, "telno", LSTR);
        field(0x022, "confmbmode", LUINT8);
        field(0x023, "confrecstate", LUINT8);
        field(0x024, "sucid", LSTR);
        field(0x025, "rlt", OBJECT);
        field(0x026, "confstate", OBJECT);
        field(0x027, "laststate", LINT32);
        // members is the array of OBJECT items; member (0x029) is a separate field holding a
        // single object.
        array(0x028, "members", OBJECT);
        field(0x029, "member", OBJECT);
        field(0x02A, "confmbstate", LUINT8);
        field(0x02B, "mbcount", LINT32);
        field(0x02C, "confduration", LINT32);
        array(0x02D, "conflogs", OBJECT);
        field(0x02E, "conflog", OBJECT);
        field(0x02F, "st", LINT64);
        field(0x030, "conflogstate", LSTR);
    }

    /**
     * Writes all three maps; a name registered twice keeps only its last tag in tagByName, while
     * both tags stay in tagToName.
     */
    private static void field(int tag, String name, int typeId) {
        tagToName.put(tag, name);
        tagByName.put(name, tag);
        nameToTypeId.put(name, typeId);
    }

    /**
     * field runs first so the name's type id is ARRAY; the item type goes only into
     * arrayItemTypeIds.
     */
    private static void array(int tag, String name, int itemTypeId) {
        field(tag, name, ARRAY);
        arrayItemTypeIds.put(name, itemTypeId);
    }
}
