/*
 * Holds the NetFlow v9 field type numbers that a Template keys its offsets and lengths by;
 * getTypeOffset(IPV4_SRC_ADDR) finds where type 8 starts in a data record.
 */
package eg.netflow.flow.packets.v9;

/** NetFlow v9 field type numbers (RFC 3954) that the collector reads. */
public class FieldDefinition {
	public static final int InBYTES_32 = 1;
	public static final int InPKTS_32 = 2;
	public static final int PROT = 4;
	public static final int L4_SRC_PORT = 7;
	public static final int IPV4_SRC_ADDR = 8;
	public static final int INPUT_SNMP = 10;
	public static final int L4_DST_PORT = 11;
	public static final int IPV4_DST_ADDR = 12;
	public static final int OUTPUT_SNMP = 14;
	public static final int DIRECTION = 61;
}
