package com.zenririo.tcsdk.voc.openapi;

/**
 * Why an SDK call failed: a code and a description. The no-argument form is a local refusal
 * (the conference is not connected).
 */
public class ErrorResult {

    private final int errCode;
    private final String errDesc;

    /**
     * Code -1 with an empty text marks the local refusal.
     */
    public ErrorResult() {
        this(-1, "");
    }

    public ErrorResult(int errCode, String errDesc) {
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }

    @Override
    public String toString() {
        // The local refusal prints as ErrorResult{-1, }.
        return getClass().getSimpleName() + "{" + errCode + ", " + errDesc + "}";
    }
}
