package com.zenririo.tcsdk.voc.openapi;

/**
 * The whole member list, refreshed periodically while a conference runs.
 */
public interface ConfMembersRefreshListener {

    /**
     * states holds every member at once, not only the changed ones.
     */
    void onRefresh(MemberState[] states);
}
