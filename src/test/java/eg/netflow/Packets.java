package eg.netflow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Builds NetFlow V5, V9 and IPFIX export packets for the tests. */
public class Packets {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Packets n(int bytes, long value) {
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int) (value >> (8 * i)));
		return this;
	}

	public Packets addr(String dotted) {
		for (String part : dotted.split("\\."))
			out.write(Integer.parseInt(part));
		return this;
	}

	/** An IPFIX variable-length string: one length byte, then the bytes. */
	public Packets str(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b.length);
		out.write(b, 0, b.length);
		return this;
	}

	public Packets raw(byte[]... parts) {
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return this;
	}

	public byte[] bytes() {
		return out.toByteArray();
	}

	public static Packets b() {
		return new Packets();
	}

	/** One V5 flow record: src, dst, input, output, packets, octets, src port, dst port, protocol. */
	public static byte[] v5Flow(String src, String dst, int input, int output, long pkts, long octets, int srcPort,
			int dstPort, int prot) {
		return b().addr(src).addr(dst).n(4, 0).n(2, input).n(2, output).n(4, pkts).n(4, octets).n(4, 0).n(4, 0)
				.n(2, srcPort).n(2, dstPort).n(1, 0).n(1, 0).n(1, prot).n(1, 0).n(2, 0).n(2, 0).n(1, 0).n(1, 0)
				.n(2, 0).bytes();
	}

	public static byte[] v5(long exportSecs, byte[]... flows) {
		return b().n(2, 5).n(2, flows.length).n(4, 1000).n(4, exportSecs).n(4, 0).n(4, 1).n(4, 0).raw(flows).bytes();
	}

	/** A V9 packet of the given flowsets. */
	public static byte[] v9(long exportSecs, byte[]... flowsets) {
		return b().n(2, 9).n(2, flowsets.length).n(4, 1000).n(4, exportSecs).n(4, 1).n(4, 0).raw(flowsets).bytes();
	}

	/** A V9 template flowset (id 0) with one template of type/length pairs. */
	public static byte[] v9Template(int templateId, int... typeLen) {
		return set(0, b().n(2, templateId).n(2, typeLen.length / 2).raw(ints(typeLen)).bytes());
	}

	/** An IPFIX message of the given sets. */
	public static byte[] ipfix(long exportSecs, byte[]... sets) {
		byte[] body = b().raw(sets).bytes();
		return b().n(2, 10).n(2, 16 + body.length).n(4, exportSecs).n(4, 1).n(4, 0).raw(body).bytes();
	}

	/**
	 * An IPFIX template set (id 2) with one template; each field is {id, length} or {id, length,
	 * enterprise}, the enterprise bit being set on the id for the latter.
	 */
	public static byte[] ipfixTemplate(int templateId, int[]... fields) {
		Packets t = b().n(2, templateId).n(2, fields.length);
		for (int[] f : fields) {
			t.n(2, f.length > 2 ? (f[0] | 0x8000) : f[0]).n(2, f[1]);
			if (f.length > 2)
				t.n(4, f[2]);
		}
		return set(2, t.bytes());
	}

	/** A set or flowset: id, length, then its records. */
	public static byte[] set(int id, byte[]... records) {
		byte[] body = b().raw(records).bytes();
		return b().n(2, id).n(2, 4 + body.length).raw(body).bytes();
	}

	private static byte[] ints(int[] values) {
		Packets p = b();
		for (int v : values)
			p.n(2, v);
		return p.bytes();
	}
}
