package eg.netflow.flow.packets.v9;

import eg.netflow.flow.collector.Collector;
import eg.netflow.utils.Util;

import java.util.HashMap;

/**
 * One NetFlow v9 data template of an exporter: where each field lies inside a data record.
 */
public class Template {

	private final String routerIP;
	private final int templateId;
	private final HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Integer> lengths = new HashMap<Integer, Integer>();
	private int recordLength;

	/** Parses the template record at off: id, field count, then type/length pairs. */
	Template(String routerIP, byte[] buf, int off) {
		this.routerIP = routerIP;
		templateId = (int) Util.to_number(buf, off, 2);
		int fieldCount = (int) Util.to_number(buf, off + 2, 2);
		for (int i = 0, p = off + 4; i < fieldCount; i++, p += 4) {
			int type = (int) Util.to_number(buf, p, 2);
			int len = (int) Util.to_number(buf, p + 2, 2);
			if (!offsets.containsKey(type)) {
				offsets.put(type, recordLength);
				lengths.put(type, len);
			}
			recordLength += len;
		}
	}

	public int getTemplateId() {
		return templateId;
	}

	/** The field's offset inside a data record, -1 when absent; type -1 gives the record length. */
	public int getTypeOffset(int type) {
		if (type == -1)
			return recordLength;
		Integer offset = offsets.get(type);
		return offset == null ? -1 : offset;
	}

	public int getTypeLen(int type) {
		Integer len = lengths.get(type);
		return len == null ? 0 : len;
	}

	public int getSamplingRate() {
		return Collector.getSamplingrate(routerIP);
	}
}
