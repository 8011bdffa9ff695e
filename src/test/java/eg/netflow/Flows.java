package eg.netflow;

import static eg.netflow.Packets.b;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** V9 and IPFIX flows with the fields of a V5 flow, and views of the written records, for the tests. */
public class Flows {

	/** A V9 template of src, dst, input, output, packets, octets, src port, dst port, protocol, direction. */
	public static byte[] v9FlowTemplate(int id) {
		return Packets.v9Template(id, 8, 4, 12, 4, 10, 2, 14, 2, 2, 4, 1, 4, 7, 2, 11, 2, 4, 1, 61, 1);
	}

	public static byte[] v9Flow(String src, String dst, int input, int output, long pkts, long octets, int srcPort,
			int dstPort, int prot, int direction) {
		return record(src, dst, input, output, pkts, octets, srcPort, dstPort, prot).n(1, direction).bytes();
	}

	/** An IPFIX template of the same elements, flowStartMilliseconds (not read) in place of the direction. */
	public static byte[] ipfixFlowTemplate(int id) {
		return Packets.ipfixTemplate(id, new int[] { 8, 4 }, new int[] { 12, 4 }, new int[] { 10, 2 },
				new int[] { 14, 2 }, new int[] { 2, 4 }, new int[] { 1, 4 }, new int[] { 7, 2 }, new int[] { 11, 2 },
				new int[] { 4, 1 }, new int[] { 152, 8 });
	}

	public static byte[] ipfixFlow(String src, String dst, int input, int output, long pkts, long octets, int srcPort,
			int dstPort, int prot) {
		return record(src, dst, input, output, pkts, octets, srcPort, dstPort, prot).n(8, 0).bytes();
	}

	private static Packets record(String src, String dst, int input, int output, long pkts, long octets, int srcPort,
			int dstPort, int prot) {
		return b().addr(src).addr(dst).n(2, input).n(2, output).n(4, pkts).n(4, octets).n(2, srcPort).n(2, dstPort)
				.n(1, prot);
	}

	/**
	 * The records of a source address, sorted, each as "router src>dst srcPort>dstPort protocol
	 * input>output inPkts/inOctets outPkts/outOctets": a flow is written in its input interface's
	 * list (in counts) and its output interface's list (out counts).
	 */
	public static List<String> rows(List<Map<String, Object>> records, String src) {
		return records.stream().filter(r -> r.get("src").equals(src))
				.map(r -> r.get("router") + " " + src + ">" + r.get("dst") + " " + r.get("srcPort") + ">"
						+ r.get("dstPort") + " " + r.get("protocol") + " " + r.get("input") + ">" + r.get("output")
						+ " " + r.get("inPkts") + "/" + r.get("inOctets") + " " + r.get("outPkts") + "/"
						+ r.get("outOctets"))
				.sorted().toList();
	}

	/** What was written: the source address of each flow, "if<n>" for each interface total. */
	public static TreeSet<String> written(List<Map<String, Object>> records) {
		TreeSet<String> written = new TreeSet<String>();
		for (Map<String, Object> r : records)
			written.add(r.get("src").equals("-") ? "if" + r.get("input") : (String) r.get("src"));
		return written;
	}

	/**
	 * Sends a packet that makes the router's file writer, and waits for it: the writer flushes
	 * what is aggregated when it opens its first file, so the packets sent after this one share a
	 * rotation.
	 */
	public static void prime(String router, String component, byte[] packet) throws Exception {
		CollectorRun.send(router, packet);
		File dat = new File(CollectorRun.NETFLOW, "data/" + router + "/" + component + "/dat");
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
				&& (dat.list() == null || dat.list().length == 0);)
			Thread.sleep(100);
		Thread.sleep(500);
	}

	/** Waits until the collector's log holds a line matching the pattern. */
	public static void awaitLog(String regex) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		for (long end = System.currentTimeMillis() + 60_000; !pattern.matcher(CollectorRun.log()).find();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no log line " + regex);
			Thread.sleep(500);
		}
	}
}
