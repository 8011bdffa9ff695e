/*
 * Holds one aggregation group: the group-by key array plus the fields that one of four record
 * kinds fills (NetFlow counters, session metrics, licence counts or per-channel bytes, and Web
 * transaction data). Each constructor sets only its own kind's fields, so every other field keeps
 * zero, null or the "-" placeholder, and a reader must know which constructor built an item before
 * trusting a field. hashCode looks only at the key array's contents. compareTo ranks items by the
 * sum of in and out octets, largest first, and Aggregator.getTopN relies on that order through
 * Collections.sort.
 */
package eg.netflow.flow.analyzer;

import java.util.Arrays;

/**
 * One group of flows: its group-by elements and the values summed or merged for it. The
 * natural order puts the most octets first.
 */
public class AggregateItem implements Comparable<AggregateItem> {

	/**
	 * The group key. hashCode reads its contents on every call, so changing an element after the
	 * item is placed in a hash-based collection changes its hash and the item can no longer be
	 * found there.
	 */
	public Object[] groupByElements;

	// NetFlow
	public long in_pkts;
	/**
	 * Of all the kinds, only the NetFlow constructor sets these counters, and only the Web
	 * constructor sets in_octets; compareTo reads in_octets and out_octets, so for every other
	 * kind both stay zero.
	 */
	public long in_octets;
	public long out_pkts;
	public long out_octets;
	public int input;
	public int output;
	/**
	 * Not used by compareTo, which adds in_octets and out_octets instead, so a changed totalOctets
	 * does not move an item in the sort order.
	 */
	public long totalOctets;
	/**
	 * The NetFlow, licence and channel constructors leave both addresses at "-"; only the session
	 * and Web constructors overwrite them.
	 */
	public String sourceIPv4Address = "-";
	public String destinationIPv4Address = "-";
	/**
	 * Only the Web constructor sets these three; NetFlow items keep zero even though they describe
	 * flows.
	 */
	public int srcPort;
	public int dstPort;
	public int prot;

	// HDX session
	public long netscalerIcaSessionSetupTime;
	public String netscalerServerName = "-";
	public String ICAApplicationName = "-";
	public long netscalerIcaRTT;
	public long netscalerClientsideRTT;
	public long netscalerServersideRTT;
	public long netscalerClientsideSRTT;
	public long netscalerServersideSRTT;
	public long netscalerClientsideJitter;
	public long netscalerServersideJitter;
	public String netscalerICAUserName = "-";
	public long netscalerIcaSessionEndTime;
	public long netscalerClientsidePacketsRetransmit;
	public long netscalerServersidePacketsRetransmit;
	public long netscalerNsicaACRCount;
	public long netscalerNsicaReconnectCount;
	public int netscalerNsicaSessionStatus;
	public long netscalerIcaApplicationTerminationTime;
	public long netscalerIcaApplicationStartupDuration;
	public long netscalerIcaApplicationStartupTime;
	public String netscalerIcaAppModulePath = "-";
	public long netscalerServerSideRTOCount;
	public long netscalerClientSideRTOCount;
	public long netscalerClientSideZeroWindowCount;
	public long netscalerServerSideZeroWindowCount;
	public long netscalerIcaAppProcessID;
	public int netscalerIcaClientType;
	public String netscalerIcaClientVersion = "-";
	public String netscalerIcaDomainName = "-";
	public long netscalerClientsideRXBytes;
	public long netscalerServersideRXBytes;
	public long netscalerHostDelay;
	public long netscalerClientsideDelay;
	public long netscalerServersideDelay;
	public long netscalerL7ClientLatency;
	public long netscalerL7ServerLatency;
	public long netscalerIcaFlags;
	public int noOfNWUpdateRecords;
	public long netscalerNWStartTime;
	public long netscalerNWEndTime;
	/**
	 * Set by the session and Web constructors; null for NetFlow, licence and channel items.
	 */
	public TemplateType templateType;

	// HDX licence and channels
	public long netscalerMaxLicenseCount;
	public long netscalerCurrentLicenseConsumed;
	/**
	 * Kept by reference: the channel constructor stores the caller's array and getChannelBytes
	 * hands back that same array, so a change through either side is seen by both.
	 */
	public long[] values;

	// Web
	public String netscalerHttpReqMethod = "-";
	public String netscalerHttpReqUserAgent = "-";
	public String netscalerHttpReqUrl = "-";
	public String webappname = "-";
	public long webAppID;
	public long netscalerRoundTripTime;
	public long netscalerHttpReqForwFB;
	public long netscalerHttpResRcvLB;
	public int netscalerHttpRspStatus;
	public long netscalerHttpClientRenderStartTime;
	public long netscalerHttpClientRenderEndTime;
	public long netscalerHttpClientInteractionEndTime;
	public long netscalerHttpClientInteractionStartTime;
	/**
	 * The protocol as text, kept apart from the numeric prot; the Web constructor sets both from
	 * separate arguments.
	 */
	public String protocol = "-";
	/**
	 * Derived in the Web constructor rather than passed in; false for every other kind.
	 */
	public boolean isTransactionEnd;

