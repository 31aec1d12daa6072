/*
 * Holds five uname(2) identification strings in final fields. The constructor sets them once and
 * the getters read them back. toString joins them into one labelled line.
 */
package com.renrilin.jna.types;

/**
 * The system identification of uname(2).
 */
public class Utsname {
    protected final String sysname;
    protected final String nodename;
    protected final String release;
    protected final String version;
    protected final String machine;

    /**
     * Values are stored as given; a null is accepted and prints as "null" in toString.
     */
    public Utsname(String sysname, String nodename, String release, String version, String machine) {
        this.sysname = sysname;
        this.nodename = nodename;
        this.release = release;
        this.version = version;
        this.machine = machine;
    }

    public String getSysname() {
        return sysname;
    }

    public String getNodename() {
        return nodename;
    }

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }

    public String getMachine() {
        return machine;
    }

    @Override
    public String toString() {
        // Example: machine "x86_64" ends the line with ", machine: x86_64".
        return "sysname: " + sysname + ", nodename: " + nodename + ", release: " + release + ", version: " + version
            + ", machine: " + machine;
    }
}
