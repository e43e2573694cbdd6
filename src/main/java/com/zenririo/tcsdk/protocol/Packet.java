/*
 * Packet assembles one outgoing message from a header carrying a sequence number, a route, a
 * command id, a transport naming session and user, and a service payload. Constructors fill every
 * part and substitute a session transport, a default route, a default service or sequence 0 where
 * one is not given. Setters replace single parts afterwards. toJson writes the whole object in one
 * Gson call, so the parts never serialize themselves.
 */
package com.zenririo.tcsdk.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenririo.tcsdk.protocol.base.Header2;
import com.zenririo.tcsdk.protocol.base.Message2;
import com.zenririo.tcsdk.protocol.base.ServiceBase;
import com.zenririo.tcsdk.protocol.base.TransBase;
import com.zenririo.tcsdk.protocol.base.TransferBase;
import com.zenririo.tcsdk.protocol.impl.DefaultRoute;
import com.zenririo.tcsdk.protocol.impl.DefaultService;
import com.zenririo.tcsdk.protocol.impl.SeqHeader;
import com.zenririo.tcsdk.protocol.impl.SessionTransport;

public class Packet extends Message2 {
	
	/**
	 * Gson leaves null fields out by default. After the no-arg constructor the JSON holds only
	 * cmdid until setters supply the other parts.
	 */
	private Header2 header = null;
	private TransferBase transfer = null;
	private long cmdid = 0;
	private TransBase trans = null;
	private ServiceBase service = null;

	public Packet(){}

	public Packet(int seq, long cmdid, long sessionid, String userid)
	{
		this(seq, cmdid, new SessionTransport(sessionid, userid), new DefaultService());
	}
	
	public Packet(int seq, long cmdid, long sessionid, String userid, ServiceBase service)
	{
		this(seq, cmdid, new SessionTransport(sessionid, userid), service);
	}
	
	public Packet(int seq, long cmdid, TransBase trans, ServiceBase service)
	{
		this.header = new SeqHeader(seq);
		this.transfer = new DefaultRoute();
		this.cmdid = cmdid;
		this.trans = trans;
		this.service = service;
	}
	
	public Packet(long cmdid, long sessionid, String userid)
	{
		this(cmdid, new SessionTransport(sessionid, userid), new DefaultService());
	}
	
	/**
	 * Same as the constructor that takes seq, with seq fixed at 0.
	 */
	public Packet(long cmdid, TransBase trans, ServiceBase service)
	{
		this.header = new SeqHeader(0);
		this.transfer = new DefaultRoute();
		this.cmdid = cmdid;
		this.trans = trans;
		this.service = service;
	}
	
	@Override
	public void fromJson(JsonElement jo) {
		throw new UnsupportedOperationException();
	}

	public void setCmdid(long cmdid) {
		this.cmdid = cmdid;
	}

	public void setHeader() {
		this.header = new SeqHeader(0);
	}
	
	public void setHeader(int seq) {
		this.header = new SeqHeader(seq);
	}
	
	public void setHeader(Header2 header) {
		this.header = header;
	}

	public void setService() {
		this.service = new DefaultService();
	}
	
	public void setService(ServiceBase service) {
		this.service = service;
	}

	public void setTrans(long sessionid, String userid) {
		this.trans = new SessionTransport(sessionid, userid);
	}
	
	public void setTrans(TransBase trans) {
		this.trans = trans;
	}
	
	public void setTransfer() {
		this.transfer = new DefaultRoute();
	}

	public void setTransfer(TransferBase transfer) {
		this.transfer = transfer;
	}

	@Override
	public String toJson() {
		return new Gson().toJson(this);
	}
}
