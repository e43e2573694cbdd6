package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.voc.openapi.ITCApi;

/**
 * Base of the SDK's implementation of ITCApi.
 */
public abstract class ConfServiceBase implements ITCApi {
}
