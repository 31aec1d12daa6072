package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Address checks here parse IP literals without DNS. Only forString, forStringUnchecked and
 * getAddressBytes resolve host names.
 */
public class InetAddressUtil {
    private static final Logger log = LoggerFactory.getLogger(InetAddressUtil.class);

    public static final int MAX_PORT = 65535;

    public static final String WILD4 = "0.0.0.0";
    public static final String WILD6 = "::";

    public static final String LOOPBACK4 = "127.0.0.1";
    public static final String LOOPBACK6 = "::1";
    public static final String LOOPBACK_NAME = "localhost";

    /**
     * Byte lengths of raw IPv4 and IPv6 addresses as returned by InetAddress.getAddress().
     */
    public static final int ADDR_LEN_4 = 4;
    public static final int ADDR_LEN_6 = 16;

    /**
     * Checks for an IPv4 wildcard address (0.0.0.0) or an IPv6 wildcard address (::).
     * non-IP "strings" will never be considered wildcard addresses even if they could resolve
     * to a wildcard address, specifically "localhost".
     *
     * @param address
     * @return
     */
    public static boolean isWildcardAddress(String address) {
        if (!isValidIP(address)) {
            //not to be confused with !address.equals(InetAddress.getByName(address).isAnyLocalAddress()),
            //which would match "localhost".
            return false;
        }

        // getByName on a string already validated as an IP literal only parses it; no DNS query is
        // made.
        try {
            return InetAddress.getByName(address).isAnyLocalAddress();    //equiv to:  address.equals(WILD4) || address.equals(WILD6)
        } catch (UnknownHostException e) {
            //should never throw an exception since we already validated the input is an IP address.
            log.trace("Failed to check for wildcard ip address {}. {}", address, e.getMessage());
            return false;
        }
    }

