package com.zenririo.tcsdk.voc.conf.error;

import com.zenririo.tcsdk.voc.openapi.ErrorResult;

/**
 * Local failure: the conference server could not be reached or the login was refused.
 */
public class ConnectServerError extends ErrorResult {

    public ConnectServerError() {
        // Local failures use negative codes from -2 to -5, each with empty text.
        super(-2, "");
    }
}
