/*
 * Holds an immutable internal port, external port and lifetime in seconds. The constructor stores
 * any int unchecked, zero and negatives included.
 */
package com.renrilin.net;

/** A port mapping */
public final class PortMapping {
	private final int internalPort;
	private final int externalPort;
	private final int lifetimeSeconds;

	public PortMapping(int internalPort, int externalPort, int lifetimeSeconds) {
		this.internalPort = internalPort;
		this.externalPort = externalPort;
		this.lifetimeSeconds = lifetimeSeconds;
	}

	public int getInternalPort() {
		return internalPort;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public int getLifetimeSeconds() {
		return lifetimeSeconds;
	}

	@Override
	public String toString() {
		// For example, new PortMapping(80, 8080, 3600) prints "PortMapping[internalPort = 80,
		// externalPort = 8080, lifetimeSeconds = 3600]".
		StringBuilder buffer = new StringBuilder();
		buffer.append("PortMapping[");
		buffer.append("internalPort = ").append(internalPort);
		buffer.append(", externalPort = ").append(externalPort);
		buffer.append(", lifetimeSeconds = ").append(lifetimeSeconds);
		buffer.append("]");
		return buffer.toString();
	}
}
