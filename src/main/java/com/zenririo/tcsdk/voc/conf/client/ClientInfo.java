package com.zenririo.tcsdk.voc.conf.client;

import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.zenririo.tcsdk.voc.conf.net.UserSession;

/**
 * Who this client is to the conference server.
 */
public class ClientInfo {

    /** The SDK always routes and logs in over HTTP before it connects. */
    public static boolean isOffline() {
        return false;
    }

    /** The client's id on the conference server: the session the MsgIo login issued. */
    public static String getClientId() {
        // The session id in decimal, so the client id changes with every new login.
        return String.valueOf(UserSession.getSessionId());
    }

    /** This install's id, as the app keeps it. */
    public static String getDeviceId() {
        // Unlike RouteResolver, this does not check that AppContextHolder.context is set.
        UserPreferences.initPreferences(AppContextHolder.context);
        return UserPreferences.getClientId();
    }
}
