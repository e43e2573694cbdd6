/*
 * Builds a complete outgoing message from a header carrying the sequence number, a default
 * transfer block, the command number, a transaction carrying the session and user ids, and the
 * request-specific service body. Every constructor path ends in the four-argument private
 * constructor, which creates the header and transfer itself. toJson logs the request name when
 * cmdid is in CmdReqNameMap, then serialises the whole object with Gson. Inbound JSON is not
 * parsed here, because fromJson, the no-argument constructor and initFromJson all throw.
 */
package com.eltario.teamcall.bussiness.absprotocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractHeader;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractService;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractTlvBase;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractTransaction;
import com.eltario.teamcall.bussiness.absprotocol.abs.AbstractTransfer;
import com.eltario.teamcall.bussiness.absprotocol.impl.DefaultTransaction;
import com.eltario.teamcall.bussiness.absprotocol.impl.DefaultTransfer;
import com.eltario.teamcall.bussiness.absprotocol.impl.Header;
import com.eltario.teamcall.bussiness.absprotocol.utils.ProtocolLogUtil;

public final class WholeParcel extends AbstractTlvBase {

    public AbstractHeader header;
    public AbstractTransfer transfer;
    public long cmdid;
    public AbstractTransaction trans;
    public AbstractService service;

    private WholeParcel(int seq, long cmdid, AbstractTransaction trans, AbstractService service) {
        super();
        // Header and transfer are built here rather than passed in, so every parcel gets default
        // header values and only seq varies.
        this.header = Header.create(seq);
        this.transfer = DefaultTransfer.create();
        this.cmdid = cmdid;
        this.trans = trans;
        this.service = service;
    }

    @Deprecated
    private WholeParcel(int seq, long cmdid, long sessionid, AbstractService service) {
        // The deprecated path passes an empty userid to the transaction.
        this(seq, cmdid, DefaultTransaction.create(sessionid, ""), service);
    }

    @Deprecated
    public static WholeParcel create(int seq, long cmdid, long sessionid, AbstractService service) {
        return new WholeParcel(seq, cmdid, sessionid, service);
    }

    private WholeParcel(int seq, long cmdid, long sessionid, String userid, AbstractService service) {
        this(seq, cmdid, DefaultTransaction.create(sessionid, userid), service);
    }

    public static WholeParcel create(int seq, long cmdid, long sessionid, String userid, AbstractService service) {
        return new WholeParcel(seq, cmdid, sessionid, userid, service);
    }

    public static WholeParcel create(int seq, long cmdid, AbstractTransaction trans, AbstractService service) {
        return new WholeParcel(seq, cmdid, trans, service);
    }

    public WholeParcel() {
        // Any no-argument instantiation fails with UnsupportedOperationException, including
        // reflective creation by a JSON library that calls this constructor.
        throw new UnsupportedOperationException("目前没有支持无参数构造函数，这个构造函数是用来从服务端接收json时反转初始化对象的");
    }

    /**
     * 不支持。这里用工厂方法来创建对应的实体，需要根据cmdid来选择实例的对象
     */
    private static WholeParcel initFromJson(JsonObject jsonData) {
        throw new UnsupportedOperationException("不支持。这里用工厂方法来创建对应的实体，需要根据cmdid来选择实例的对象");
    }

    @Override
    public void fromJson(JsonElement jsonData) {
        // Calling this on a parcel always throws, so a reply must be parsed through some other,
        // cmdid-specific type.
        throw new RuntimeException("no need");
    }

    @Override
    public String toJson() {
        // containsKey guards the get, and cmdid is autoboxed to Long so it matches the map's keys.
        if (CmdReqNameMap.dicmap.containsKey(cmdid)) {
            ProtocolLogUtil.println("发送请求：" + CmdReqNameMap.dicmap.get(cmdid));
        }
        // HTML escaping is disabled, so characters such as <, >, & and = in strings such as userid
        // are written as-is rather than as unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Gson reflects over the fields directly, so the nested blocks' own toJson methods are
        // never called here.
        return gson.toJson(this);
    }
}
