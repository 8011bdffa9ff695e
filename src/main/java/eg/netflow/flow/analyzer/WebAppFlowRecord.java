/*
 * Writes a Web AppFlow record as comma-separated text: getHeader names 23 columns, and toString
 * emits the inherited fields' values in that same order, one row per record.
 */
package eg.netflow.flow.analyzer;

/** A NetScaler Web AppFlow record. */
public class WebAppFlowRecord extends FlowRecord {

	@Override
	public String getHeader() {
		return "RouterIP,SrcAddress,DstAddress,SrcPort,DstPort,Protocol,InOctets,TransactionId,HttpReqMethod,"
				+ "HttpReqUrl,HttpRspStatus,HttpReqUserAgent,HttpReqForwFB,HttpResRcvLB,RoundTripTime,AppName,"
				+ "FlowFlags,ClientRenderStartTime,ClientRenderEndTime,ClientInteractionStartTime,"
				+ "ClientInteractionEndTime,TemplateType,TemplateId";
	}

	/**
	 * Values are joined with no quoting, and a null reference prints as null; netscalerFlowFlags
	 * is the 17th value, under FlowFlags, followed by the four client render and interaction
	 * times.
	 */
	@Override
	public String toString() {
		return routerIP + "," + srcAddress + "," + dstAddress + "," + srcPort + "," + dstPort + "," + protocol + ","
				+ inOctets + "," + netscalerTransactionId + "," + netscalerHttpReqMethod + "," + netscalerHttpReqUrl
				+ "," + netscalerHttpRspStatus + "," + netscalerHttpReqUserAgent + "," + netscalerHttpReqForwFB + ","
				+ netscalerHttpResRcvLB + "," + netscalerRoundTripTime + "," + netscalerAppName + ","
				+ netscalerFlowFlags + "," + netscalerHttpClientRenderStartTime + ","
				+ netscalerHttpClientRenderEndTime + "," + netscalerHttpClientInteractionStartTime + ","
				+ netscalerHttpClientInteractionEndTime + "," + webTemplateType + "," + webTemplateId;
	}
}
