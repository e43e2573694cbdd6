package com.zenririo.tcsdk.voc.access;

import com.google.gson.JsonObject;
import com.zenririo.tcsdk.protocol.Packet;
import com.zenririo.tcsdk.protocol.impl.SessionTransport;
import com.zenririo.tcsdk.protocol.model.request.LoginRequest;
import com.zenririo.tcsdk.voc.conf.client.ClientInfo;
import com.zenririo.tcsdk.voc.conf.net.HttpClient;
import com.zenririo.tcsdk.voc.conf.net.UserSession;

/**
 * Logs the account in on the MsgIo server (App_Login) and keeps the session in UserSession.
 */
public class UserVerifier {

    private static final long APP_LOGIN = 2197881347L;

    /**
     * True when the account holds a session, at once if it already has one. A refused login
     * clears the session.
     */
    public static synchronized boolean verify(String account, String pwd, boolean autoLogin, String url, String routerType) {
        if (UserSession.isLoggedIn(account)) {
            return true;
        }
        // The flag stays set for the whole call; the finally block resets it on every exit,
        // exceptions included.
        UserSession.setLoggingIn(true);
        try {
            // No session exists yet, so the transport carries 0.
            String json = new Packet(APP_LOGIN, new SessionTransport(0L, account),
                    new LoginRequest(autoLogin ? 1 : 0, account, pwd, ClientInfo.getDeviceId(), routerType)).toJson();
            JsonObject service = Replies.service(HttpClient.post(url, json));
            if (service == null || !Replies.ok(service) || !service.has("sessionid")) {
                // A throw from Replies.ok skips this clear and leaves the session as it was.
                UserSession.clear();
                return false;
            }
            // A reply without userid stores "" as the user id.
            UserSession.set(account, service.get("sessionid").getAsLong(),
                    service.has("userid") ? service.get("userid").getAsString() : "");
            return true;
        } finally {
            UserSession.setLoggingIn(false);
        }
    }
}