    public static boolean isLoopbackAddress(String host) {
        if (LOOPBACK_NAME.equals(host)) {
            //special case for friendlier support
            return true;
        }

        if (!isValidIP(host)) {
            //host names are not resolved here
            return false;
        }

        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            //should never throw an exception since we already validated the input is an IP address.
            log.trace("Failed to check for loopback ip address {}. {}", host, e.getMessage());
            return false;
        }
    }

    /**
     * Only 4- or 16-byte arrays are accepted; other lengths throw UnknownHostException. No lookup
     * is done.
     */
    public static String getAddressString(byte[] addr) throws UnknownHostException {
        return getAddress(addr).getHostAddress();
    }

    public static InetAddress getAddress(byte[] addr) throws UnknownHostException {
        return InetAddress.getByAddress(addr);
    }

    /**
     * For a host name this resolves through DNS and may block; an IP literal is only parsed.
     */
    public static InetAddress forString(String ipAddress) throws UnknownHostException {
        return InetAddress.getByName(ipAddress);
    }

    /**
     * Turns a failed lookup into an unchecked DebugRuntimeException. A null argument yields the
     * loopback address.
     */
    public static InetAddress forStringUnchecked(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new DebugRuntimeException("Issue while looking up ipAddress={}", ipAddress, e);
        }
    }


    /**
     * Returns 4 bytes for IPv4 and 16 for IPv6; host names are resolved first.
     */
    public static byte[] getAddressBytes(String address) throws UnknownHostException {
        return InetAddress.getByName(address).getAddress();
    }

    /**
     * Probably an incorrect method name: link-local and loopback addresses also count.
     *
     * @param ia
     * @return
     */
    public static boolean isSiteLocal(InetAddress ia) {
        boolean lan = ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
        return lan;
    }

    /**
     * Case-insensitive and anchored at the end of the string. It removes numeric ids ("%11") and
     * interface names ("%eth0") alike.
     */
    public static final Pattern V6_SCOPE_ID_PATTERN = Pattern.compile("(?i)%[a-z0-9]+$");

    /**
     * Removes the scope id embedded in an IPv6 address.  If no scope id is found, the provided input string is returned.
     *
     * Some programming languages cannot reliably/safely/compatibly(?) lookup or reverse lookup InetAddresses containing an embedded scope-id.
     *
     * Example:
     * The link local IPv6 address fe80::78c0:4a37:cdc1:2126%11 becomes fe80::78c0:4a37:cdc1:2126
     *
     * See also {@link HostAndPortUtil#normalizeLocalhostRepresentation(HostAndPort)}
     *
     * @param ipAddress @Nullable
     * @return hostsstring with only numeric address portion. Preserves null
     */
    public static String removeScopeId(String ipAddress) {
        return (ipAddress == null) ? null : V6_SCOPE_ID_PATTERN.matcher(ipAddress).replaceAll("");
    }

    /**
     * Ipv6 addresses can have scope ids appended with `%` which, if we want to use the string version
     * as input to another method, we need to remove.  see {@link #removeScopeId(String)}
     *
     * @param potentialIP
     * @return
     */
    public static boolean isValidIP(String potentialIP) {
        String strippedIP = removeScopeId(potentialIP);
        // isUriInetAddress accepts bracketed IPv6 such as "[::1]", so both bare and bracketed
        // forms pass. A trailing port makes it fail.
        return InetAddresses.isInetAddress(strippedIP) || InetAddresses.isUriInetAddress(strippedIP);
    }

    public static boolean isValidHostnameOrIP(String hostOrIP) {
        // Host names are checked for syntax only, never resolved.
        return LangUtils.hasValue(hostOrIP) && (InternetDomainName.isValid(hostOrIP) || isValidIP(hostOrIP));
    }

    /**
     * Requires a port and rejects wildcard addresses.
     *
     * @param address
     * @return whether the address is valid
     */
    public static boolean isValidAddress(String address) {
        return isValidAddress(address, true, false);
    }

    /**
     *
     * @param address
     * @param portRequired
     * @param wildcardAllowed
     * @return whether the address is valid
     */
    public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed) {
        return isValidAddress(address, portRequired, wildcardAllowed, true);
    }

    public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed, boolean localhostAllowed) {
        return isValidAddress(address, portRequired, wildcardAllowed, localhostAllowed, false);
    }

    /**
     *
     * @param address
     * @param portRequired
     * @param wildcardAllowed
     * @param localhostAllowed
     * @param protocolAllowed
     * @return whether the address is valid, with host and port portion and maybe protocol
     */
    public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed, boolean localhostAllowed, boolean protocolAllowed) {
        if (!LangUtils.hasValue(address)) {
            return false;
        }
        String[] parts = StringUtils.split(address, "//");
        if (parts.length > (protocolAllowed ? 2 : 1)) {
            return false;
        }

        //at this point the parts will either be host or protocol and host. anything else is invalid.

        String addressWithoutProtocol = parts[parts.length - 1];
        HostAndPort hostAndPort;

        try {
            // Malformed host:port input, such as port 70000 or an unclosed bracket, makes
            // fromString throw; that is treated as invalid.
            hostAndPort = HostAndPort.fromString(addressWithoutProtocol);
        } catch (Exception e) {
            return false;
        }

        String host = hostAndPort.getHost();
        if (!isValidHostnameOrIP(host)) {
            return false;
        }

        // When a port is required, port 0 is rejected, even though isValidPort accepts it.
        if (portRequired && (!hostAndPort.hasPort() || hostAndPort.getPort() <= 0)) {
            return false;
        }

        // The wildcard test matches IP literals only. The loopback test also matches "localhost".
        if (!wildcardAllowed && isWildcardAddress(host)) {
            return false;
        }

        if (!localhostAllowed && isLoopbackAddress(host)) {
            return false;
        }
        return true;
    }

    /**
     * This method converts an IP input that is a loopback address {@code #isLoopbackAddress(String)} into a hostname input.
     *
     * @param address
     * @return converted address input into hostname using localhost
     */
    public static String convertLoopbackAddress(String address) {
        if (InetAddressUtil.isLoopbackAddress(address)) {
            return InetAddressUtil.LOOPBACK_NAME;
        } else {
            return address;
        }
    }

    public static String getTrimmedHostPort(String address) {
        if (!LangUtils.hasValue(address)) {
            return address;
        }
        // Only space characters are removed: "h : 80" gives "h:80". Tabs and newlines remain.
        return address.replaceAll(" ", "");
    }

    /**
     * Checks that the given {@code port} is a valid port number, i.e. between 0 and 65535, inclusive.
     *
     * @param port
     *            port number
     * @return whether the argument is a valid port number
     */
    public static boolean isValidPort(int port) {
        // 0 counts as valid.
        return port >= 0 && port <= MAX_PORT;
    }

    /**
     * Checks that the given {@code port} is a valid port number, i.e. between 0 and 65535, inclusive.
     * @param port
     *            port number
     * @return the input valid port number
     * @throws InvalidPortException if port number is not valid
     */
    public static int requireValidPort(int port) {
        if (!isValidPort(port)) {
            throw new InvalidPortException("Port number {} is invalid", port);
        }
        return port;
    }

    /**
     * Will take in two addresses and resolve if they represent the same address/port.
     *
     * This will take in two addresses, being IPv4, IPv6, or a hostname. It will first check to see if their host portions
     * represent the same address. If they are the same address, it will then check to see if they have the same ports. If
     * either address has no port, then the addresses are only considered equal if both have no port. Returns true if both
     * address and port are equal. False otherwise.
     *
     * Null addresses or blank addresses will never be considered equal to anything, including each other.
     *
     * Note, hostnames are compared as strings and are not resolved.
     *
     * @param address1 The first address to compare.
     * @param address2 The second address to compare.
     * @return If the two addresses are equal, true, otherwise false.
     */
    public static boolean areAddressesEqual(String address1, String address2) {
        if (StringUtils.isBlank(address1) || StringUtils.isBlank(address2)) {
            return false;
        }
        String firstHostPortion = HostAndPortUtil.getHostText(address1);
        String secondHostPortion = HostAndPortUtil.getHostText(address2);
        Optional<Integer> firstPort = HostAndPortUtil.getPort(address1);
        Optional<Integer> secondPort = HostAndPortUtil.getPort(address2);
        //simple, basic test to make sure we have ports present or not present in both:
        if (firstPort.isPresent() != secondPort.isPresent()) {
            return false;
        }
        //if neither are IPs, we don't bother looking up the DNS records, and we do a simple string compare
        boolean firstIsIP = isValidIP(firstHostPortion);
        boolean secondIsIP = isValidIP(secondHostPortion);
        if (firstIsIP != secondIsIP) {
            return false;
        }
        if (!firstIsIP) { //either both or none are IPs, since we tested them above
            // HostAndPort.equals compares the host strings exactly, so "Host:1" and "host:1"
            // differ.
            HostAndPort firstHaP = HostAndPort.fromString(address1);
            HostAndPort secondHaP = HostAndPort.fromString(address2);
            return firstHaP.equals(secondHaP);
        }
        try {
            // Both hosts are IP literals at this point, so getByName only parses them.
            InetAddress firstInet = InetAddress.getByName(firstHostPortion);
            InetAddress secondInet = InetAddress.getByName(secondHostPortion);
            boolean areEqual = true;
            if (firstPort.isPresent()) {
                // The earlier check makes both ports present or both absent, so secondPort.get()
                // has a value.
                areEqual &= firstPort.get().equals(secondPort.get());
            }
            // InetAddress.equals compares address bytes, so "::1" equals "0:0:0:0:0:0:0:1".
            return areEqual && firstInet.equals(secondInet);
        } catch (UnknownHostException e) {
            //this is bad, we first test if the hostname is an IP, thus it should be safe to do this.
            throw new DebugRuntimeException("Error checking equality of IP addresses {} and {}. We should not be doing host lookups", e, address1, address2);
        }

    }
}
