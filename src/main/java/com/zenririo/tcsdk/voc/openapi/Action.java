package com.zenririo.tcsdk.voc.openapi;

/**
 * Result callback of an asynchronous SDK call: accept with the result, or fail with the reason.
 */
public interface Action<T> {

    void accept(T value);

    /**
     * An errResult with code -1 and an empty text is a local refusal.
     */
    void fail(ErrorResult errResult);
}
