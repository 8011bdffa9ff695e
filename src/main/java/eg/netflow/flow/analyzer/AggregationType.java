package eg.netflow.flow.analyzer;

/** The groupings NfAnalyzer builds tasks for. */
public enum AggregationType {
	NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX,
	HDX_GUID_CONNECTIONID_APPID,
	HDX_LICENSE_MATRIX,
	HDX_CHANNELID_MATRIX,
	WEB_TRANSACTIONID_TEMPLATETYPE
}
