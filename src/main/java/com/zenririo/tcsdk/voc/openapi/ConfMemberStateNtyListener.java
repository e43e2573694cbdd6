/*
 * Callbacks per member: its state changes, it speaks, or it is removed.
 */
package com.zenririo.tcsdk.voc.openapi;

/**
 * Notifies about single members.
 */
public interface ConfMemberStateNtyListener {

    void onChange(MemberState state);

    void onSpeak(String tel);

    void onRemove(String tel);
}
