package com.zenririo.tcsdk.voc.conf.error;

import com.zenririo.tcsdk.voc.openapi.ErrorResult;

/**
 * Local failure: the network is not available.
 */
public class NetConnectionError extends ErrorResult {

    public NetConnectionError() {
        // Code -3 with empty text, alongside the other local codes -2, -4 and -5.
        super(-3, "");
    }
}
