package com.zenririo.tcsdk.tlv;

import com.zenririo.tcsdk.voc.util.Logger;

/**
 * Trace output of the TLV encoder.
 */
class DebugLog {

    static void log(String msg) {
        // All encoder traces go through Logger.trace, so its setting governs them.
        Logger.trace(msg);
    }
}
