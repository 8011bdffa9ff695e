/*
 * Remembers the last system uptime each exporter reported, in one shared instance.
 */
package eg.netflow.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest system uptime reported by each exporter.
 */
public class Variation {

	private static final Variation instance = new Variation();
	/**
	 * Keyed by the exporter's address as a number; setVary overwrites any earlier value.
	 */
	private final ConcurrentHashMap<Long, Long> uptimes = new ConcurrentHashMap<Long, Long>();

	public static Variation getInstance() {
		return instance;
	}

	public void setVary(long routerIp, long sysUptime) {
		uptimes.put(routerIp, sysUptime);
	}
}
