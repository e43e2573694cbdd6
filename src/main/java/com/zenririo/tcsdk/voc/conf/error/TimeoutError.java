package com.zenririo.tcsdk.voc.conf.error;

import com.zenririo.tcsdk.voc.openapi.ErrorResult;

/**
 * Local failure: no reply in time.
 */
public class TimeoutError extends ErrorResult {

    public TimeoutError() {
        // Code -5 with empty text, like the other local failures.
        super(-5, "");
    }
}
