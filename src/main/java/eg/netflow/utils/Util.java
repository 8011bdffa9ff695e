package eg.netflow.utils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {

	/** NetScaler flow flag bits (IPFIX element 5951/132) that tell a Web record's direction. */
	public static final long FLOW_FLAG_NETSCALER_TO_SERVER = 0x1L;
	public static final long FLOW_FLAG_NETSCALER_TO_CLIENT = 0x2L;
	public static final long FLOW_FLAG_END_OF_TRANSACTION = 0x4L;

	/** The len bytes at off as an unsigned big-endian number. */
	public static long to_number(byte[] buf, int off, int len) {
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[off + i] & 0xff);
		return value;
	}

	/** The low 32 bits as a dotted IPv4 address. */
	public static String str_addr(long addr) {
		return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
	}

	/** An address as a number; 0 when it does not resolve. */
	public static long convertIPS2Long(String ip) {
		try {
			return Params.ipToLong(InetAddress.getByName(ip));
		} catch (UnknownHostException e) {
			return 0;
		}
	}

	/** Seconds as e.g. "1h 2m 5s". */
	public static String toInterval(int seconds) {
		StringBuilder sb = new StringBuilder();
		if (seconds >= 3600)
			sb.append(seconds / 3600).append("h ");
		if (seconds % 3600 >= 60)
			sb.append(seconds % 3600 / 60).append("m ");
		if (seconds % 60 != 0 || sb.length() == 0)
			sb.append(seconds % 60).append("s");
		return sb.toString().trim();
	}

	public static String toStringFromBytes(byte[] buf, int off, int len) {
		try {
			return new String(buf, off, len, Params.encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(buf, off, len);
		}
	}

	/** The bytes in hex, grouped 8-4-4-4-12 as a GUID when there are 16 of them. */
	public static String getGuidFromByteArray(byte[] buf, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (len == 16 && (i == 4 || i == 6 || i == 8 || i == 10))
				sb.append('-');
			sb.append(String.format("%02x", buf[off + i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The Web template string of a record known only by its flow flags: "N2S", "N2C" or
	 * "END_OF_TRANSACTION", and "Not defined" when none of those bits is set.
	 */
	public static String flowDirection(long netscalerFlowFlags) {
		if ((netscalerFlowFlags & FLOW_FLAG_END_OF_TRANSACTION) != 0)
			return "END_OF_TRANSACTION";
		if ((netscalerFlowFlags & FLOW_FLAG_NETSCALER_TO_SERVER) != 0)
			return "N2S";
		if ((netscalerFlowFlags & FLOW_FLAG_NETSCALER_TO_CLIENT) != 0)
			return "N2C";
		return "Not defined";
	}
}
