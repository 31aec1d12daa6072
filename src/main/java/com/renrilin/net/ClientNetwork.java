package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Host name, address and route queries. Some run an OS command chosen by the running OS.
 */
public class ClientNetwork {

    private static final Logger log = LoggerFactory.getLogger(ClientNetwork.class);

    /**
     * Matched by prefix, so macOS's lo0 is skipped as well.
     */
    private static final String LOOPBACK = "lo";

    /**
     * Last fallback of getComputerName, used when every other source gave no value.
     */
    private static final String DEFAULT_COMPUTER_NAME = "Computer";

    /**
     * Per-OS command lines. On Mac and Linux, -a ANDs -i (internet sockets) with the -c names,
     * which match commands beginning with Crash or java.
     */
    private interface NetstatCommand {

        /**
         * List all open files and sockets and network inodes.
         * <p/>
         * ‘-P ’ inhibits the conversion of port numbers to port names for network files. Inhibiting the conversion may make lsof run faster. It also
         * permits the display of ports that have no name in the services(5) database. ‘-n ’ inhibits the conversion of network numbers to host names
         * for network files. Inhibiting conversion may make lsof run faster. It also permits the display of LAN addresses which have no name in the hosts
         * database, or through the YP (formerly, yellow pages) or Domain Nameservice. ‘-a ’ causes list selection options to be ANDed. Normally, they're
         * ORed. ‘-T ’ controls the reporting of some TCP/TPI information either as a column addition to normal file output with <code>-f</code>c,
         * <code>-f</code>g, or <code>-f</code>n selections, or as a field set listing with the <code>-F</code> option.
         * <p/>
         * The ‘f ’ character at the end of the option may be followed with one or more TCP/TPI identifies (options) separated by a ‘,’ (comma). Some
         * TCP/TPI information may be obtained by lsof only if specific options are specified. Current TCP/TPI identifiers are: <code>TCPF</code>,<code>TCP</code>B,
         * <code>TCP</code>S, <code>TPI</code>i and <code>TPI</code>q. Except for <code>TCP</code>F, the name identifier may be truncated to the single character
         * shown in capitals; ie, an <code>-T</code>s option is equivalent to an <code>-T</code><code>TCP</code>S option.
         * <p/>
         * Information for the specified identifiers is reported as follows: <code>TCP</code>F: state flags as a comma-separated list; this information is only
         * reported with the –F field set version of the option; <code>NOTE:</code> while this information has the appearance of the<code>-F</code>f field (state
         * of file's access mode), it is not; <code>TCP</code>B: send/receive buffer queue sizes in bytes; <code>TCP</code>S: connection state: ‘o CLOSED o
         * LISTEN o SYN_SENT o SYN_RCVD o ESTABLISHED o CLOSE_WAIT o FIN_WAIT_1 o CLOSING o LAST_ACK o FIN_WAIT_2 o TIME_WAIT ’ This information is provided
         * only if the Internet address has been specified with the<code>-i</code> option; <code>TPI</code>i: interface information from device ioctl(2)s:
         * connection indefinite data ‘o queue (CO_QLEN_PROP) o connections incoming (PROV_CONIND_CNT ) o backlog waiting (PROV_SVR_CNT ) o backlog limit
         * (PROV_QLIMIT_PROP) o connection requests expired (PROV_APPL_PROP) ’ NOTE: this information is not provided if the specified AFS address(es)
         * deprive(s) <code>TPI</code> of queue length information; <code>TPI</code>q: service interface flags ‘:’ separated:
         * AUTH AUTOPUSH CANT_PUT (congested) CLONE DELIM HIPRI NODELIM PRIV WAITACK WILPUT WSLEEP
         */
        public static final String[] Mac = new String[] {"lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java"};

