package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.voc.conf.net.UserSession;

/**
 * Forgets the MsgIo session, so the next request logs in again.
 */
class SessionCleaner {

    static void clear() {
        // This is the same call UserVerifier makes after a refused login.
        UserSession.clear();
    }
}
