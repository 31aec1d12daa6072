/*
 * Picks the Platform implementation for the running OS as SystemProperties reports it. Each call
 * builds a new instance, which on Linux loads the C library again. An OS other than Linux or
 * Macintosh yields null rather than an exception.
 */
package com.renrilin.jna;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class PlatformFactory {
    private static final Logger log = LoggerFactory.getLogger(PlatformFactory.class);

    public static Platform getPlatform() {
        Os os= SystemProperties.getOs();
        switch (os) {
            case Linux:
                return new LinuxPlatform();
            case Macintosh:
                return new DarwinPlatform();
            default:
                return null;
        }
    }

    public static LinuxPlatform getLinuxPlatform() {
        // Errors from the constructor, such as a failed library load, propagate to the caller.
        return (SystemProperties.getOs() == Os.Linux) ? new LinuxPlatform() : null;
    }

    public static DarwinPlatform getDarwinPlatform() {
        // Any Throwable from construction, such as a native library load error, is logged with its
        // stack and turned into null.
        try {
            return (SystemProperties.getOs() == Os.Macintosh) ? new DarwinPlatform() : null;
        } catch (Throwable e) {
            DebugException d = new DebugException("Problem loading DarwinPlatform " + e, e);
            log.warn(d.getMessage(),d);
            return null;
        }

    }

}
