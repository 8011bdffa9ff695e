/*
 * Holds one decoded flow as a mutable bean: a single class carries every field any record kind may
 * need, from addresses and counters through session timings, licence counts and five channel
 * id/byte slots to Web request data. Each kind fills only its own subset, and the rest stay at
 * zero or "-". Subclasses supply getHeader and toString as a matching CSV header and line. The
 * record kind is kept as raw strings; getHDXTemplateType and getWebTemplateType turn them into
 * TemplateType on demand, and AggregationTask.run passes that result along with the item to the
 * aggregator.
 */
package eg.netflow.flow.analyzer;

/**
 * One flow as the packet parsers decode it and as FlushToFile writes it: the NetFlow fields and
 * the NetScaler HDX and Web AppFlow fields. String fields start as "-", never null.
 */
public abstract class FlowRecord {

	/**
	 * Stays "-" until setRouterIP is called.
	 */
	protected String routerIP = "-";
	protected String srcAddress = "-";
	protected String dstAddress = "-";
	/**
	 * Ports and protocol are plain ints with no range check here; any value passed to the setters
	 * is kept unchanged.
	 */
	protected int srcPort;
	protected int dstPort;
	protected int protocol;
	protected int input;
	protected int output;
	/**
	 * The in, out and total counters are independent fields: nothing in this class derives
	 * totalOctets from inOctets and outOctets or keeps them consistent.
	 */
	protected long inPkts;
	protected long inOctets;
	protected long outPkts;
	protected long outOctets;
	protected long totalOctets;
	protected long connectionId;
	/**
	 * Kept as text, not parsed; two records belong to the same session only if these strings are
	 * exactly equal.
	 */
	protected String netscalerIcaSessionGuid = "-";
	protected String ICAApplicationName = "-";
	protected long netscalerIcaFlags;
	protected long netscalerIcaSessionSetupTime;
	protected int netscalerIcaClientType;
	protected String netscalerIcaClientVersion = "-";
	protected String netscalerIcaDomainName = "-";
	protected String netscalerServerName = "-";
	protected long netscalerIcaAppProcessID;
	protected long netscalerIcaApplicationTerminationTime;
	protected long netscalerIcaApplicationStartupDuration;
	protected long netscalerIcaApplicationStartupTime;
	protected String netscalerIcaAppModulePath = "-";
	protected long netscalerIcaRTT;
	protected long netscalerClientsideRXBytes;
	protected long netscalerServersideRXBytes;
	/**
	 * These retransmit counts, like the zero-window, RTO, reconnect and ACR counts below, are int
	 * here but long in AggregateItem, so passing them to its session constructor widens them
	 * without loss.
	 */
	protected int netscalerClientsidePacketsRetransmit;
	protected int netscalerServersidePacketsRetransmit;
	protected long netscalerClientsideRTT;
	protected long netscalerServersideRTT;
	protected long netscalerClientsideJitter;
	protected long netscalerServersideJitter;
	protected long netscalerClientsideSRTT;
	protected long netscalerServersideSRTT;
	protected long netscalerClientsideDelay;
	protected long netscalerServersideDelay;
	protected long netscalerHostDelay;
	protected int netscalerClientSideZeroWindowCount;
	protected int netscalerServerSideZeroWindowCount;
	protected int netscalerClientSideRTOCount;
	protected int netscalerServerSideRTOCount;
	protected long netscalerL7ClientLatency;
	protected long netscalerL7ServerLatency;
	protected long netscalerIcaSessionEndTime;
	/**
	 * Channel data comes as five fixed slots, each an int id with a long byte count. An unused
	 * slot stays at zero, so here a channel id of zero cannot be told apart from an empty slot.
	 */
	protected int netscalerIcaChannelId1;
	protected long netscalerIcaChannelId1Bytes;
	protected int netscalerIcaChannelId2;
	protected long netscalerIcaChannelId2Bytes;
	protected int netscalerIcaChannelId3;
	protected long netscalerIcaChannelId3Bytes;
	protected int netscalerIcaChannelId4;
	protected long netscalerIcaChannelId4Bytes;
	protected int netscalerIcaChannelId5;
	protected long netscalerIcaChannelId5Bytes;
	protected int netscalerNsicaSessionStatus;
	protected int netscalerNsicaReconnectCount;
	protected int netscalerNsicaACRCount;
	protected String netscalerICAUserName = "-";
	/**
	 * Not among the arguments of AggregateItem's licence constructor, which takes only the max
	 * count and the consumed count.
	 */
	protected long netscalerLicenseType;
	protected long netscalerMaxLicenseCount;
	protected long netscalerCurrentLicenseConsumed;
	/**
	 * AggregateItem names this count and the two times below noOfNWUpdateRecords,
	 * netscalerNWStartTime and netscalerNWEndTime.
	 */
	protected int noOfNetworkUpdateRecords;
	protected long netscalerIcaNetworkUpdateStartTime;
	protected long netscalerIcaNetworkUpdateEndTime;
	protected long netscalerTransactionId;
	protected String netscalerHttpReqMethod = "-";
	protected String netscalerHttpReqUrl = "-";
	protected int netscalerHttpRspStatus;
	protected String netscalerHttpReqUserAgent = "-";
	protected long netscalerHttpReqForwFB;
	protected long netscalerHttpResRcvLB;
	protected long netscalerRoundTripTime;
	/**
	 * The Web constructor of AggregateItem keeps this name as webappname and the id below as
	 * webAppID.
	 */
	protected String netscalerAppName = "-";
	/**
	 * Has a getter but no setter, so it stays zero unless a subclass or code in this package
	 * assigns the protected field directly.
	 */
	protected long netscalerAppNameAppId;
	/**
	 * Has a setter but no getter; only code with protected access, meaning subclasses or this
	 * package, can read it.
	 */
	protected long netscalerFlowFlags;
	protected long netscalerHttpClientRenderEndTime;
	protected long netscalerHttpClientRenderStartTime;
	protected long netscalerHttpClientInteractionEndTime;
	protected long netscalerHttpClientInteractionStartTime;
	/**
	 * Raw template tokens; the two template-type getters translate them, and the "-" default
	 * translates to null.
	 */
	protected String hdxTemplateType = "-";
	/**
	 * The two id fields have setters only, so they are read only through direct field access, for
	 * example by a subclass's toString.
	 */
	protected String hdxTemplateId = "-";
	protected String webTemplateType = "-";
	protected String webTemplateId = "-";

