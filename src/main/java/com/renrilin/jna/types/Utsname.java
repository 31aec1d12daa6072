package com.renrilin.jna.types;

/**
 * The system identification of uname(2). Values are cut at their first NUL, since callers may hand in the whole
 * fixed-size char arrays of the native structure.
 */
public class Utsname {
    protected final String sysname;
    protected final String nodename;
    protected final String release;
    protected final String version;
    protected final String machine;

    public Utsname(String sysname, String nodename, String release, String version, String machine) {
        this.sysname = cString(sysname);
        this.nodename = cString(nodename);
        this.release = cString(release);
        this.version = cString(version);
        this.machine = cString(machine);
    }

    private static String cString(String s) {
        if (s == null) {
            return null;
        }
        int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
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
        return "sysname: " + sysname + ", nodename: " + nodename + ", release: " + release + ", version: " + version
            + ", machine: " + machine;
    }
}
