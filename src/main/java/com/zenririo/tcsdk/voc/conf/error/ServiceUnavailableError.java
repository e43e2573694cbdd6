package com.zenririo.tcsdk.voc.conf.error;

import com.zenririo.tcsdk.voc.openapi.ErrorResult;

/**
 * Local failure: no connection to send the request on.
 */
public class ServiceUnavailableError extends ErrorResult {

    public ServiceUnavailableError() {
        // Code -4 with empty text, like the other local failures.
        super(-4, "");
    }
}
