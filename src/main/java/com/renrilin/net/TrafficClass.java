package com.renrilin.net;

/**
 * Flags that specify the traffic class to be placed in the IP header of packets sent by these sockets. The relative
 * priority of each of these classes is undefined.
 */
public interface TrafficClass {
	/**
	 * Each value is a single bit, so they combine with |, e.g. LOWCOST | LOWDELAY = 0x12.
	 */
	public static final int NORMAL = 0x00;
	public static final int LOWCOST = 0x02;
	public static final int RELIABILITY = 0x04;
	public static final int THROUGHPUT = 0x08;
	public static final int LOWDELAY = 0x10;

	/**
	 * hex 0xFE (binary 11111110).
	 */
	public static final int MAX = 0xFE;
}