	/** The CSV header line of this kind of record. */
	public abstract String getHeader();

	/** The record as one CSV line under getHeader(). */
	@Override
	public abstract String toString();

	public String getRouterIP() {
		return routerIP;
	}

	public void setRouterIP(String routerIP) {
		this.routerIP = routerIP;
	}

	public String getSrcAddress() {
		return srcAddress;
	}

	/**
	 * Like every String setter here, it stores its argument unchanged, so passing null replaces
	 * the "-" default with null.
	 */
	public void setSrcAddress(String srcAddress) {
		this.srcAddress = srcAddress;
	}

	public String getDstAddress() {
		return dstAddress;
	}

	public void setDstAddress(String dstAddress) {
		this.dstAddress = dstAddress;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public int getDstPort() {
		return dstPort;
	}

	public void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getInput() {
		return input;
	}

	public void setInput(int input) {
		this.input = input;
	}

	public int getOutput() {
		return output;
	}

	public void setOutput(int output) {
		this.output = output;
	}

	public long getInPkts() {
		return inPkts;
	}

	public void setInPkts(long inPkts) {
		this.inPkts = inPkts;
	}

	public long getInOctets() {
		return inOctets;
	}

	/**
	 * Overwrites rather than adds; any summing across records happens in the aggregator, not here.
	 */
	public void setInOctets(long inOctets) {
		this.inOctets = inOctets;
	}

	public long getOutPkts() {
		return outPkts;
	}

	public void setOutPkts(long outPkts) {
		this.outPkts = outPkts;
	}

	public long getOutOctets() {
		return outOctets;
	}

	public void setOutOctets(long outOctets) {
		this.outOctets = outOctets;
	}

	public long getTotalOctets() {
		return totalOctets;
	}

	/**
	 * Setting this does not touch inOctets or outOctets, nor do their setters touch it.
	 */
	public void setTotalOctets(long totalOctets) {
		this.totalOctets = totalOctets;
	}

	public long getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(long connectionId) {
		this.connectionId = connectionId;
	}

	/**
	 * The raw session identifier string, "-" when no session data was set.
	 */
	public String getNetscalerIcaSessionGuid() {
		return netscalerIcaSessionGuid;
	}

	public void setNetscalerIcaSessionGuid(String netscalerIcaSessionGuid) {
		this.netscalerIcaSessionGuid = netscalerIcaSessionGuid;
	}

	public String getICAApplicationName() {
		return ICAApplicationName;
	}

	public void setICAApplicationName(String ICAApplicationName) {
		this.ICAApplicationName = ICAApplicationName;
	}

	public long getNetscalerIcaFlags() {
		return netscalerIcaFlags;
	}

	public void setNetscalerIcaFlags(long netscalerIcaFlags) {
		this.netscalerIcaFlags = netscalerIcaFlags;
	}

	public long getNetscalerIcaSessionSetupTime() {
		return netscalerIcaSessionSetupTime;
	}

	public void setNetscalerIcaSessionSetupTime(long netscalerIcaSessionSetupTime) {
		this.netscalerIcaSessionSetupTime = netscalerIcaSessionSetupTime;
	}

	public int getNetscalerIcaClientType() {
		return netscalerIcaClientType;
	}

	public void setNetscalerIcaClientType(int netscalerIcaClientType) {
		this.netscalerIcaClientType = netscalerIcaClientType;
	}

	public String getNetscalerIcaClientVersion() {
		return netscalerIcaClientVersion;
	}

	public void setNetscalerIcaClientVersion(String netscalerIcaClientVersion) {
		this.netscalerIcaClientVersion = netscalerIcaClientVersion;
	}

	public String getNetscalerIcaDomainName() {
		return netscalerIcaDomainName;
	}

	public void setNetscalerIcaDomainName(String netscalerIcaDomainName) {
		this.netscalerIcaDomainName = netscalerIcaDomainName;
	}

	public String getNetscalerServerName() {
		return netscalerServerName;
	}

	public void setNetscalerServerName(String netscalerServerName) {
		this.netscalerServerName = netscalerServerName;
	}

	public long getNetscalerIcaAppProcessID() {
		return netscalerIcaAppProcessID;
	}

	public void setNetscalerIcaAppProcessID(long netscalerIcaAppProcessID) {
		this.netscalerIcaAppProcessID = netscalerIcaAppProcessID;
	}

	public long getNetscalerIcaApplicationTerminationTime() {
		return netscalerIcaApplicationTerminationTime;
	}

	public void setNetscalerIcaApplicationTerminationTime(long netscalerIcaApplicationTerminationTime) {
		this.netscalerIcaApplicationTerminationTime = netscalerIcaApplicationTerminationTime;
	}

	public long getNetscalerIcaApplicationStartupDuration() {
		return netscalerIcaApplicationStartupDuration;
	}

	public void setNetscalerIcaApplicationStartupDuration(long netscalerIcaApplicationStartupDuration) {
		this.netscalerIcaApplicationStartupDuration = netscalerIcaApplicationStartupDuration;
	}

	public long getNetscalerIcaApplicationStartupTime() {
		return netscalerIcaApplicationStartupTime;
	}

	public void setNetscalerIcaApplicationStartupTime(long netscalerIcaApplicationStartupTime) {
		this.netscalerIcaApplicationStartupTime = netscalerIcaApplicationStartupTime;
	}

	public String getNetscalerIcaAppModulePath() {
		return netscalerIcaAppModulePath;
	}

	public void setNetscalerIcaAppModulePath(String netscalerIcaAppModulePath) {
		this.netscalerIcaAppModulePath = netscalerIcaAppModulePath;
	}

	public long getNetscalerIcaRTT() {
		return netscalerIcaRTT;
	}

	public void setNetscalerIcaRTT(long netscalerIcaRTT) {
		this.netscalerIcaRTT = netscalerIcaRTT;
	}

	/**
	 * Receive byte counts for each side are kept as long, so large totals fit without the overflow
	 * an int would have.
	 */
	public long getNetscalerClientsideRXBytes() {
		return netscalerClientsideRXBytes;
	}

	public void setNetscalerClientsideRXBytes(long netscalerClientsideRXBytes) {
		this.netscalerClientsideRXBytes = netscalerClientsideRXBytes;
	}

	public long getNetscalerServersideRXBytes() {
		return netscalerServersideRXBytes;
	}

	public void setNetscalerServersideRXBytes(long netscalerServersideRXBytes) {
		this.netscalerServersideRXBytes = netscalerServersideRXBytes;
	}

	/**
	 * Returns int, where AggregateItem's getter for the same count returns long.
	 */
	public int getNetscalerClientsidePacketsRetransmit() {
		return netscalerClientsidePacketsRetransmit;
	}

	public void setNetscalerClientsidePacketsRetransmit(int netscalerClientsidePacketsRetransmit) {
		this.netscalerClientsidePacketsRetransmit = netscalerClientsidePacketsRetransmit;
	}

	public int getNetscalerServersidePacketsRetransmit() {
		return netscalerServersidePacketsRetransmit;
	}

	public void setNetscalerServersidePacketsRetransmit(int netscalerServersidePacketsRetransmit) {
		this.netscalerServersidePacketsRetransmit = netscalerServersidePacketsRetransmit;
	}

	public long getNetscalerClientsideRTT() {
		return netscalerClientsideRTT;
	}

	public void setNetscalerClientsideRTT(long netscalerClientsideRTT) {
		this.netscalerClientsideRTT = netscalerClientsideRTT;
	}

	public long getNetscalerServersideRTT() {
		return netscalerServersideRTT;
	}

	public void setNetscalerServersideRTT(long netscalerServersideRTT) {
		this.netscalerServersideRTT = netscalerServersideRTT;
	}

	public long getNetscalerClientsideJitter() {
		return netscalerClientsideJitter;
	}

	public void setNetscalerClientsideJitter(long netscalerClientsideJitter) {
		this.netscalerClientsideJitter = netscalerClientsideJitter;
	}

	public long getNetscalerServersideJitter() {
		return netscalerServersideJitter;
	}

	public void setNetscalerServersideJitter(long netscalerServersideJitter) {
		this.netscalerServersideJitter = netscalerServersideJitter;
	}

	public long getNetscalerClientsideSRTT() {
		return netscalerClientsideSRTT;
	}

	public void setNetscalerClientsideSRTT(long netscalerClientsideSRTT) {
		this.netscalerClientsideSRTT = netscalerClientsideSRTT;
	}

	public long getNetscalerServersideSRTT() {
		return netscalerServersideSRTT;
	}

	public void setNetscalerServersideSRTT(long netscalerServersideSRTT) {
		this.netscalerServersideSRTT = netscalerServersideSRTT;
	}

	public long getNetscalerClientsideDelay() {
		return netscalerClientsideDelay;
	}

	public void setNetscalerClientsideDelay(long netscalerClientsideDelay) {
		this.netscalerClientsideDelay = netscalerClientsideDelay;
	}

	public long getNetscalerServersideDelay() {
		return netscalerServersideDelay;
	}

	public void setNetscalerServersideDelay(long netscalerServersideDelay) {
		this.netscalerServersideDelay = netscalerServersideDelay;
	}

	public long getNetscalerHostDelay() {
		return netscalerHostDelay;
	}

	public void setNetscalerHostDelay(long netscalerHostDelay) {
		this.netscalerHostDelay = netscalerHostDelay;
	}

	public int getNetscalerClientSideZeroWindowCount() {
		return netscalerClientSideZeroWindowCount;
	}

	public void setNetscalerClientSideZeroWindowCount(int netscalerClientSideZeroWindowCount) {
		this.netscalerClientSideZeroWindowCount = netscalerClientSideZeroWindowCount;
	}

	public int getNetscalerServerSideZeroWindowCount() {
		return netscalerServerSideZeroWindowCount;
	}

	public void setNetscalerServerSideZeroWindowCount(int netscalerServerSideZeroWindowCount) {
		this.netscalerServerSideZeroWindowCount = netscalerServerSideZeroWindowCount;
	}

	public int getNetscalerClientSideRTOCount() {
		return netscalerClientSideRTOCount;
	}

	public void setNetscalerClientSideRTOCount(int netscalerClientSideRTOCount) {
		this.netscalerClientSideRTOCount = netscalerClientSideRTOCount;
	}

	public int getNetscalerServerSideRTOCount() {
		return netscalerServerSideRTOCount;
	}

	public void setNetscalerServerSideRTOCount(int netscalerServerSideRTOCount) {
		this.netscalerServerSideRTOCount = netscalerServerSideRTOCount;
	}

	public long getNetscalerL7ClientLatency() {
		return netscalerL7ClientLatency;
	}

	public void setNetscalerL7ClientLatency(long netscalerL7ClientLatency) {
		this.netscalerL7ClientLatency = netscalerL7ClientLatency;
	}

	public long getNetscalerL7ServerLatency() {
		return netscalerL7ServerLatency;
	}

	public void setNetscalerL7ServerLatency(long netscalerL7ServerLatency) {
		this.netscalerL7ServerLatency = netscalerL7ServerLatency;
	}

	public long getNetscalerIcaSessionEndTime() {
		return netscalerIcaSessionEndTime;
	}

	public void setNetscalerIcaSessionEndTime(long netscalerIcaSessionEndTime) {
		this.netscalerIcaSessionEndTime = netscalerIcaSessionEndTime;
	}

	/**
	 * Slot 1 of 5; the accessors of all five slots have the same form and differ only in the field
	 * they read or write.
	 */
	public int getNetscalerIcaChannelId1() {
		return netscalerIcaChannelId1;
	}

	public void setNetscalerIcaChannelId1(int netscalerIcaChannelId1) {
		this.netscalerIcaChannelId1 = netscalerIcaChannelId1;
	}

	public long getNetscalerIcaChannelId1Bytes() {
		return netscalerIcaChannelId1Bytes;
	}

	public void setNetscalerIcaChannelId1Bytes(long netscalerIcaChannelId1Bytes) {
		this.netscalerIcaChannelId1Bytes = netscalerIcaChannelId1Bytes;
	}

	public int getNetscalerIcaChannelId2() {
		return netscalerIcaChannelId2;
	}

	public void setNetscalerIcaChannelId2(int netscalerIcaChannelId2) {
		this.netscalerIcaChannelId2 = netscalerIcaChannelId2;
	}

	public long getNetscalerIcaChannelId2Bytes() {
		return netscalerIcaChannelId2Bytes;
	}

	public void setNetscalerIcaChannelId2Bytes(long netscalerIcaChannelId2Bytes) {
		this.netscalerIcaChannelId2Bytes = netscalerIcaChannelId2Bytes;
	}

	public int getNetscalerIcaChannelId3() {
		return netscalerIcaChannelId3;
	}

	public void setNetscalerIcaChannelId3(int netscalerIcaChannelId3) {
		this.netscalerIcaChannelId3 = netscalerIcaChannelId3;
	}

	public long getNetscalerIcaChannelId3Bytes() {
		return netscalerIcaChannelId3Bytes;
	}

	public void setNetscalerIcaChannelId3Bytes(long netscalerIcaChannelId3Bytes) {
		this.netscalerIcaChannelId3Bytes = netscalerIcaChannelId3Bytes;
	}

	public int getNetscalerIcaChannelId4() {
		return netscalerIcaChannelId4;
	}

	public void setNetscalerIcaChannelId4(int netscalerIcaChannelId4) {
		this.netscalerIcaChannelId4 = netscalerIcaChannelId4;
	}

	public long getNetscalerIcaChannelId4Bytes() {
		return netscalerIcaChannelId4Bytes;
	}

	public void setNetscalerIcaChannelId4Bytes(long netscalerIcaChannelId4Bytes) {
		this.netscalerIcaChannelId4Bytes = netscalerIcaChannelId4Bytes;
	}

	public int getNetscalerIcaChannelId5() {
		return netscalerIcaChannelId5;
	}

	public void setNetscalerIcaChannelId5(int netscalerIcaChannelId5) {
		this.netscalerIcaChannelId5 = netscalerIcaChannelId5;
	}

	public long getNetscalerIcaChannelId5Bytes() {
		return netscalerIcaChannelId5Bytes;
	}

	public void setNetscalerIcaChannelId5Bytes(long netscalerIcaChannelId5Bytes) {
		this.netscalerIcaChannelId5Bytes = netscalerIcaChannelId5Bytes;
	}

	public int getNetscalerNsicaSessionStatus() {
		return netscalerNsicaSessionStatus;
	}

	public void setNetscalerNsicaSessionStatus(int netscalerNsicaSessionStatus) {
		this.netscalerNsicaSessionStatus = netscalerNsicaSessionStatus;
	}

	public int getNetscalerNsicaReconnectCount() {
		return netscalerNsicaReconnectCount;
	}

	public void setNetscalerNsicaReconnectCount(int netscalerNsicaReconnectCount) {
		this.netscalerNsicaReconnectCount = netscalerNsicaReconnectCount;
	}

	public int getNetscalerNsicaACRCount() {
		return netscalerNsicaACRCount;
	}

	public void setNetscalerNsicaACRCount(int netscalerNsicaACRCount) {
		this.netscalerNsicaACRCount = netscalerNsicaACRCount;
	}

	/**
	 * Stays "-" for records with no user name set, and AggregateItem's session constructor copies
	 * whichever value is held.
	 */
	public String getNetscalerICAUserName() {
		return netscalerICAUserName;
	}

	public void setNetscalerICAUserName(String netscalerICAUserName) {
		this.netscalerICAUserName = netscalerICAUserName;
	}

	public long getNetscalerLicenseType() {
		return netscalerLicenseType;
	}

	public void setNetscalerLicenseType(long netscalerLicenseType) {
		this.netscalerLicenseType = netscalerLicenseType;
	}

	public long getNetscalerMaxLicenseCount() {
		return netscalerMaxLicenseCount;
	}

	public void setNetscalerMaxLicenseCount(long netscalerMaxLicenseCount) {
		this.netscalerMaxLicenseCount = netscalerMaxLicenseCount;
	}

	public long getNetscalerCurrentLicenseConsumed() {
		return netscalerCurrentLicenseConsumed;
	}

	public void setNetscalerCurrentLicenseConsumed(long netscalerCurrentLicenseConsumed) {
		this.netscalerCurrentLicenseConsumed = netscalerCurrentLicenseConsumed;
	}

	/**
	 * AggregateItem reads this back through getNoOfNWUpdateRecords, an int in both classes.
	 */
	public int getNoOfNetworkUpdateRecords() {
		return noOfNetworkUpdateRecords;
	}

	public void setNoOfNetworkUpdateRecords(int noOfNetworkUpdateRecords) {
		this.noOfNetworkUpdateRecords = noOfNetworkUpdateRecords;
	}

	public long getNetscalerIcaNetworkUpdateStartTime() {
		return netscalerIcaNetworkUpdateStartTime;
	}

	public void setNetscalerIcaNetworkUpdateStartTime(long netscalerIcaNetworkUpdateStartTime) {
		this.netscalerIcaNetworkUpdateStartTime = netscalerIcaNetworkUpdateStartTime;
	}

	public long getNetscalerIcaNetworkUpdateEndTime() {
		return netscalerIcaNetworkUpdateEndTime;
	}

	public void setNetscalerIcaNetworkUpdateEndTime(long netscalerIcaNetworkUpdateEndTime) {
		this.netscalerIcaNetworkUpdateEndTime = netscalerIcaNetworkUpdateEndTime;
	}

	/**
	 * Zero unless set, so every record without a transaction id shares the value zero.
	 */
	public long getNetscalerTransactionId() {
		return netscalerTransactionId;
	}

	public void setNetscalerTransactionId(long netscalerTransactionId) {
		this.netscalerTransactionId = netscalerTransactionId;
	}

	public String getNetscalerHttpReqMethod() {
		return netscalerHttpReqMethod;
	}

	public void setNetscalerHttpReqMethod(String netscalerHttpReqMethod) {
		this.netscalerHttpReqMethod = netscalerHttpReqMethod;
	}

	public String getNetscalerHttpReqUrl() {
		return netscalerHttpReqUrl;
	}

	public void setNetscalerHttpReqUrl(String netscalerHttpReqUrl) {
		this.netscalerHttpReqUrl = netscalerHttpReqUrl;
	}

	/**
	 * An int status code, zero when no response status was set.
	 */
	public int getNetscalerHttpRspStatus() {
		return netscalerHttpRspStatus;
	}

	public void setNetscalerHttpRspStatus(int netscalerHttpRspStatus) {
		this.netscalerHttpRspStatus = netscalerHttpRspStatus;
	}

	public String getNetscalerHttpReqUserAgent() {
		return netscalerHttpReqUserAgent;
	}

	public void setNetscalerHttpReqUserAgent(String netscalerHttpReqUserAgent) {
		this.netscalerHttpReqUserAgent = netscalerHttpReqUserAgent;
	}

	public long getNetscalerHttpReqForwFB() {
		return netscalerHttpReqForwFB;
	}

	public void setNetscalerHttpReqForwFB(long netscalerHttpReqForwFB) {
		this.netscalerHttpReqForwFB = netscalerHttpReqForwFB;
	}

	public long getNetscalerHttpResRcvLB() {
		return netscalerHttpResRcvLB;
	}

	public void setNetscalerHttpResRcvLB(long netscalerHttpResRcvLB) {
		this.netscalerHttpResRcvLB = netscalerHttpResRcvLB;
	}

	public long getNetscalerRoundTripTime() {
		return netscalerRoundTripTime;
	}

	public void setNetscalerRoundTripTime(long netscalerRoundTripTime) {
		this.netscalerRoundTripTime = netscalerRoundTripTime;
	}

	public String getNetscalerAppName() {
		return netscalerAppName;
	}

	public void setNetscalerAppName(String netscalerAppName) {
		this.netscalerAppName = netscalerAppName;
	}

	/**
	 * The only accessor for netscalerAppNameAppId.
	 */
	public long getNetscalerAppNameAppId() {
		return netscalerAppNameAppId;
	}

	/**
	 * The only accessor for netscalerFlowFlags.
	 */
	public void setNetscalerFlowFlags(long netscalerFlowFlags) {
		this.netscalerFlowFlags = netscalerFlowFlags;
	}

	public long getNetscalerHttpClientRenderEndTime() {
		return netscalerHttpClientRenderEndTime;
	}

	public void setNetscalerHttpClientRenderEndTime(long netscalerHttpClientRenderEndTime) {
		this.netscalerHttpClientRenderEndTime = netscalerHttpClientRenderEndTime;
	}

	public long getNetscalerHttpClientRenderStartTime() {
		return netscalerHttpClientRenderStartTime;
	}

	public void setNetscalerHttpClientRenderStartTime(long netscalerHttpClientRenderStartTime) {
		this.netscalerHttpClientRenderStartTime = netscalerHttpClientRenderStartTime;
	}

	public long getNetscalerHttpClientInteractionEndTime() {
		return netscalerHttpClientInteractionEndTime;
	}

	public void setNetscalerHttpClientInteractionEndTime(long netscalerHttpClientInteractionEndTime) {
		this.netscalerHttpClientInteractionEndTime = netscalerHttpClientInteractionEndTime;
	}

	public long getNetscalerHttpClientInteractionStartTime() {
		return netscalerHttpClientInteractionStartTime;
	}

	public void setNetscalerHttpClientInteractionStartTime(long netscalerHttpClientInteractionStartTime) {
		this.netscalerHttpClientInteractionStartTime = netscalerHttpClientInteractionStartTime;
	}

	/**
	 * Matches the stored token exactly and is case-sensitive, so "sessionEnd" gives
	 * HDX_ICA_SESSION_END but "sessionend" gives null. A switch on a null String throws
	 * NullPointerException, which happens if setHDXTemplateType was given null; in
	 * AggregationTask.run that exception is caught and logged as a RuntimeException.
	 */
	public TemplateType getHDXTemplateType() {
		switch (hdxTemplateType) {
		case "sessionSetup": return TemplateType.HDX_ICA_SESSION_SETUP;
		case "nwUpdate": return TemplateType.HDX_ICA_NETWORK_UPDATE;
		case "AppLaunch": return TemplateType.HDX_ICA_APP_LAUNCH;
		// The token "AppTerminate" maps to the constant as it is named, HDX_ICA_APP_TEMINATION.
		case "AppTerminate": return TemplateType.HDX_ICA_APP_TEMINATION;
		case "sessionUpdate": return TemplateType.HDX_ICA_SESSION_UPDATE;
		case "sessionEnd": return TemplateType.HDX_ICA_SESSION_END;
		case "channelUpdate": return TemplateType.HDX_ICA_CHANNEL_UPDATE;
		// The licence token gives the one type whose AggregateItem carries only max and consumed
		// licence counts.
		case "license_template": return TemplateType.HDX_ICA_LICENSE;
		// Any other token, including the "-" default, gives null, and that null is what
		// HDXAppflowProcess then receives.
		default: return null;
		}
	}

	/**
	 * Returns the token itself, which tells callers what was stored even when getHDXTemplateType
	 * gives null.
	 */
	public String getHdxTemplateTypeString() {
		return hdxTemplateType;
	}

	/**
	 * A token outside the eight listed cases makes getHDXTemplateType return null; a null argument
	 * makes it throw.
	 */
	public void setHDXTemplateType(String hdxTemplateType) {
		this.hdxTemplateType = hdxTemplateType;
	}

	/**
	 * Stored only; no getter reads it back and no mapping uses it.
	 */
	public void setHdxTemplateId(String hdxTemplateId) {
		this.hdxTemplateId = hdxTemplateId;
	}

	/** Maps IPFIX_Flow's Web strings and those of Util.flowDirection. */
	public TemplateType getWebTemplateType() {
		// Same exact, case-sensitive matching as the session switch, over seven tokens: "N2C"
		// gives WEB_NETSCALER_TO_CLIENT, while "n2c" gives null.
		switch (webTemplateType) {
		case "C2N": return TemplateType.WEB_CLIENT_TO_NETSCALER;
		case "S2N": return TemplateType.WEB_SERVER_TO_NETSCALER;
		case "CLIENT_RENDER": return TemplateType.WEB_CLIENT_RENDER_INFO;
		case "CLIENT_LOAD": return TemplateType.WEB_CLIENT_LOADTIME_INFO;
		case "N2S": return TemplateType.WEB_NETSCALER_TO_SERVER;
		case "N2C": return TemplateType.WEB_NETSCALER_TO_CLIENT;
		// The only type for which AggregateItem's Web constructor sets isTransactionEnd to true.
		case "END_OF_TRANSACTION": return TemplateType.WEB_END_OF_TRANSACTION;
		// Unknown tokens and the "-" default give null, and WebAppflowProcess receives that null.
		default: return null;
		}
	}

	/**
	 * The raw Web token, useful when getWebTemplateType gives null.
	 */
	public String getWebTemplateTypeString() {
		return webTemplateType;
	}

	/**
	 * As with the session token, null here makes getWebTemplateType throw NullPointerException,
	 * while an unrecognised string makes it return null.
	 */
	public void setWebTemplateType(String webTemplateType) {
		this.webTemplateType = webTemplateType;
	}

	/**
	 * Stored only; neither template-type getter reads it.
	 */
	public void setWebTemplateId(String webTemplateId) {
		this.webTemplateId = webTemplateId;
	}
}
