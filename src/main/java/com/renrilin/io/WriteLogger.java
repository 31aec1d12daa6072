/*
 * Logs a write message at trace level with a fresh Exception whose stack trace records the caller,
 * at debug level with the message alone, and otherwise not at all.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class WriteLogger {
    private static final Logger log = LoggerFactory.getLogger(WriteLogger.class);

    public static final void log(String msg) {
        if (log.isTraceEnabled()) {
            log.trace("WRITE: " + msg, new Object[] { new Exception("Write Stack") });
        } else if (log.isDebugEnabled()) {
            log.debug("WRITE: " + msg, new Object[0]);
        }
    }

}
