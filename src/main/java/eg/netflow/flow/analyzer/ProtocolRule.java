package eg.netflow.flow.analyzer;

/** Names the application protocol of a flow. */
public class ProtocolRule {

	/** For a Web AppFlow record ("WEBAF"): HTTPS when either port is 443, else HTTP. */
	public String getProtocol(FlowRecord record, String tag) {
		if ("WEBAF".equals(tag))
			return record.getSrcPort() == 443 || record.getDstPort() == 443 ? "HTTPS" : "HTTP";
		return "-";
	}
}
