/*
 * Holds one inotify event record as read from the kernel buffer: the raw wd, mask, cookie, len and
 * optional name, plus a type and a directory flag, both worked out from the mask when the event is
 * built. HandlerThread uses the wd and name to find the path, and uses the type to pick a watcher
 * call.
 */
package com.renrilin.jna.inotify;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;

/**
 * The java-side structure that represents the inotify event record.
 */
public class JNAInotifyEvent {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyEvent.class);

    public int wd;
    public int mask;
    public int cookie;
    public int len;
    public String name;

    static enum Type {
        CREATE, MODIFY, DELETE, DELETE_SELF, MOVED_FROM, MOVED_TO, ATTRIB
    }

    private Type type;
    private boolean dir;

    /**
     * Leaves type null and dir false, so an event built this way takes no branch in HandlerThread.
     */
    public JNAInotifyEvent() {
    }

    public JNAInotifyEvent(int wd, int mask, int cookie, int len) {
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = null;

        // 0x40000000 is the directory flag
        this.dir = ((mask & 0x40000000) == 0x40000000);

        // Clearing the directory flag and bits 13 to 15 leaves only the base event bit. For
        // example, mask 0x40000100 reduces to 256, which gives CREATE with dir true. A mask that
        // has two base bits set matches no case.
        int noextras = mask & 0xBFFF1FFF;
        if (noextras == 256) {
            type = Type.CREATE;
        } else if (noextras == 2) {
            type = Type.MODIFY;
        } else if (noextras == 512) {
            type = Type.DELETE;
        } else if (noextras == 1024) {
            type = Type.DELETE_SELF;
        } else if (noextras == 64) {
            type = Type.MOVED_FROM;
        } else if (noextras == 128) {
            type = Type.MOVED_TO;
        } else if (noextras == 4) {
            type = Type.ATTRIB;
        } else {
            // The type stays null, so HandlerThread skips the event without calling the watcher.
            log.debug("Unexpected event mask, setting type to null. Mask={}", mask);
        }
    }

    /**
     * Builds the type the same way as the four-argument constructor but keeps the name.
     * drainEventsToQueue calls this one only when len > 0.
     */
    public JNAInotifyEvent(int wd, int mask, int cookie, int len, String name) {
        this.wd = wd;
        this.mask = mask;
        this.cookie = cookie;
        this.len = len;
        this.name = name;

        // 0x40000000 is the directory flag
        this.dir = ((mask & 0x40000000) == 0x40000000);

        int noextras = mask & 0xBFFF1FFF;
        if (noextras == 256) {
            type = Type.CREATE;
        } else if (noextras == 2) {
            type = Type.MODIFY;
        } else if (noextras == 512) {
            type = Type.DELETE;
        } else if (noextras == 1024) {
            type = Type.DELETE_SELF;
        } else if (noextras == 64) {
            type = Type.MOVED_FROM;
        } else if (noextras == 128) {
            type = Type.MOVED_TO;
        } else if (noextras == 4) {
            type = Type.ATTRIB;
        } else {
            log.debug("Unexpected event mask, setting type to null. Mask={}", mask);
        }
    }

    public Type getType() {
        return type;
    }

    public boolean isDir() {
        return dir;
    }

    @Override
    public String toString() {
        return "wd: " + wd + ", mask: " + mask + ", cookie: " + cookie + ", len: " + len + ", name: " + (len > 0 ? name : "null name") + ", type: " + type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JNAInotifyEvent that = (JNAInotifyEvent) o;
        // type and dir are left out because both follow from mask.
        return (wd == that.wd) &&
                mask == that.mask &&
                cookie == that.cookie &&
                len == that.len &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wd, mask, cookie, len, name);
    }
}
