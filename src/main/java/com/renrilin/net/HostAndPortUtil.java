package com.renrilin.net;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

/**
 * Utility class for dealing with {@link HostAndPort}.  This serves additionally as a wrapper around guava's library.
 */
public class HostAndPortUtil {

    /**
     * Create address+port string from data in {@link InetSocketAddress}
     * 
     * @param socketAddr
     * @return IPv4: `127.0.0.1:41123`, IPv6: `[::1]:41345`
     */
    public static String from(InetSocketAddress socketAddr) {
        // getHostName can trigger a reverse lookup when the address was built from an IP alone.
        // The scope id is stripped before formatting.
        String hostName = InetAddressUtil.removeScopeId(socketAddr.getHostName());
        return from(hostName, socketAddr.getPort());
    }

    /**
     * Create address+port string from address and port integers.
     * 
     * @param address (could be IPv4, IPv6, or hostname)
     * @return (if ipv6) `[::]:41345,` (if ipv4) `1.2.3.4:41234`, (if hostname) `backup.example:1234`
     */
    public static String from(String address, int port) {
        if (address == null) {
            //should this be an assertion?
            return null;
        } else {
            // fromParts brackets IPv6 literals: ("::1", 80) gives "[::1]:80". It throws
            // IllegalArgumentException for a port outside 0..65535 or a host that already carries
            // a port.
            return HostAndPort.fromParts(InetAddressUtil.removeScopeId(address), port).toString();
        }
    }

    public static String getHostText(String fullAddress) {
        // fromString strips brackets ("[::1]:80" gives "::1"). It throws IllegalArgumentException
        // on malformed input such as a non-numeric port.
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(fullAddress));
        return hostAndPort.getHost();
    }

    public static Optional<Integer> getPort(String fullAddress) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(fullAddress));
        if (hostAndPort.hasPort()) {
            return Optional.of(hostAndPort.getPort());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Both branches rebuild the string, so the output is normalized. For example, "::1" with
     * fallback 2 gives "[::1]:2", and "h:1" stays "h:1".
     */
    public static String addressHasPortOrElseAddPort(String address, int fallbackPort) {
        if (hasPort(address)) {
            Optional<Integer> oldPort = getPort(address);
            return fromAddressAndPort(address, oldPort.get());
        } else {
            return fromAddressAndPort(address, fallbackPort);
        }
    }

    public static String fromAddressAndPort(String address, int newPort) {
        String hostPortion = getHostText(InetAddressUtil.removeScopeId(address));
        return HostAndPort.fromParts(hostPortion, newPort).toString();
    }

    public static boolean hasPort(String address) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(address));
        return hostAndPort.hasPort();
    }

    /**
     * The address must carry a port; getPort throws IllegalStateException otherwise.
     */
    public static String swapHostPortion(String address, String newHost) {
        HostAndPort hostAndPort = HostAndPort.fromString(InetAddressUtil.removeScopeId(address));
        return HostAndPort.fromParts(InetAddressUtil.removeScopeId(newHost), hostAndPort.getPort()).toString();
    }

    /**
     * Returns a new {@link HostAndPort} based on the provided hostAndPort, with host portion swapped for the
     * provided newHost
     * 
     * @param hostAndPort - an instance of {@link HostAndPort}
     * @param newHost
     * @return
     */
    public static HostAndPort swapHost(HostAndPort hostAndPort, String newHost) {
        // An absent port stays absent rather than being given a default.
        if (hostAndPort.hasPort()) {
            return HostAndPort.fromParts(newHost, hostAndPort.getPort());
        } else {
            return HostAndPort.fromHost(newHost);
        }
    }

    /**
     * Normalizes the string representation for a loopback address (such as `127.0.0.1` or `::1`) to `localhost`.
     * Normalization is WRONG. If you have logic that works differently with `localhost` and `127.0.0.1`,
     * then you have a bug. Modify your logic to consider `127.0.0.1`, `::1`, and `localhost` in equal manner.
     *
     * @param hostAndPort
     * @return
     */
    public static HostAndPort normalizeLocalhostRepresentation(HostAndPort hostAndPort) {
        // Only IP literals and the exact string "localhost" count as loopback; names are not
        // resolved.
        String hostText = hostAndPort.getHost();
        if (InetAddressUtil.isLoopbackAddress(hostText)) {
            return swapHost(hostAndPort, InetAddressUtil.LOOPBACK_NAME);
        } else {
            return hostAndPort;
        }
    }

    public static SocketAddress toResolvedSocketAddress(HostAndPort hostAndPort) throws UnknownHostException {
        // getByName resolves the host and can block on DNS; a failed lookup throws
        // UnknownHostException.
        Preconditions.checkArgument(hostAndPort.hasPort(), "Must have port to convert to SocketAddress");
        InetAddress inetAddress = InetAddress.getByName(hostAndPort.getHost());
        return new InetSocketAddress(inetAddress, hostAndPort.getPort());
    }

}
