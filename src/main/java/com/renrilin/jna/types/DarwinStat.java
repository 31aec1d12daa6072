/*
 * Extends the common stat record with stFlags, a Darwin flags word passed through unchanged and
 * appended to the base toString text. Constructor argument order follows Stat's: atime, ctime,
 * then mtime.
 */
package com.renrilin.jna.types;

import java.util.Date;

public class DarwinStat extends Stat {
    private final int stFlags;

    public DarwinStat(long stDev, long stIno, int stMode, int stNlink, int stUid, int stGid, long stRdev, long stSize, long stBlksize, long stBlocks, Date stAtime, Date stCtime, Date stMtime, int stFlags) {
        super(stDev, stIno, stMode, stNlink, stUid, stGid, stRdev, stSize, stBlksize, stBlocks, stAtime, stCtime, stMtime);
        this.stFlags = stFlags;
    }

    /**
     * User defined flags for file
     */
    public int getStFlags() {
        return stFlags;
    }

    @Override public String toString() {
        return "DarwinStat ["+super.toString()+", stFlags=" + stFlags + "]";
    }
}
