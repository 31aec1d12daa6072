package com.renrilin.net;

/**
 * Implementations describe the local machine; the two deprecated methods return raw command output
 * meant for people, not parsing.
 */
public interface INetwork {

    String getComputerName();

    String getComputerHostAddress();

    /**
     * Gets the output of netstat. Should only be used for diagnostic/debugging purposes,
     * not for programmatic use.
     *
     * @return The output of the netstat command.
     */
    @Deprecated
    String netstat();

    String getOsComputerName();

    /**
     * Gets the network interface configuration output. Should only be used for diagnostic/debugging purposes,
     * not for programmatic use.
     *
     * @return The output of the interface configuration command.
     */
    @Deprecated
    String ifconfig();

    String getLanHostAddress();

    boolean isValidAddressOnThisServer(String address);

}
