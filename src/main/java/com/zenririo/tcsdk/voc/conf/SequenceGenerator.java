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

    private static final int SEQ_MODULO = NumberCodec.decode(Short.MIN_VALUE);

    private SequenceGenerator() {

    }

    public static SequenceGenerator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Wraps to 0 at SEQ_MODULO, so the first value returned is 1. Synchronized: requests sent at
     * once from two threads (the first heartbeat and the first request after a login) must not
     * share a number, or the second is refused as already pending.
     */
    public synchronized int nextSeq() {
        seq = (seq + 1) % SEQ_MODULO;
        return seq;
    }
}
