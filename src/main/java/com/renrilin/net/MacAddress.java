/*
 * Finds the hardware address of one network interface by running a platform command and scanning
 * its text output. getMacAddress picks a parser by operating system; each private wrapper starts
 * the command and hands its output stream to a protected parser that takes a name and a stream, so
 * parsing can be driven from any stream. Each parser stops at its first matching line and passes
 * the raw text through transform, giving an upper-case, colon-separated address or null.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;

/**
 * Gets the mac-address of a NIC card.
 */
public class MacAddress {

    private final static Logger log = LoggerFactory.getLogger(MacAddress.class);

    private static final String MAC_ADDR_SEP = ":";

    /**
     * Returns null when the OS is not Windows, Mac or Linux, when nothing is found, or when any
     * step throws, since exceptions are logged here and not passed on. The Mac path runs with the
     * active check off, so an inactive interface still reports its address.
     */
    public static String getMacAddress(NetworkInterface ni) {
        String mac = null;
        try {

            log.debug("MAC:: os.name=" + SystemProperties.getOs());

            if (SystemProperties.isOs(Os.Windows)) {
                mac = getWindowsMacAddress(ni);
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                mac = getOSXMacAddress(ni, false);
            } else if (SystemProperties.isOs(Os.Linux)) {
                mac = getLinuxMacAddress(ni);
            } else {
                log.warn("MAC:: Unable to get network mac address, OS not supported (os={}).", SystemProperties.getOs());
            }

        } catch (Exception e) {
            log.warn("MAC:: Unable to get network mac address", e);
        }
        return mac;
    }

    /**
     * Empty or null input becomes null; otherwise hyphens become colons and letters are
     * upper-cased, so "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
     */
    private static String transform(String mac) {
        if (LangUtils.hasValue(mac)) {
            mac = mac.replaceAll("[-]", MAC_ADDR_SEP).toUpperCase();
        } else {
            mac = null;
        }
        return mac;
    }

    /**
     * ipconfig /all lists every adapter, so the display name, not the short interface name,
     * locates this adapter's block; try-with-resources closes the stream after parsing.
     */
    private static String getWindowsMacAddress(NetworkInterface ni) throws Exception {
        try (InputStream is = Runtime.getRuntime().exec("ipconfig /all").getInputStream()) {
            String mac = getWindowsMacAddress(ni.getDisplayName(), is);
            return mac;
        }
    }

