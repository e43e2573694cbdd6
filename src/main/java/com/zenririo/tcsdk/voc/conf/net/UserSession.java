package com.zenririo.tcsdk.voc.conf.net;

import android.content.Context;

/**
 * The SDK's own session on the MsgIo server, kept in memory: the account it belongs to, the
 * session id and the user id that App_Login answered.
 */
public class UserSession {

    /**
     * Written only inside the synchronized set() and clear(); volatile so the getters can read
     * without the lock.
     */
    private static volatile String account = "";
    private static volatile long sessionId = 0L;
    private static volatile String userId = "";
    private static volatile boolean loggingIn = false;

    /** The session lives in memory only: a new process logs in again. */
    public static void init(Context ctx) {
    }

    public static boolean isLoggedIn() {
        // Zero is the logged-out value, both at start and after clear().
        return sessionId != 0L;
    }

    /** Whether the session belongs to this account. */
    public static boolean isLoggedIn(String forAccount) {
        return isLoggedIn() && account.equals(forAccount);
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    public static void setLoggingIn(boolean value) {
        loggingIn = value;
    }

    public static String getUserId() {
        return userId;
    }

    public static long getSessionId() {
        return sessionId;
    }

    /**
     * sessionId is written last, so a thread that then sees a nonzero id through isLoggedIn() also
     * sees this account and user id.
     */
    public static synchronized void set(String forAccount, long session, String user) {
        account = forAccount;
        userId = user == null ? "" : user;
        sessionId = session;
    }

    public static synchronized void clear() {
        account = "";
        sessionId = 0L;
        userId = "";
    }
}