	/** A NetFlow item. */
	public AggregateItem(Object[] groupByElements, long inPkts, long inOctets, long outPkts, long outOctets,
			int input, int output, long totalOctets) {
		// Only the NetFlow counters and interface numbers are set; addresses stay "-", ports and
		// prot stay zero.
		this.groupByElements = groupByElements;
		this.in_pkts = inPkts;
		this.in_octets = inOctets;
		this.out_pkts = outPkts;
		this.out_octets = outOctets;
		this.input = input;
		this.output = output;
		this.totalOctets = totalOctets;
	}

	/** An HDX session item; the arguments by position as NfAnalyzer numbers them. */
	public AggregateItem(Object[] groupByElements, long sessionSetupTime, String serverName, String applicationName,
			long icaRTT, long clientsideRTT, long serversideRTT, long clientsideSRTT, long serversideSRTT,
			long clientsideJitter, long serversideJitter, String userName, long sessionEndTime, String srcAddress,
			long clientsidePacketsRetransmit, long serversidePacketsRetransmit, long acrCount, long reconnectCount,
			int sessionStatus, long terminationTime, long startupDuration, long startupTime, String appModulePath,
			long serverSideRTOCount, long clientSideRTOCount, long clientSideZeroWindowCount,
			long serverSideZeroWindowCount, long appProcessID, int clientType, String dstAddress, String clientVersion,
			String domainName, long clientsideRXBytes, long serversideRXBytes, long hostDelay, long clientsideDelay,
			long serversideDelay, long l7ClientLatency, long l7ServerLatency, long icaFlags, int noOfNWUpdateRecords,
			long nwStartTime, long nwEndTime, TemplateType templateType) {
		// The arguments fill fields in the order given, with srcAddress and dstAddress going into
		// sourceIPv4Address and destinationIPv4Address. No octet field is set, so any two session
		// items compare as equal and getTopN keeps them in list order, since Collections.sort is
		// stable.
		this.groupByElements = groupByElements;
		this.netscalerIcaSessionSetupTime = sessionSetupTime;
		this.netscalerServerName = serverName;
		this.ICAApplicationName = applicationName;
		this.netscalerIcaRTT = icaRTT;
		this.netscalerClientsideRTT = clientsideRTT;
		this.netscalerServersideRTT = serversideRTT;
		this.netscalerClientsideSRTT = clientsideSRTT;
		this.netscalerServersideSRTT = serversideSRTT;
		this.netscalerClientsideJitter = clientsideJitter;
		this.netscalerServersideJitter = serversideJitter;
		this.netscalerICAUserName = userName;
		this.netscalerIcaSessionEndTime = sessionEndTime;
		this.sourceIPv4Address = srcAddress;
		this.netscalerClientsidePacketsRetransmit = clientsidePacketsRetransmit;
		this.netscalerServersidePacketsRetransmit = serversidePacketsRetransmit;
		this.netscalerNsicaACRCount = acrCount;
		this.netscalerNsicaReconnectCount = reconnectCount;
		this.netscalerNsicaSessionStatus = sessionStatus;
		this.netscalerIcaApplicationTerminationTime = terminationTime;
		this.netscalerIcaApplicationStartupDuration = startupDuration;
		this.netscalerIcaApplicationStartupTime = startupTime;
		this.netscalerIcaAppModulePath = appModulePath;
		this.netscalerServerSideRTOCount = serverSideRTOCount;
		this.netscalerClientSideRTOCount = clientSideRTOCount;
		this.netscalerClientSideZeroWindowCount = clientSideZeroWindowCount;
		this.netscalerServerSideZeroWindowCount = serverSideZeroWindowCount;
		this.netscalerIcaAppProcessID = appProcessID;
		this.netscalerIcaClientType = clientType;
		this.destinationIPv4Address = dstAddress;
		this.netscalerIcaClientVersion = clientVersion;
		this.netscalerIcaDomainName = domainName;
		this.netscalerClientsideRXBytes = clientsideRXBytes;
		this.netscalerServersideRXBytes = serversideRXBytes;
		this.netscalerHostDelay = hostDelay;
		this.netscalerClientsideDelay = clientsideDelay;
		this.netscalerServersideDelay = serversideDelay;
		this.netscalerL7ClientLatency = l7ClientLatency;
		this.netscalerL7ServerLatency = l7ServerLatency;
		this.netscalerIcaFlags = icaFlags;
		this.noOfNWUpdateRecords = noOfNWUpdateRecords;
		this.netscalerNWStartTime = nwStartTime;
		this.netscalerNWEndTime = nwEndTime;
		this.templateType = templateType;
	}

