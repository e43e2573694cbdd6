package com.zenririo.tcsdk.voc.conf;

import com.zenririo.tcsdk.core.util.NumberCodec;

/**
 * Process-wide sequence counter.
 */
public class SequenceGenerator {
    private static class InstanceHolder {
        private static final SequenceGenerator INSTANCE = new SequenceGenerator();
    }

    private volatile int seq = 0;

    private static final int SEQ_MODULO = NumberCodec.decode((short) Short.MIN_VALUE);

    private SequenceGenerator() {

    }

    public static SequenceGenerator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Wraps to 0 at SEQ_MODULO, so the first value returned is 1. The increment is not atomic;
     * volatile only makes the value visible across threads.
     */
    public int nextSeq() {
        seq = (seq + 1) % SEQ_MODULO;
        return seq;
    }
}
