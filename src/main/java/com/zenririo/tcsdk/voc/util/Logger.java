package com.zenririo.tcsdk.voc.util;

import java.util.logging.Level;

/**
 * The SDK's log, on java.util.logging (logger "tcsdk"): packets and traces at fine levels, state
 * changes at info, failures at warning.
 */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("tcsdk");

    public static void log(String msg) {
        // log, debug and trace map to FINE, FINER and FINEST, hidden at java.util.logging's
        // default INFO level.
        LOG.fine(msg);
    }

    public static void debug(String msg) {
        LOG.finer(msg);
    }

    public static void trace(String msg) {
        LOG.finest(msg);
    }

    public static void info(String msg) {
        LOG.info(msg);
    }

    public static void error(String msg) {
        LOG.warning(msg);
    }

    public static void error(Throwable e) {
        LOG.log(Level.WARNING, String.valueOf(e), e);
    }
}