        /**
         * List all open files and sockets and network inodes.
         * <p/>
         * ‘-P ’ inhibits the conversion of port numbers to port names for network files. Inhibiting the conversion may make lsof run faster. It also
         * permits the display of ports that have no name in the services(5) database.‘-n ’ inhibits the conversion of network numbers to host names for
         * network files. Inhibiting conversion may make lsof run faster. It also permits the display of LAN addresses which have no name in the hosts
         * database, or through the YP (formerly, yellow pages) or Domain Nameservice.‘-a ’ causes list selection options to be ANDed. Normally, they're ORed.
         */
        public static final String[] Linux = new String[] {"lsof", "-Pn", "-a", "-i",  "-c", "Crash", "-c", "java"};

        /**
         * Displays active TCP Connections
         */
        public static final String[] Windows = new String[] {"netstat", "-anop", "tcp"};
    }

    /**
     * Mac and Linux use an absolute path. Windows relies on ipconfig being on the PATH.
     */
    private interface IfconfigCommand {
        public static final String[] Mac = new String[] {"/sbin/ifconfig"};
        public static final String[] Linux = new String[] {"/sbin/ifconfig"};
        public static final String[] Windows = new String[] {"ipconfig", "/all"};
    }

    private interface ComputerNameCommand {
        /**
         * scutil prints the user-facing computer name, which can differ from the host name.
         */
        public static final String[] Mac = new String[] {"scutil", "--get", "ComputerName"};
        public static final String[] Linux = new String[] {"hostname"};
    }

    static final String MAC_ADDR_SEP = ":";

    /**
     * True when any interface whose name does not begin with "lo" has at least one address.
     * Reachability is not tested.
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            Enumeration<NetworkInterface> iterfaces = NetworkInterface.getNetworkInterfaces();
            while (iterfaces.hasMoreElements()) {
                NetworkInterface itef = iterfaces.nextElement();
                // interface lo is the loopback device - not an actual network card
                if (itef.getName().startsWith(LOOPBACK)) {
                    continue;
                }
                Enumeration<InetAddress> addresses = itef.getInetAddresses();
                if (addresses.hasMoreElements()) {
                    connected = true;
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return connected;
    }

    public String getComputerName() {
        return getComputerName(true);
    }

    /**
     * Each source is tried only when the previous one gave no value: the COMPUTERNAME property,
     * the OS name, the local host name, the local IP, then "Computer".
     */
    public String getComputerName(boolean useSystemProperty) {
        String name = null;
        if (useSystemProperty) {
            // Passing false skips the property and asks the OS first.
            name = SystemProperties.getOptional("COMPUTERNAME");
        }
        if (!LangUtils.hasValue(name)) {
            name = getOsComputerName();
        }
        if (!LangUtils.hasValue(name)) {
            try {
                // May do a name lookup. On failure the next source is tried.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
            }
        }
        if (!LangUtils.hasValue(name)) {
            name = getComputerHostAddress();
        }
        if (!LangUtils.hasValue(name)) {
            name = DEFAULT_COMPUTER_NAME;
        }
        if (SystemProperties.isOs(Os.Macintosh)) {
            // macOS names often end in ".local"; the name is cut at its first occurrence, so
            // "mybox.local" becomes "mybox". index > 0 keeps a name that starts with ".local"
            // unchanged.
            int index = name.indexOf(".local");
            if (index > 0) {
                name = name.substring(0, index);
            }
        }
        return name;
    }