    protected static String getWindowsMacAddress(final String interfaceName, InputStream is) throws Exception {
        log.debug("MAC:: getWindowsMacAddress for interface: {}", interfaceName);
        String mac = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        // skip to name
        final String nameMatch = interfaceName;
        // The adapter is found by a line ending in its name, and the physical address is taken
        // from the very next line, after its first colon: "Physical Address. . . :
        // aa-bb-cc-dd-ee-ff" gives "aa-bb-cc-dd-ee-ff". If no line matches, mac stays null and
        // transform returns null.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            log.trace("MAC:: LINE:: {}", line);
            if (line.endsWith(nameMatch)) {
                log.debug("MAC:: FOUND interface");
                line = in.readLine().trim();
                log.debug("MAC:: Physical address LINE:: {}", line);
                mac = line.substring((line.indexOf(':') + 1)).trim();
                log.debug("MAC:: Physical address, mac={}", mac);
                break;
            }
        }
        mac = transform(mac);
        log.debug("MAC:: mac={}", mac);
        return mac;
    }

    private static String getLinuxMacAddress(NetworkInterface ni) throws Exception {
        // Only the named interface is queried, so the first hardware-address line in the output
        // belongs to it.
        try (InputStream is = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName()).getInputStream()) {
            String mac = getLinuxMacAddress(ni.getName(), is);
            return mac;
        }
    }

    protected static String getLinuxMacAddress(final String interfaceName, InputStream is) throws Exception {
        log.debug("MAC:: getLinuxMacAddress for interface: {}", interfaceName);
        String mac = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        final String nameMatch = "hwaddr";
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            log.trace("MAC:: LINE:: {}", line);
            // The match ignores case and keeps everything after the marker, so "eth0 Link
            // encap:Ethernet HWaddr aa:bb:cc:dd:ee:ff" gives "aa:bb:cc:dd:ee:ff".
            int hwInd = line.toLowerCase().indexOf(nameMatch);
            if (hwInd > -1) {
                log.debug("MAC:: FOUND interface - LINE: {}", line);
                mac = line.substring(hwInd + nameMatch.length()).trim();
                break;
            }
        }
        mac = transform(mac);
        log.debug("MAC:: mac={}", mac);
        return mac;
    }

    protected static String getOSXMacAddress(NetworkInterface ni, boolean requireActive) throws Exception {
        try (InputStream is = Runtime.getRuntime().exec("/sbin/ifconfig " + ni.getName()).getInputStream()) {
            String mac = getOSXMacAddress(ni.getName(), is, requireActive);
            return mac;
        }
    }

    /**
     * Takes the text after the first "ether" on a line, so "ether aa:bb:cc:dd:ee:ff" gives
     * "aa:bb:cc:dd:ee:ff". With requireActive set, the address is kept only if a later line ends
     * with " active"; the leading space stops "status: inactive" from matching.
     */
    protected static String getOSXMacAddress(final String interfaceName, InputStream is, boolean requireActive) throws Exception {
        log.debug("MAC:: getOSXMacAddress for interface: {}", interfaceName);
        String mac = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        final String nameMatch = "ether";
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            log.trace("MAC:: LINE:: {}", line);
            int hwInd = line.toLowerCase().indexOf(nameMatch);
            if (hwInd > -1) {
                log.debug("MAC:: FOUND interface - LINE: {}", line);
                mac = line.substring(hwInd + nameMatch.length()).trim();

                if (requireActive) {
                    boolean active = false;

                    // check to see if this interface has an active connection -- example:
                    // lo0: flags=8049<UP,LOOPBACK,RUNNING,MULTICAST> mtu 16384
                    // 	inet 127.0.0.1 netmask 0xff000000
                    // 	inet6 ::1 prefixlen 128
                    // 	inet6 fe80::1%lo0 prefixlen 64 scopeid 0x1
                    // 	nd6 options=1<PERFORMNUD>
                    // gif0: flags=8010<POINTOPOINT,MULTICAST> mtu 1280
                    // stf0: flags=0<> mtu 1280
                    // en0: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST> mtu 1500
                    // 	ether xx:xx:xx:xx:xx:xx
                    // 	media: autoselect (100baseTX <full-duplex,display-ctrl>) status: active
                    // 	supported media: none autoselect 10baseT/UTP <half-duplex> 10baseT/UTP <full-duplex>
                    // 100baseTX <half-duplex> 100baseTX <full-duplex>
                    // en1: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST> mtu 1500
                    // 	ether xx:xx:xx:xx:xx:xx
                    // 	media: autoselect (<unknown type>) status: inactive
                    // 	supported media: autoselect
                    // fw0: flags=8863<UP,BROADCAST,SMART,RUNNING,SIMPLEX,MULTICAST> mtu 4078
                    // 	lladdr xx:xx:xx:xx:xx:xx:xx:xx
                    // 	media: autoselect full-duplex status: inactive
                    // 	supported media: autoselect full-duplex
                    line = in.readLine();
                    // The scan stops at the first matching line or at the end of output with line
                    // null; either way the break below leaves the outer loop, so the null line is
                    // never read again.
                    while (line != null && !active) {
                        log.trace("MAC:: LINE:: {}", line);
                        if (line.toLowerCase().endsWith(" active")) {
                            active = true;
                        } else {
                            line = in.readLine();
                        }
                    }
                    if (!active) {
                        mac = null;
                    }
                }

                // first ether line handled, done
                break;
            }

        }
        mac = transform(mac);
        log.debug("MAC:: getOSXMacAddress for interface {} = {}", interfaceName, mac);
        return mac;
    }

}