	/** An HDX licence item. */
	public AggregateItem(Object[] groupByElements, long maxLicenseCount, long currentLicenseConsumed) {
		// As with session items, the octet sum is zero, so licence items never outrank each other
		// in compareTo.
		this.groupByElements = groupByElements;
		this.netscalerMaxLicenseCount = maxLicenseCount;
		this.netscalerCurrentLicenseConsumed = currentLicenseConsumed;
	}

	/** An HDX channel item: the bytes of each channel in the order of the group-by ids. */
	public AggregateItem(Object[] groupByElements, long[] values) {
		// The array length and order come from the caller; nothing here checks them against the
		// group-by elements.
		this.groupByElements = groupByElements;
		this.values = values;
	}

	/** A Web transaction item. */
	public AggregateItem(Object[] groupByElements, TemplateType templateType, long inOctets, String reqMethod,
			String reqUserAgent, String reqUrl, String appName, long appID, String srcAddress, long roundTripTime,
			String dstAddress, long reqForwFB, long resRcvLB, int rspStatus, long renderStartTime,
			long renderEndTime, long interactionEndTime, long interactionStartTime, String protocol, int srcPort,
			int dstPort, int prot) {
		this.groupByElements = groupByElements;
		this.templateType = templateType;
		// The only octet field this kind sets, so Web items rank by inOctets alone: an item with
		// 1200 sorts before one with 500.
		this.in_octets = inOctets;
		this.netscalerHttpReqMethod = reqMethod;
		this.netscalerHttpReqUserAgent = reqUserAgent;
		this.netscalerHttpReqUrl = reqUrl;
		this.webappname = appName;
		this.webAppID = appID;
		this.sourceIPv4Address = srcAddress;
		this.netscalerRoundTripTime = roundTripTime;
		this.destinationIPv4Address = dstAddress;
		this.netscalerHttpReqForwFB = reqForwFB;
		this.netscalerHttpResRcvLB = resRcvLB;
		this.netscalerHttpRspStatus = rspStatus;
		this.netscalerHttpClientRenderStartTime = renderStartTime;
		this.netscalerHttpClientRenderEndTime = renderEndTime;
		this.netscalerHttpClientInteractionEndTime = interactionEndTime;
		this.netscalerHttpClientInteractionStartTime = interactionStartTime;
		this.protocol = protocol;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.prot = prot;
		// A null templateType gives false, as does any type other than WEB_END_OF_TRANSACTION.
		this.isTransactionEnd = templateType == TemplateType.WEB_END_OF_TRANSACTION;
	}

	@Override
	public int hashCode() {
		// Hashes the array's elements, so two items built from different arrays holding equal keys
		// hash alike; a null array hashes to 0.
		return Arrays.hashCode(groupByElements);
	}

