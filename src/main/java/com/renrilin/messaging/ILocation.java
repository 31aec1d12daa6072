package com.renrilin.messaging;

/**
 * An interface for objects that know there address.
 * 
 * @deprecated TODO: Move this interface into impl once IMessageSession#getRemoteLocation() is moved.
 */
@Deprecated
public interface ILocation {

	/**
	 * @return gets the fully qualified URI for the remote/local address including port number
	 */
	String getAddress();

	/**
	 * @return gets the port number for the remote/local port
	 */
	int getPort();

	/**
	 * @return the full address with the ws or wss prefix. this can be used to create a new ws/wss connection to the peer
	 */
	String getFullAddress();


}
