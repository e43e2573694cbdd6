package com.zenririo.tcsdk.voc.conf.error;

import com.zenririo.tcsdk.voc.openapi.ErrorResult;

/**
 * Failure reported by the server: its rlt code and text.
 */
public class ServerErrorResult extends ErrorResult {

    public ServerErrorResult(int errCode, String errDesc) {
        // The code and text pass through exactly as the server sent them.
        super(errCode, errDesc);
    }
}
