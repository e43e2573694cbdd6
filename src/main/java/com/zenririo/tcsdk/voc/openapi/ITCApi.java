package com.zenririo.tcsdk.voc.openapi;

import java.util.List;
import java.util.Map;

/**
 * The conference SDK: commands to the conference server, its notifies, and the conference
 * records. Commands answer through their Action on the SDK's callback thread.
 */
public interface ITCApi {

    /** Starts a conference: the server calls each number back. */
    void call(String[] members, Action<Boolean> action);

    /** The conference state: 1 idle, 2 making, 3 in a conference. */
    void search(Action<Integer> action);

    /** Ends the conference with the given description. */
    void clear(String clearDesc, Action<Boolean> action);

    void addMembers(String[] members, Action<Boolean> action);

    /**
     * Takes members out of the list, unlike clearMembers, which keeps them.
     */
    void removeMembers(String[] members, Action<Boolean> action);

    /** Hangs up members, who stay in the list. */
    void clearMembers(String[] members, Action<Boolean> action);

    /** Dials members again. */
    void callMembers(String[] members, Action<Boolean> action);

    /** Sets a member's mode (the UI toggles 2 and 3 to mute and unmute). */
    void setMemberMode(String tel, int mode, Action<Boolean> action);

    void setRecState(int state, Action<Integer> action);

    /**
     * Each listener kind has its own register and unregister; the overload is picked by the
     * listener's static type.
     */
    void register(ConfStateNtyListener cb);

    void register(ConfMemberStateNtyListener cb);

    void register(ConfMembersRefreshListener cb);

    void unregister(ConfStateNtyListener cb);

    void unregister(ConfMemberStateNtyListener cb);

    void unregister(ConfMembersRefreshListener cb);

    /** Fetches the records from the MsgIo server and stores them; blocks. */
    Map<ConfRecordDetail, List<ConfRecordSubDetail>> pullConfRecord();

    /**
     * Reads only the stored records; pullConfRecord is what fills them from the server.
     */
    List<ConfRecordDetail> GetAllConfRecordKeyDetails();

    List<ConfRecordDetail> GetAllConfRecordKeyDetailsByUserId(String userId);

    /**
     * userId and confSid name one conference, as on ConfRecordSubDetail.
     */
    List<ConfRecordSubDetail> GetConfRecordSubDetails(String userId, String confSid);

    void DelAllConfRecord();

    void DelAllConfRecordByUserId(String userId);

    void DelConfRecord(String userId, String confSid);
}
