/*
 * Turns one HDX AppFlow record into a line of comma-separated text. getHeader gives the fixed
 * column names, and toString gives the record's values in the same order, so one header line
 * followed by toString lines forms a table. Every value comes from fields inherited from
 * FlowRecord, and neither method changes state, so they can be called in any order.
 */
package eg.netflow.flow.analyzer;

/** A NetScaler HDX AppFlow record. */
public class HdxAppFlowRecord extends FlowRecord {

	/**
	 * Gives 60 fixed column names; the string never changes, so a caller can write it once at the
	 * top of a file.
	 */
	@Override
	public String getHeader() {
		return "RouterIP,SrcAddress,DstAddress,InOctets,ConnectionId,SessionGuid,ApplicationName,IcaFlags,"
				+ "SessionSetupTime,ClientType,ClientVersion,DomainName,ServerName,AppProcessID,"
				+ "AppTerminationTime,AppStartupDuration,AppStartupTime,AppModulePath,IcaRTT,ClientsideRXBytes,"
				+ "ServersideRXBytes,ClientsidePacketsRetransmit,ServersidePacketsRetransmit,ClientsideRTT,"
				+ "ServersideRTT,ClientsideJitter,ServersideJitter,ClientsideSRTT,ServersideSRTT,ClientsideDelay,"
				+ "ServersideDelay,HostDelay,ClientSideZeroWindowCount,ServerSideZeroWindowCount,"
				+ "ClientSideRTOCount,ServerSideRTOCount,L7ClientLatency,L7ServerLatency,SessionEndTime,"
				+ "ChannelId1,ChannelId1Bytes,ChannelId2,ChannelId2Bytes,ChannelId3,ChannelId3Bytes,ChannelId4,"
				+ "ChannelId4Bytes,ChannelId5,ChannelId5Bytes,SessionStatus,ReconnectCount,ACRCount,UserName,"
				+ "LicenseType,MaxLicenseCount,CurrentLicenseConsumed,NetworkUpdateStartTime,"
				+ "NetworkUpdateEndTime,TemplateType,TemplateId";
	}

	/**
	 * Builds the row by plain concatenation with no quoting; a null reference field appears as the
	 * text null.
	 */
	@Override
	public String toString() {
		// The 60 values follow the header one to one: connectionId is the fifth value, under
		// ConnectionId, and hdxTemplateId is the last, under TemplateId. A new column must go at
		// the same position in both strings.
		return routerIP + "," + srcAddress + "," + dstAddress + "," + inOctets + "," + connectionId + ","
				+ netscalerIcaSessionGuid + "," + ICAApplicationName + "," + netscalerIcaFlags + ","
				+ netscalerIcaSessionSetupTime + "," + netscalerIcaClientType + "," + netscalerIcaClientVersion + ","
				+ netscalerIcaDomainName + "," + netscalerServerName + "," + netscalerIcaAppProcessID + ","
				+ netscalerIcaApplicationTerminationTime + "," + netscalerIcaApplicationStartupDuration + ","
				+ netscalerIcaApplicationStartupTime + "," + netscalerIcaAppModulePath + "," + netscalerIcaRTT + ","
				+ netscalerClientsideRXBytes + "," + netscalerServersideRXBytes + ","
				+ netscalerClientsidePacketsRetransmit + "," + netscalerServersidePacketsRetransmit + ","
				+ netscalerClientsideRTT + "," + netscalerServersideRTT + "," + netscalerClientsideJitter + ","
				+ netscalerServersideJitter + "," + netscalerClientsideSRTT + "," + netscalerServersideSRTT + ","
				+ netscalerClientsideDelay + "," + netscalerServersideDelay + "," + netscalerHostDelay + ","
				+ netscalerClientSideZeroWindowCount + "," + netscalerServerSideZeroWindowCount + ","
				+ netscalerClientSideRTOCount + "," + netscalerServerSideRTOCount + "," + netscalerL7ClientLatency
				+ "," + netscalerL7ServerLatency + "," + netscalerIcaSessionEndTime + "," + netscalerIcaChannelId1
				+ "," + netscalerIcaChannelId1Bytes + "," + netscalerIcaChannelId2 + "," + netscalerIcaChannelId2Bytes
				+ "," + netscalerIcaChannelId3 + "," + netscalerIcaChannelId3Bytes + "," + netscalerIcaChannelId4
				+ "," + netscalerIcaChannelId4Bytes + "," + netscalerIcaChannelId5 + "," + netscalerIcaChannelId5Bytes
				+ "," + netscalerNsicaSessionStatus + "," + netscalerNsicaReconnectCount + ","
				+ netscalerNsicaACRCount + "," + netscalerICAUserName + "," + netscalerLicenseType + ","
				+ netscalerMaxLicenseCount + "," + netscalerCurrentLicenseConsumed + ","
				+ netscalerIcaNetworkUpdateStartTime + "," + netscalerIcaNetworkUpdateEndTime + ","
				+ hdxTemplateType + "," + hdxTemplateId;
	}
}
