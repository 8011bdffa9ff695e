/*
 * Writes a NetFlow record as one comma-separated line: toString gives twelve inherited field
 * values in the same order as the column names from getHeader.
 */
package eg.netflow.flow.analyzer;

/** A NetFlow record (V5, V9 or IPFIX). */
public class NetFlowRecord extends FlowRecord {

	@Override
	public String getHeader() {
		return "RouterIP,SrcAddress,DstAddress,SrcPort,DstPort,Protocol,Input,Output,InPkts,InOctets,OutPkts,OutOctets";
	}

	@Override
	public String toString() {
		return routerIP + "," + srcAddress + "," + dstAddress + "," + srcPort + "," + dstPort + "," + protocol + ","
				+ input + "," + output + "," + inPkts + "," + inOctets + "," + outPkts + "," + outOctets;
	}
}