	@Override
	public int compareTo(AggregateItem other) {
		// The arguments are swapped (other first) to get descending order. Example: this has 100
		// in and 50 out (150), other has 300; Long.compare(300, 150) is positive, so this sorts
		// after other.
		return Long.compare(other.in_octets + other.out_octets, in_octets + out_octets);
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this item's key and
	 * hash.
	 */
	public Object[] getGroupByElements() { return groupByElements; }
	public long getInPackets() { return in_pkts; }
	/**
	 * These setters let the packet and octet counts change after construction, which also changes
	 * the item's place under compareTo.
	 */
	public void setInPackets(long inPkts) { this.in_pkts = inPkts; }
	public long getInOctets() { return in_octets; }
	public void setInOctets(long inOctets) { this.in_octets = inOctets; }
	public long getOutPackets() { return out_pkts; }
	public void setOutPackets(long outPkts) { this.out_pkts = outPkts; }
	public long getOutOctets() { return out_octets; }
	public void setOutOctets(long outOctets) { this.out_octets = outOctets; }
	public int getInput() { return input; }
	public int getOutput() { return output; }
	public String getSourceIPv4Address() { return sourceIPv4Address; }
	public String getDestinationIPv4Address() { return destinationIPv4Address; }
	public int getSrcPort() { return srcPort; }
	public int getDstPort() { return dstPort; }
	public int getProt() { return prot; }

	public long getNetscalerIcaSessionSetupTime() { return netscalerIcaSessionSetupTime; }
	public String getNetscalerServerName() { return netscalerServerName; }
	public String getICAApplicationName() { return ICAApplicationName; }
	public long getNetscalerIcaRTT() { return netscalerIcaRTT; }
	public long getNetscalerClientsideRTT() { return netscalerClientsideRTT; }
	public long getNetscalerServersideRTT() { return netscalerServersideRTT; }
	public long getNetscalerClientsideSRTT() { return netscalerClientsideSRTT; }
	public long getNetscalerServersideSRTT() { return netscalerServersideSRTT; }
	public long getNetscalerClientsideJitter() { return netscalerClientsideJitter; }
	public long getNetscalerServersideJitter() { return netscalerServersideJitter; }
	public String getnetscalerICAUserName() { return netscalerICAUserName; }
	public long getNetscalerIcaSessionEndTime() { return netscalerIcaSessionEndTime; }
	public long getNetscalerClientsidePacketsRetransmit() { return netscalerClientsidePacketsRetransmit; }
	public long getNetscalerServersidePacketsRetransmit() { return netscalerServersidePacketsRetransmit; }
	public long getNetscalerNsicaACRCount() { return netscalerNsicaACRCount; }
	public long getNetscalerNsicaReconnectCount() { return netscalerNsicaReconnectCount; }
	public int getNetscalerNsicaSessionStatus() { return netscalerNsicaSessionStatus; }
	public long getNetscalerIcaApplicationTerminationTime() { return netscalerIcaApplicationTerminationTime; }
	public long getNetscalerIcaApplicationStartupDuration() { return netscalerIcaApplicationStartupDuration; }
	public long getNetscalerIcaApplicationStartupTime() { return netscalerIcaApplicationStartupTime; }
	public String getNetscalerIcaAppModulePath() { return netscalerIcaAppModulePath; }
	public long getNetscalerServerSideRTOCount() { return netscalerServerSideRTOCount; }
	public long getNetscalerClientSideRTOCount() { return netscalerClientSideRTOCount; }
	public long getNetscalerClientSideZeroWindowCount() { return netscalerClientSideZeroWindowCount; }
	public long getNetscalerServerSideZeroWindowCount() { return netscalerServerSideZeroWindowCount; }
	public int getNetscalerIcaClientType() { return netscalerIcaClientType; }
	public String getNetscalerIcaClientVersion() { return netscalerIcaClientVersion; }
	public String getNetscalerIcaDomainName() { return netscalerIcaDomainName; }
	public long getNetscalerClientsideRXBytes() { return netscalerClientsideRXBytes; }
	public long getNetscalerServersideRXBytes() { return netscalerServersideRXBytes; }
	public long getNetscalerHostDelay() { return netscalerHostDelay; }
	public long getNetscalerClientsideDelay() { return netscalerClientsideDelay; }
	public long getNetscalerServersideDelay() { return netscalerServersideDelay; }
	public long getNetscalerL7ClientLatency() { return netscalerL7ClientLatency; }
	public long getNetscalerL7ServerLatency() { return netscalerL7ServerLatency; }
	public long getNetscalerIcaFlags() { return netscalerIcaFlags; }
	public int getNoOfNWUpdateRecords() { return noOfNWUpdateRecords; }
	public long getNetscalerNWStartTime() { return netscalerNWStartTime; }
	public long getNetscalerNWEndTime() { return netscalerNWEndTime; }

	public long getNetscalerMaxLicenseCount() { return netscalerMaxLicenseCount; }
	public long getNetscalerCurrentLicenseConsumed() { return netscalerCurrentLicenseConsumed; }
	/**
	 * Null unless the item was built by the channel constructor.
	 */
	public long[] getChannelBytes() { return values; }

	public String getNetscalerHttpReqMethod() { return netscalerHttpReqMethod; }
	public String getNetscalerHttpReqUserAgent() { return netscalerHttpReqUserAgent; }
	public String getNetscalerHttpReqUrl() { return netscalerHttpReqUrl; }
	/**
	 * Reads webappname, which the Web constructor fills from its appName argument.
	 */
	public String getWebAppname() { return webappname; }
	public long getNetscalerRoundTripTime() { return netscalerRoundTripTime; }
	public long getNetscalerHttpReqForwFB() { return netscalerHttpReqForwFB; }
	public long getNetscalerHttpResRcvLB() { return netscalerHttpResRcvLB; }
	public int getNetscalerHttpRspStatus() { return netscalerHttpRspStatus; }
	public long getNetscalerHttpClientRenderStartTime() { return netscalerHttpClientRenderStartTime; }
	public long getNetscalerHttpClientRenderEndTime() { return netscalerHttpClientRenderEndTime; }
	public long getNetscalerHttpClientInteractionEndTime() { return netscalerHttpClientInteractionEndTime; }
	public long getNetscalerHttpClientInteractionStartTime() { return netscalerHttpClientInteractionStartTime; }
}