    /**
     * Returns the host address ("127.0.0.1" for instances) associated with the host computer. Does not call <code>ifconfig</code>. Calls
     * {@link java.net.InetAddress#getLocalHost()}.
     *
     * @return This computer's host address.
     */
    public String getComputerHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to get computer's host address!");
        }
        // Null only when the local host name cannot be resolved.
        return null;
    }



    public String getComputerFullyQualifiedDomainName() {
        try {
            // getCanonicalHostName does a reverse lookup and returns the textual IP when no name
            // is found.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch(UnknownHostException e) {
            return null;
        }
    }

    /**
     *
     * Helper used to get the network interface that is providing service for the supplied address.
     *
     * @param address
     *            String representation of the address to determine interface for.
     * @return The NetworkInterface that is providing routing for the supplied address.
     */
    public NetworkInterface getNetworkInterfaceForAddress(String address) throws IOException {
        // Guava parses IP literals only and never resolves a host name. A non-literal throws
        // IllegalArgumentException.
        InetAddress inetAddress = InetAddresses.forString(address);
        // Null when no local interface has this exact address bound.
        NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
        return ni;
    }

    /**
     * Returns the ip addresses of all network interfaces of the host computer. Does not call <code>ifconfig</code>. Uses
     * {@link java.net.NetworkInterface#getNetworkInterfaces()}.
     *
     * @return Set<String> Set containing this computer's ip addresses.
     */
    public Set<String> getPrivateIpAddresses() {
        // A set, so an address on two interfaces is listed once. Loopback and IPv6 addresses are
        // included, and IPv6 ones may carry a %scope suffix.
        Set<String> addresses = new HashSet<String>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> eIP = ni.getInetAddresses();
                while (eIP.hasMoreElements()) {
                    InetAddress inetAddr = eIP.nextElement();
                    addresses.add(inetAddr.getHostAddress());
                }
            }
        } catch (SocketException e) {

        }
        return addresses;
    }

    /**
     * @return String containing the stdOut of the running <code>netstat</code> process.
     */
    public String netstat() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        // An empty array stands for an unsupported OS, which then gets "". It also keeps cmd
        // printable in the catch.
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = NetstatCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = NetstatCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = NetstatCommand.Windows;
            }
            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                // The buffers are read right after start(), so the output is complete only if
                // start() waits for the process to end.
                runner.start();
                // Anything on stderr is logged at info, but stdout is still returned.
                if (errBuf.length() > 0) {
                    log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) { // includes Errors
            // The DebugException only builds the message text. It is not thrown.
            DebugException d = new DebugException("Problem running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        return outBuf.toString();
    }

    /**
     * get the host name associated with this host from the OS.
     *
     * @returns string - the host name
     */
    public String getOsComputerName() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];
        try {
            // Windows reads the COMPUTERNAME environment variable and runs no command. The value
            // may be null.
            if (SystemProperties.isOs(Os.Windows)) {
                return System.getenv("COMPUTERNAME");
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = ComputerNameCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = ComputerNameCommand.Linux;
            }

            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) { // includes Errors
            log.warn("Problem running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
        }
        // Removes every CR and LF, not just the trailing ones, so "mybox\n" becomes "mybox". A
        // failed or missing command gives "".
        return outBuf.toString().replaceAll("\\r|\\n", ""); // removing carriage return
    }

    public String ifconfig() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[0];
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = IfconfigCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = IfconfigCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = IfconfigCommand.Windows;
            }
            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) { // includes Errors
            DebugException d = new DebugException("Problem running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        // Trimmed, unlike netstat(), so leading and trailing blank lines are dropped.
        return outBuf.toString().trim();
    }

    public String getRouterIP() {
        Process result = null;
        try {
            // Runs the same "netstat -rn" on every OS. exec(String) splits it on spaces, and the
            // column layouts are handled below.
            result = Runtime.getRuntime().exec("netstat -rn");

            BufferedReader in = new BufferedReader(new InputStreamReader(result.getInputStream()));

            String line = null;
            while ((line = in.readLine()) != null) {
                // Normalize
                line = line.trim().toLowerCase();
                StringTokenizer st = new StringTokenizer(line);

                if (!st.hasMoreTokens()) {
                    log.trace("Skipping empty line for netstat.");
                } else {
                    String firstColumn = st.nextToken();

                    // route table line starting with "default"
                    if (firstColumn.startsWith("default")) {
                        return st.nextToken();
                    }

                    // route table line starting with a wildcard destination such as "0.0.0.0" or "::"
                    if (InetAddressUtil.isWildcardAddress(firstColumn)) {
                        // on Linux the gateway column follows the destination
                        if (!SystemProperties.isOs(Os.Linux)) {
                            // skip next column
                            st.nextToken();
                        }
                        return st.nextToken();
                    }

                    // Skip line -- doesn't match known route pattern
                    log.trace("Line does not match known gateway pattern for netstat. {}", line);
                }
            }

        } catch (IOException e) {
            log.warn("Problem getting router ip!", e);
        } finally {
            // Also runs after an early return from the loop, so the streams are closed and the
            // process destroyed on every path.
            try {
                if (result != null) {
                    IOUtil.close(result.getOutputStream());
                    IOUtil.close(result.getInputStream());
                    IOUtil.close(result.getErrorStream());
                    result.destroy();
                }
            } catch (Throwable e) {
                DebugException d = new DebugException("Problem destroying netstat process! " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        // Null when no line matched or the read failed.
        return null;
    }

    /**
     * Returns the first reachable, non-loopback, non-link-local address of the network interfaces, checked in interface name order. Falls back to
     * {@link #getComputerHostAddress()}.
     *
     * @return This computer's host address.
     */
    public String getLanHostAddress() {
        String hostAddress = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Sorted by name, so the order is fixed (en0, en1, eth0) instead of the order the
            // system lists them in.
            TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface itef = interfaces.nextElement();
                sorted.put(itef.getName(), itef);
            }

            for (NetworkInterface itef : sorted.values()) {
                // Stops at the first interface that gave an address.
                if (hostAddress != null) {
                    break;
                }
                Enumeration<InetAddress> ie = itef.getInetAddresses();
                List<InetAddress> reversed = new ArrayList<InetAddress>();
                while (ie.hasMoreElements()) {
                    InetAddress addr = ie.nextElement();
                    reversed.add(addr);
                }
                // Within one interface, addresses are tried from last to first.
                Collections.reverse(reversed);
                for (InetAddress addr : reversed) {
                    // Skips loopback and link-local addresses (169.254.x.x, fe80::). Site-local
                    // LAN addresses are kept.
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    try {
                        // Waits up to 250 ms per address, so four unreachable addresses take about
                        // one second.
                        if (addr.isReachable(250)) {
                            hostAddress = addr.getHostAddress();
                            break;
                        }
                    } catch (IOException e) {
                        log.warn("IOException testing isReachable for addr=" + addr + ", " + e);
                        // carry on
                    }
                }
            }

        } catch (SocketException e) {
            log.warn("SocketException getting network interfaces! " + e);
        }
        // This fallback also covers a SocketException above.
        if (hostAddress == null) {
            hostAddress = getComputerHostAddress();
        }
        return hostAddress;
    }

    public boolean isValidAddress(String address) {
        List<String> addresses = new ArrayList<String>();
        String workingAddress = HostAndPortUtil.getHostText(address);
        try {
            // Resolves the input to one IP, so a host name and its IP compare the same. This may
            // do a DNS lookup.
            InetAddress temp = InetAddress.getByName(workingAddress);
            workingAddress = temp.getHostAddress();
            InetAddress localhost = InetAddress.getLocalHost();
            if(localhost!= null){
                addresses.add(localhost.getHostAddress());
                InetAddress[] allIpAddresses = InetAddress.getAllByName(localhost.getCanonicalHostName());
                // Adds all addresses of the canonical name only when there are several. A single
                // one is taken to be the local host address added just above.
                if(allIpAddresses != null && allIpAddresses.length > 1){
                    for(int i = 0; i < allIpAddresses.length; i++){
                        addresses.add(allIpAddresses[i].getHostAddress());
                    }
                }
            }
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> eIP = ni.getInetAddresses();
                while (eIP.hasMoreElements()) {
                    InetAddress inetAddr = eIP.nextElement();
                   // Interface addresses are added too, so any address bound on this machine
                   // counts.
                   addresses.add(inetAddr.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            // The list keeps what was gathered before the failure. An unresolvable input stays as
            // the host text.
            log.warn("VALIDATING ADDRESS :: ERROR :: Validating Host Address", e);
        } catch (SocketException e) {
            log.warn("VALIDATING ADDRESS :: ERROR :: Unable to retrieve network interfaces", e);
        }

        log.debug("VALIDATING ADDRESS :: Working Address: {}", workingAddress);
        log.debug("VALIDATING ADDRESS :: Valid Addresses: {}", addresses);

        // Compares text, so the resolved input must match one of these addresses exactly.
        return addresses.contains(workingAddress);
    }

}
