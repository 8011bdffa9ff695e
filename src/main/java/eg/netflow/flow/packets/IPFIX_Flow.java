/*
 * Turns one decoded IPFIX data record into flow records and hands them to storage. The constructor
 * copies values at fixed indexes out of two parallel arrays: numbers from ipfix_data and text from
 * ipfix_dataStr. When the enterprise ID is 5951, it also fills the HDX and/or Web field groups,
 * depending on which components Params reports for the router. It then infers a template type from
 * which of those fields are set or above zero. save_raw4Ipfix runs after construction and builds
 * up to three records (NetFlow, HDX, Web), sending each to the FlowStorageManager task queue and
 * then to its CSV output.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.HdxAppFlowRecord;
import eg.netflow.flow.analyzer.NetFlowRecord;
import eg.netflow.flow.analyzer.WebAppFlowRecord;
import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Each instance holds one record's values from the constructor until save_raw4Ipfix. Nothing in
 * this class changes the fields once the constructor has returned.
 */
public class IPFIX_Flow {

	/**
	 * One logger is shared by all instances and is set once by the static block below.
	 * save_raw4Ipfix uses it to report records it drops as stale.
	 */
	static Logger                logger;

	/**
	 * Text form of src_addr as returned by Util.str_addr. The numeric src_addr and dst_addr are
	 * kept as well, and equals compares those, not the strings.
	 */
	String srcaddr = "";
	String dstaddr = "";
	/**
	 * Read from indexes 3 and 4 of ipfix_data. Only the NetFlow record receives them, narrowed to
	 * int.
	 */
	long input = -1L;
	long output = -1L;
	/**
	 * Packet and octet counts as exported. Only the NetFlow record scales them by the router's
	 * sampling rate; the HDX and Web records take dOctets unscaled.
	 */
	long dPkts = 0L;
	long dOctets = 0L;
	long srcport = -1L;
	long dstport = -1L;
	/**
	 * The protocol number is narrowed to a byte, so values above 127 read as negative. For
	 * example, 132 is stored as -124.
	 */
	byte prot = -1;
	long src_addr = 0L;
	long dst_addr = 0L;
	/**
	 * Router key returned by Params.findHostIp. The component checks, the sampling-rate lookup,
	 * the option-template file name and every storage call in save_raw4Ipfix use this value.
	 */
	String RouterIP;

	// HDX-AppFlow Fields
	long ConnectionId;
	/**
	 * The text fields of the HDX group are set only for enterprise ID 5951 on HDX routers;
	 * otherwise they stay null. A null entry in ipfix_dataStr becomes "-", which the template
	 * checks treat as absent.
	 */
	String netscalerIcaSessionGuid_200;
	String netscalerIcaApplicationName_238;
	long netscalerIcaFlags_249;
	long netscalerIcaSessionSetupTime_209;
	long netscalerIcaClientType_202;
	String netscalerIcaClientVersion_201;
	String netscalerIcaDomainName_207;
	String netscalerServerName_210;
	long netscalerIcaAppProcessID_245;
	long netscalerIcaApplicationTerminationTime_241;
	long netscalerIcaApplicationStartupDuration_236;
	long netscalerIcaApplicationStartupTime_239;
	String netscalerIcaAppModulePath_246;
	long netscalerIcaRTT_215;
	long netscalerClientsideRXBytes_216;
	long netscalerServersideRXBytes_217;
	long netscalerClientsidePacketsRetransmit_219;
	long netscalerServersidePacketsRetransmit_220;
	long netscalerClientsideRTT_221;
	long netscalerServersideRTT_222;
	long netscalerClientsideJitter_243;
	long netscalerServersideJitter_244;
	long netscalerClientsideSRTT_256;
	long netscalerServersideSRTT_257;
	long netscalerClientsideDelay_258;
	long netscalerServersideDelay_259;
	long netscalerHostDelay_260;
	long netscalerClientSideZeroWindowCount_261;
	long netscalerServerSideZeroWindowCount_262;
	long netscalerClientSideRTOCount_263;
	long netscalerServerSideRTOCount_264;
	long netscalerL7ClientLatency_265;
	long netscalerL7ServerLatency_266;
	long netscalerIcaSessionEndTime_242;
	long netscalerIcaChannelId1_225;
	long netscalerIcaChannelId1Bytes_226;
	long netscalerIcaChannelId2_227;
	long netscalerIcaChannelId2Bytes_228;
	long netscalerIcaChannelId3_229;
	long netscalerIcaChannelId3Bytes_230;
	long netscalerIcaChannelId4_231;
	long netscalerIcaChannelId4Bytes_232;
	long netscalerIcaChannelId5_233;
	long netscalerIcaChannelId5Bytes_234;
	// NSG field
	long netscalerNsicaSessionStatus_320;
	long netscalerNsicaReconnectCount_324;
	long netscalerNsicaACRCount_325;
	// License Template
	long netscalerLicenseType_251;
	long netscalerMaxLicenseCount_252;
	long netscalerCurrentLicenseConsumed_253;
	String netscalerICAUserName_250;
	long netscalerIcaNetworkUpdateStartTime_254;
	long netscalerIcaNetworkUpdateEndTime_255;

	/**
	 * The sentinel "Not defined" means no HDX template was recognised. While it holds that value,
	 * save_raw4Ipfix stores no HDX record, and the constructor prints no HDX log line.
	 */
	String HdxTemplateType = "Not defined";
	/**
	 * Template ID, passed unchanged to the HDX and Web records as their template ID.
	 */
	String tID;

	// Web Appflow Fields
	// HTTP Request Template
	long netscalerTransactionId_129;
	long netscalerFlowFlags_132;
	long netscalerHttpRspStatus_144;
	long netscalerHttpReqForwFB_156;
	long netscalerHttpResRcvLB_169;
	long netscalerRoundTripTime_128;
	long netscalerAppNameAppId_151;
	long netscalerHttpClientRenderEndTime_164;
	long netscalerHttpClientRenderStartTime_165;
	long netscalerHttpClientInteractionEndTime_168;
	long netscalerHttpClientInteractionStartTime_163;
	/**
	 * Stays "Not defined" unless the Web branch of the constructor classifies the record. In that
	 * case save_raw4Ipfix returns before building a Web record.
	 */
	String WebTemplateType = "Not defined";
	String netscalerHttpReqMethod_141;
	String netscalerHttpReqUrl_130;
	String netscalerHttpReqUserAgent_143;
	String netscalerHttpContentType_183;
	String netscalerAppName_152;
	long netscalerClientConnectionTransactionID_269;
	String netscalerCacheServiceIPAdress_317;
	String netscalerOriginServerIPAdress_318;
	static {
		logger = Logger.getLogger(IPFIX_Flow.class.getName());
	}// static
	/**
	 * Holds -1 until the constructor stores the exporter's enterprise ID. Only 5951 enables HDX
	 * and Web parsing.
	 */
	int    EnterpriseID = -1;

	/**
	 * Base fields come from ipfix_data indexes 1 to 11 for every record, so that array needs at
	 * least 12 entries. The HDX group reads up to index 99 and the Web group up to index 118, with
	 * text taken from ipfix_dataStr.
	 */
	public IPFIX_Flow(String RouterIP, byte[] buf, int off, long[] ipfix_data,
			String[] ipfix_dataStr, String tID, int enterpriseId, long sourceId)
					throws DoneException {
		this.RouterIP = "";
		this.tID = tID;
		// Everything below uses the value from Params.findHostIp rather than the raw argument. The
		// HDX log line further down still prints the raw argument.
		this.RouterIP = Params.findHostIp(RouterIP);
		EnterpriseID = enterpriseId;
		src_addr = ipfix_data[1];
		srcaddr = Util.str_addr(src_addr);
		dst_addr = ipfix_data[2];
		dstaddr = Util.str_addr(dst_addr);
		input = ipfix_data[3];
		output = ipfix_data[4];
		prot = (byte) ipfix_data[5];
		srcport = ipfix_data[6];
		dstport = ipfix_data[7];
		// Index 8 gives the octet count and index 11 the packet count; this class reads neither
		// index 9 nor index 10.
		dOctets = ipfix_data[8];
		dPkts = ipfix_data[11];

		// For any other enterprise ID, the HDX and Web fields keep their zero, null or "Not
		// defined" values. save_raw4Ipfix can then store at most the NetFlow record.
		if (EnterpriseID == 5951) {
			//AppFlow: HDX-AppFlow and/or Web Appflow
			//HDX-AppFlow
			if (Params.isHDXAppFlowComponent(this.RouterIP)) {
				//ConnectionId

				ConnectionId = ipfix_data[19];
				// Mapping null to "-" lets the equals("-") checks below run without a null test.
				netscalerIcaSessionGuid_200 = ipfix_dataStr[20] == null ? "-": ipfix_dataStr[20];
				netscalerIcaApplicationName_238 = ipfix_dataStr[21] == null ? "-": ipfix_dataStr[21];
				netscalerIcaFlags_249 = ipfix_data[22];
				netscalerIcaSessionSetupTime_209 = ipfix_data[23];
				netscalerIcaClientType_202 = ipfix_data[24];
				netscalerIcaClientVersion_201 = ipfix_dataStr[25] == null ? "-": ipfix_dataStr[25];
				netscalerIcaDomainName_207 = ipfix_dataStr[26] == null ? "-": ipfix_dataStr[26];
				netscalerServerName_210 = ipfix_dataStr[27] == null ? "-": ipfix_dataStr[27];
				//AppLaunch Template
				netscalerIcaAppProcessID_245 = ipfix_data[28];
				//IcaAppTerminate Template
				netscalerIcaApplicationTerminationTime_241 = ipfix_data[29];
				//AppRefresh Template, IcaAppTerminate Template
				netscalerIcaApplicationStartupDuration_236 = ipfix_data[30];
				//IcaAppRefresh Template, IcaAppLaunch Template
				netscalerIcaApplicationStartupTime_239 = ipfix_data[31];
				netscalerIcaAppModulePath_246 = ipfix_dataStr[32] == null ? "-": ipfix_dataStr[32];
				//No Template
				netscalerIcaRTT_215 = ipfix_data[33];
				netscalerClientsideRXBytes_216 = ipfix_data[34];
				netscalerServersideRXBytes_217 = ipfix_data[35];
				netscalerClientsidePacketsRetransmit_219 = ipfix_data[36];
				netscalerServersidePacketsRetransmit_220 = ipfix_data[37];
				netscalerClientsideRTT_221 = ipfix_data[38];
				netscalerServersideRTT_222 = ipfix_data[39];
				//NWUpdate
				netscalerClientsideJitter_243 = ipfix_data[40];
				netscalerServersideJitter_244 = ipfix_data[41];
				netscalerClientsideSRTT_256 = ipfix_data[42];
				netscalerServersideSRTT_257 = ipfix_data[43];
				netscalerClientsideDelay_258 = ipfix_data[44];
				netscalerServersideDelay_259 = ipfix_data[45];
				netscalerHostDelay_260 = ipfix_data[46];
				netscalerClientSideZeroWindowCount_261 = ipfix_data[47];
				netscalerServerSideZeroWindowCount_262 = ipfix_data[48];
				netscalerClientSideRTOCount_263 = ipfix_data[49];
				netscalerServerSideRTOCount_264 = ipfix_data[50];
				netscalerL7ClientLatency_265 = ipfix_data[51];
				netscalerL7ServerLatency_266 = ipfix_data[52];
				//IcaSessionEnd Template, IcaAppTerminate Template
				netscalerIcaSessionEndTime_242 = ipfix_data[53];

				//ChannelUpdate Template
				netscalerIcaChannelId1_225 = ipfix_data[54];
				netscalerIcaChannelId1Bytes_226 = ipfix_data[55];
				netscalerIcaChannelId2_227 = ipfix_data[56];
				netscalerIcaChannelId2Bytes_228 = ipfix_data[57];
				netscalerIcaChannelId3_229 = ipfix_data[58];
				netscalerIcaChannelId3Bytes_230 = ipfix_data[59];
				netscalerIcaChannelId4_231 = ipfix_data[60];
				netscalerIcaChannelId4Bytes_232 = ipfix_data[61];
				netscalerIcaChannelId5_233 = ipfix_data[62];
				netscalerIcaChannelId5Bytes_234 = ipfix_data[63];
				//NSGUpdate Template
				netscalerNsicaSessionStatus_320 = ipfix_data[64];
				netscalerNsicaReconnectCount_324 = ipfix_data[65];
				netscalerNsicaACRCount_325 = ipfix_data[66];
				//SessionUpdate Template
				//SessionSetup Template
				netscalerICAUserName_250 = ipfix_dataStr[67] == null ? "-": ipfix_dataStr[67];
				//License Template
				netscalerLicenseType_251 = ipfix_data[68];
				// Values of 4000000000 or more are treated as 0.
				netscalerMaxLicenseCount_252 = ipfix_data[69] >= 4000000000L ? 0
						: ipfix_data[69];
				netscalerCurrentLicenseConsumed_253 = ipfix_data[70];
				//NwUpdate Template
				netscalerIcaNetworkUpdateStartTime_254 = ipfix_data[98];
				// These two indexes lie outside the 19 to 70 block. Both groups share one array,
				// so HDX and Web index positions must not collide.
				netscalerIcaNetworkUpdateEndTime_255 = ipfix_data[99];
				//Identify the Template Name and store it; later checks take precedence.
				if (netscalerIcaRTT_215 > 0
						|| netscalerClientsideRXBytes_216 > 0
						|| netscalerServersideRXBytes_217 > 0
						|| netscalerClientsidePacketsRetransmit_219 > 0
						|| netscalerServersidePacketsRetransmit_220 > 0
						|| netscalerClientsideRTT_221 > 0
						|| netscalerServersideRTT_222 > 0
						|| netscalerClientsideJitter_243 > 0
						|| netscalerServersideJitter_244 > 0
						|| netscalerClientsideSRTT_256 > 0
						|| netscalerServersideSRTT_257 > 0
						|| netscalerClientsideDelay_258 > 0
						|| netscalerServersideDelay_259 > 0
						|| netscalerHostDelay_260 > 0
						|| netscalerClientSideZeroWindowCount_261 > 0
						|| netscalerServerSideZeroWindowCount_262 > 0
						|| netscalerClientSideRTOCount_263 > 0
						|| netscalerServerSideRTOCount_264 > 0
						|| netscalerL7ClientLatency_265 > 0
						|| netscalerL7ServerLatency_266 > 0) {
					// The network metrics are the weakest match, and any later rule overwrites
					// them. Example: client RTT 40, a user name present and channel 1 ID 3 give
					// nwUpdate, then sessionSetup, and finally channelUpdate.
					HdxTemplateType = "nwUpdate";
				}

				// A user name of exactly "-" from the exporter cannot be told apart from a missing
				// one and does not set sessionSetup.
				if (!netscalerICAUserName_250.equals("-")) {
					HdxTemplateType = "sessionSetup";
				}
				if (!netscalerIcaApplicationName_238.equals("-")) {
					HdxTemplateType = "AppLaunch";
				}
				// Coming after AppLaunch, this rule means a record with both an application name
				// and a termination time of 5 is typed AppTerminate.
				if (netscalerIcaApplicationTerminationTime_241 > 0) {

					HdxTemplateType = "AppTerminate";
				}

				// sessionEnd is tested after sessionUpdate, so a positive end time wins over a
				// positive session status.
				if (netscalerNsicaSessionStatus_320 > 0) {
					HdxTemplateType = "sessionUpdate";
				}
				if (netscalerIcaSessionEndTime_242 > 0) {

					HdxTemplateType = "sessionEnd";
				}
				// Any channel ID or byte count above zero overrides every session and application
				// type decided above.
				if (netscalerIcaChannelId1_225 > 0
						|| netscalerIcaChannelId1Bytes_226 > 0
						|| netscalerIcaChannelId2_227 > 0
						|| netscalerIcaChannelId2Bytes_228 > 0
						|| netscalerIcaChannelId3_229 > 0
						|| netscalerIcaChannelId3Bytes_230 > 0
						|| netscalerIcaChannelId4_231 > 0
						|| netscalerIcaChannelId4Bytes_232 > 0
						|| netscalerIcaChannelId5_233 > 0
						|| netscalerIcaChannelId5Bytes_234 > 0) {
					HdxTemplateType = "channelUpdate";
				}

				// License values are tested last and win over all other types. The max count is
				// tested after the 4000000000 cut-off, so a raw 4294967295 alone does not select
				// license_template.
				if (netscalerLicenseType_251 > 0
						|| netscalerMaxLicenseCount_252 > 0
						|| netscalerCurrentLicenseConsumed_253 > 0) {
					HdxTemplateType = "license_template";
				}



				// Writes one comma-separated line to standard error, only for recognised
				// templates. It starts with the time and the raw router argument and ends with the
				// template type.
				if (Params.isAppFlowLoggerEnabled() && !HdxTemplateType.equals("Not defined")) {
					System.err.println(
							" <---> [" + Params.getCurrentTime() + "]   " +
									RouterIP + "," + srcaddr + "," + dstaddr + "," +
									input + "," + output + "," +
									ConnectionId + "," + netscalerIcaSessionGuid_200 + "," + netscalerIcaApplicationName_238 + "," +
									netscalerIcaFlags_249 + "," + netscalerIcaSessionSetupTime_209 + "," + netscalerIcaClientType_202 + "," +
									netscalerIcaClientVersion_201 + "," + netscalerIcaDomainName_207 + "," + netscalerServerName_210 + "," +
									netscalerIcaAppProcessID_245 + "," + netscalerIcaApplicationTerminationTime_241 + "," + netscalerIcaApplicationStartupDuration_236 + "," +
									netscalerIcaApplicationStartupTime_239 + "," + netscalerIcaAppModulePath_246 + "," + netscalerIcaRTT_215 + "," +
									netscalerClientsideRXBytes_216 + "," + netscalerServersideRXBytes_217 + "," + netscalerClientsidePacketsRetransmit_219 + "," +
									netscalerServersidePacketsRetransmit_220 + "," + netscalerClientsideRTT_221 + "," + netscalerServersideRTT_222 + "," +
									netscalerClientsideJitter_243 + "," + netscalerServersideJitter_244 + "," + netscalerClientsideSRTT_256 + "," +
									netscalerServersideSRTT_257 + "," + netscalerClientsideDelay_258 + "," + netscalerServersideDelay_259 + "," +
									netscalerHostDelay_260 + "," + netscalerClientSideZeroWindowCount_261 + "," + netscalerServerSideZeroWindowCount_262 + "," +
									netscalerClientSideRTOCount_263 + "," + netscalerServerSideRTOCount_264 + "," + netscalerL7ClientLatency_265 + "," +
									netscalerL7ServerLatency_266 + "," + netscalerIcaSessionEndTime_242 + "," + netscalerIcaChannelId1_225 + "," +
									netscalerIcaChannelId1Bytes_226 + "," + netscalerIcaChannelId2_227 + "," + netscalerIcaChannelId2Bytes_228 + "," +
									netscalerIcaChannelId3_229 + "," + netscalerIcaChannelId3Bytes_230 + "," + netscalerIcaChannelId4_231 + "," +
									netscalerIcaChannelId4Bytes_232 + "," + netscalerIcaChannelId5_233 + "," + netscalerIcaChannelId5Bytes_234 + "," +
									netscalerNsicaSessionStatus_320 + "," + netscalerNsicaReconnectCount_324 + "," + netscalerNsicaACRCount_325 + "," +
									netscalerICAUserName_250 + "," + netscalerLicenseType_251 + "," +
									netscalerMaxLicenseCount_252 + "," + netscalerCurrentLicenseConsumed_253 + "," + netscalerIcaNetworkUpdateStartTime_254 + "," +
									netscalerIcaNetworkUpdateEndTime_255 + "," + HdxTemplateType);
				}
			}
			//Web-Appflow
			if (Params.isWebAppFlowComponent(this.RouterIP)) {

				//http request template
				netscalerTransactionId_129 = ipfix_data[71];
				netscalerFlowFlags_132 = ipfix_data[72];
				netscalerAppNameAppId_151 = ipfix_data[73];
				netscalerRoundTripTime_128 = ipfix_data[76];
				// Text entries 81, 84 and 86 become "-" when null, like the HDX text fields.
				netscalerHttpReqUrl_130 = ipfix_dataStr[81] == null ? "-": ipfix_dataStr[81];
				netscalerHttpReqMethod_141 = ipfix_dataStr[84] == null ? "-": ipfix_dataStr[84];
				netscalerHttpReqUserAgent_143 = ipfix_dataStr[86] == null ? "-": ipfix_dataStr[86];
				//http response template
				netscalerHttpRspStatus_144 = ipfix_data[94];
				netscalerHttpReqForwFB_156 = ipfix_data[101];
				netscalerHttpResRcvLB_169 = ipfix_data[105];

				//Extended Web transaction Template
				netscalerHttpClientInteractionEndTime_168 = ipfix_data[109];
				netscalerHttpClientInteractionStartTime_163 = ipfix_data[110];
				netscalerHttpClientRenderStartTime_165 = ipfix_data[111];
				netscalerHttpClientRenderEndTime_164 = ipfix_data[118];

				// Must run after index 73 is copied into netscalerAppNameAppId_151, because
				// getAppname looks up that ID.
				netscalerAppName_152 = getAppname();
				//Web Transaction Template Type
				if (!netscalerHttpReqMethod_141.equals("-")) {
					// Unlike the HDX rules, this is an else-if chain, so the first match wins. A
					// request method "GET" together with response status 200 yields C2N, not S2N.
					WebTemplateType = "C2N";
				} else if (netscalerHttpRspStatus_144 > 0) {
					WebTemplateType = "S2N";
				} else if (netscalerHttpClientRenderStartTime_165 > 0
						|| netscalerHttpClientRenderEndTime_164 > 0) {
					WebTemplateType = "CLIENT_RENDER";
				} else if ((netscalerHttpClientInteractionStartTime_163 > 0)
						|| (netscalerHttpClientInteractionEndTime_168 > 0)) {
					WebTemplateType = "CLIENT_LOAD";
				} else if (netscalerFlowFlags_132 > 0) {
					// Reached only when no earlier rule matched. The type then comes from
					// Util.flowDirection; flags of 0 leave "Not defined".
					WebTemplateType = Util.flowDirection(netscalerFlowFlags_132);
				}


			}//IF for Web appflow component

		}//if Enterprise Id
	}

	/**
	 * Sections run in the order NetFlow, HDX, Web, each gated by a Params component check on
	 * RouterIP. Each record goes first to submitToTaskQ and then to saveActualCsv. Any exception
	 * is caught inside, so callers never see a failure.
	 */
	public void save_raw4Ipfix(long SysUptime, long unix_secs,
			long packageSequence, long sourceId,
			FlowStorageManager storageManager) {
		try {
			// Wall-clock milliseconds are compared with SysUptime. A gap above 600000 ms (ten
			// minutes) drops the flow for all three components.
			long time = System.currentTimeMillis();
			if (time - SysUptime > 600000) {
				logger
						.error(RouterIP
								+ " : Either the data is tainted or NetFlow/AppFlow agent time is not in sync with the exporter");
				return;
			}

			//Netflow Section for IPFIX Parser - Start
			if (Params.isNetflowComponent(RouterIP)) {
				// With a sampling rate of 100, 10 packets and 1500 octets are stored as 1000 and
				// 150000. The rate is fetched once for each count.
				long dPkts_sampled = dPkts * Collector.getSamplingrate(RouterIP);
				long dOctets_sampled  = dOctets * Collector.getSamplingrate(RouterIP);

				FlowRecord flowRecord = new NetFlowRecord();
				flowRecord.setRouterIP(RouterIP);
				flowRecord.setSrcAddress(srcaddr);
				flowRecord.setDstAddress(dstaddr);
				flowRecord.setInOctets(dOctets_sampled);

				flowRecord.setProtocol(prot);
				// Ports and interface values are narrowed to int for the record setters.
				flowRecord.setSrcPort((int) srcport);
				flowRecord.setDstPort((int) dstport);
				flowRecord.setInput((int) input);
				flowRecord.setOutput((int) output);
				flowRecord.setInPkts(dPkts_sampled);
				storageManager.submitToTaskQ(RouterIP, ComponentType.NETFLOW, flowRecord);
				storageManager.saveActualCsv(RouterIP, ComponentType.NETFLOW, flowRecord);

			}
			// A record whose template could not be typed is skipped here, while the NetFlow record
			// above may still have been stored.
			if (Params.isHDXAppFlowComponent(RouterIP) && !HdxTemplateType.equals("Not defined")) {
				// Returning here also skips the Web section, which comes later in this method.
				if(EnterpriseID != 5951){
					System.err.println(RouterIP+"-Appflow collector didn't receive any NetScaler specific(EnterpriseId=5951)"
							+ " appFlow data from this router.We are not able to"
							+ " monitor this as Netscaler HDX AppFlow, you can manage it as Netflow Device component");
					return;
				}
				FlowRecord flowRecord = new HdxAppFlowRecord();
				flowRecord.setRouterIP(RouterIP);
				flowRecord.setSrcAddress(srcaddr);
				flowRecord.setDstAddress(dstaddr);
				// Octets are stored as received, without the sampling scale applied in the NetFlow
				// section.
				flowRecord.setInOctets(dOctets);

				flowRecord.setConnectionId(ConnectionId);
				flowRecord.setNetscalerIcaSessionGuid(netscalerIcaSessionGuid_200);
				flowRecord.setICAApplicationName(netscalerIcaApplicationName_238);
				flowRecord.setNetscalerIcaFlags(netscalerIcaFlags_249);
				// Setup time, client type, retransmit and window counts, channel IDs and session
				// counters are narrowed to int for their setters.
				flowRecord.setNetscalerIcaSessionSetupTime((int) netscalerIcaSessionSetupTime_209);
				flowRecord.setNetscalerIcaClientType((int) netscalerIcaClientType_202);
				flowRecord.setNetscalerIcaClientVersion(netscalerIcaClientVersion_201);
				flowRecord.setNetscalerIcaDomainName(netscalerIcaDomainName_207);
				flowRecord.setNetscalerServerName(netscalerServerName_210);
				//AppLaunch Template
				flowRecord.setNetscalerIcaAppProcessID(netscalerIcaAppProcessID_245);
				//IcaAppTerminate Template
				flowRecord.setNetscalerIcaApplicationTerminationTime(netscalerIcaApplicationTerminationTime_241);
				//AppRefresh Template, IcaAppTerminate Template
				flowRecord.setNetscalerIcaApplicationStartupDuration(netscalerIcaApplicationStartupDuration_236);
				//IcaAppRefresh Template, IcaAppLaunch Template
				flowRecord.setNetscalerIcaApplicationStartupTime(netscalerIcaApplicationStartupTime_239);
				flowRecord.setNetscalerIcaAppModulePath(netscalerIcaAppModulePath_246);
				//No Template
				flowRecord.setNetscalerIcaRTT(netscalerIcaRTT_215);
				flowRecord.setNetscalerClientsideRXBytes(netscalerClientsideRXBytes_216);
				flowRecord.setNetscalerServersideRXBytes(netscalerServersideRXBytes_217);
				flowRecord.setNetscalerClientsidePacketsRetransmit((int) netscalerClientsidePacketsRetransmit_219);
				flowRecord.setNetscalerServersidePacketsRetransmit((int) netscalerServersidePacketsRetransmit_220);
				flowRecord.setNetscalerClientsideRTT(netscalerClientsideRTT_221);
				flowRecord.setNetscalerServersideRTT(netscalerServersideRTT_222);
				//NWUpdate
				flowRecord.setNetscalerClientsideJitter(netscalerClientsideJitter_243);
				flowRecord.setNetscalerServersideJitter(netscalerServersideJitter_244);
				//NwUpdate Template
				flowRecord.setNetscalerIcaNetworkUpdateStartTime(netscalerIcaNetworkUpdateStartTime_254);
				flowRecord.setNetscalerIcaNetworkUpdateEndTime(netscalerIcaNetworkUpdateEndTime_255);
				flowRecord.setNetscalerClientsideSRTT(netscalerClientsideSRTT_256);
				flowRecord.setNetscalerServersideSRTT(netscalerServersideSRTT_257);
				flowRecord.setNetscalerClientsideDelay(netscalerClientsideDelay_258);
				flowRecord.setNetscalerServersideDelay(netscalerServersideDelay_259);
				flowRecord.setNetscalerHostDelay(netscalerHostDelay_260);
				flowRecord.setNetscalerClientSideZeroWindowCount((int) netscalerClientSideZeroWindowCount_261);
				flowRecord.setNetscalerServerSideZeroWindowCount((int)netscalerServerSideZeroWindowCount_262);
				flowRecord.setNetscalerClientSideRTOCount((int)netscalerClientSideRTOCount_263);
				flowRecord.setNetscalerServerSideRTOCount((int)netscalerServerSideRTOCount_264);
				flowRecord.setNetscalerL7ClientLatency(netscalerL7ClientLatency_265);
				flowRecord.setNetscalerL7ServerLatency(netscalerL7ServerLatency_266);
				//IcaSessionEnd Template, IcaAppTerminate Template
				flowRecord.setNetscalerIcaSessionEndTime(netscalerIcaSessionEndTime_242);
				flowRecord.setNetscalerIcaChannelId1((int)netscalerIcaChannelId1_225);
				flowRecord.setNetscalerIcaChannelId1Bytes(netscalerIcaChannelId1Bytes_226);
				flowRecord.setNetscalerIcaChannelId2((int)netscalerIcaChannelId2_227);
				flowRecord.setNetscalerIcaChannelId2Bytes(netscalerIcaChannelId2Bytes_228);
				flowRecord.setNetscalerIcaChannelId3((int)netscalerIcaChannelId3_229);
				flowRecord.setNetscalerIcaChannelId3Bytes(netscalerIcaChannelId3Bytes_230);
				flowRecord.setNetscalerIcaChannelId4((int)netscalerIcaChannelId4_231);
				flowRecord.setNetscalerIcaChannelId4Bytes(netscalerIcaChannelId4Bytes_232);
				flowRecord.setNetscalerIcaChannelId5((int)netscalerIcaChannelId5_233);
				flowRecord.setNetscalerIcaChannelId5Bytes(netscalerIcaChannelId5Bytes_234);
				flowRecord.setNetscalerNsicaSessionStatus((int)netscalerNsicaSessionStatus_320);
				flowRecord.setNetscalerNsicaReconnectCount((int)netscalerNsicaReconnectCount_324);
				flowRecord.setNetscalerNsicaACRCount((int)netscalerNsicaACRCount_325);
				flowRecord.setNetscalerICAUserName(netscalerICAUserName_250);

				flowRecord.setNetscalerLicenseType(netscalerLicenseType_251);
				flowRecord.setNetscalerMaxLicenseCount(netscalerMaxLicenseCount_252);
				flowRecord.setNetscalerCurrentLicenseConsumed(netscalerCurrentLicenseConsumed_253);
				// The inferred template type and the constructor's template ID travel with the
				// record.
				flowRecord.setHDXTemplateType(HdxTemplateType);
				flowRecord.setHdxTemplateId(tID);

				// The same ComponentType is passed to both storage calls so queue and CSV output
				// agree on the component.
				storageManager.submitToTaskQ(RouterIP, ComponentType.HDX_APPFLOW, flowRecord);
				storageManager.saveActualCsv(RouterIP, ComponentType.HDX_APPFLOW, flowRecord);
			}

			// Tested independently of HDX, so a router in every component can yield three records
			// from one flow.
			if (Params.isWebAppFlowComponent(RouterIP)) {
				// Every record from an enterprise other than 5951 ends here, because its type was
				// never set. Returning only skips Web, which is the last section.
				if(WebTemplateType.equals("Not defined")){
					return;
				}
				// Only a Web record from enterprise 5951 gets past this point, since all others
				// returned above.
				if(EnterpriseID != 5951){
					System.err.println(RouterIP+"-Appflow collector didn't receive any NetScaler specific(EnterpriseId=5951)"
							+ " Web AppFlow data from this router.We are not able to"
							+ " monitor this as Netscaler WEB AppFlow");
					return;
				}
				FlowRecord flowRecord = new WebAppFlowRecord();
				flowRecord.setRouterIP(RouterIP);
				flowRecord.setSrcAddress(srcaddr);
				flowRecord.setDstAddress(dstaddr);
				// As with HDX, the octet count is not scaled by the sampling rate.
				flowRecord.setInOctets(dOctets);


				flowRecord.setProtocol(prot);
				flowRecord.setSrcPort((int) srcport);
				flowRecord.setDstPort((int) dstport);
				flowRecord.setNetscalerTransactionId(netscalerTransactionId_129);
				flowRecord.setNetscalerHttpReqMethod(netscalerHttpReqMethod_141);
				flowRecord.setNetscalerHttpReqUrl(netscalerHttpReqUrl_130);
				flowRecord.setNetscalerHttpRspStatus((int) netscalerHttpRspStatus_144);
				flowRecord.setNetscalerHttpReqUserAgent(netscalerHttpReqUserAgent_143);
				flowRecord.setNetscalerHttpReqForwFB(netscalerHttpReqForwFB_156);
				flowRecord.setNetscalerHttpResRcvLB(netscalerHttpResRcvLB_169);
				flowRecord.setNetscalerRoundTripTime(netscalerRoundTripTime_128);
				flowRecord.setNetscalerAppName(netscalerAppName_152);
				flowRecord.setNetscalerFlowFlags(netscalerFlowFlags_132);
				flowRecord.setNetscalerHttpClientRenderEndTime(netscalerHttpClientRenderEndTime_164);
				flowRecord.setNetscalerHttpClientRenderStartTime(netscalerHttpClientRenderStartTime_165);
				flowRecord.setNetscalerHttpClientInteractionEndTime(netscalerHttpClientInteractionEndTime_168);
				flowRecord.setNetscalerHttpClientInteractionStartTime(netscalerHttpClientInteractionStartTime_163);
				flowRecord.setWebTemplateType(WebTemplateType);
				flowRecord.setWebTemplateId(tID);

				// If submitToTaskQ succeeds and saveActualCsv then throws, the record stays queued
				// but is missing from the CSV output.
				storageManager.submitToTaskQ(RouterIP, ComponentType.WEB_APPFLOW, flowRecord);
				storageManager.saveActualCsv(RouterIP, ComponentType.WEB_APPFLOW, flowRecord);

			}
		}
		catch (Exception ex) {
			// Printed to standard error and not rethrown. Records stored by earlier sections
			// before the failure remain stored.
			ex.printStackTrace();
		}


	}

	/* ===============================================================
	 * Function :        equals
	 * Purpose :         Compare two flows by addresses, ports, interfaces,
	 *                   protocol and counters
	 * Arguments :       The flow to compare with
	 * =============================================================== */
	public boolean equals(IPFIX_Flow obj) {
		// compare:
		// srcaddr/dstadr
		// srcport/dstport
		// incoming/output
		// protocol, octets, packets
		if(dOctets == obj.dOctets && dPkts == obj.dPkts && dst_addr == obj.dst_addr &&
				dstport == obj.dstport && input == obj.input && output == obj.output &&
				prot == obj.prot && src_addr == obj.src_addr && srcport == obj.srcport)
			return true;
		else
			return false;
	}// equals

	//Fetch appname mapped to netscalerAppNameAppId from property file option template
	private String getAppname() {
		// Returned when the file is missing, cannot be read or has no entry for the ID.
		String netscalerAppName = "-";
		Properties prop = null;

		try {
			prop = new Properties();
			// There is one properties file per router key under Params.path. It is read from disk
			// on every call, and every classified-or-not Web flow makes one call.
			File propFile = new File(Params.path + "/config/optionTemplates/" + RouterIP + ".properties");
			if (propFile.exists()) {
				// try-with-resources closes the stream even when load throws.
				try (InputStream propIn = new FileInputStream(propFile)) {
					prop.load(propIn);
				}
				// The key is the numeric ID in decimal, so ID 42 looks up property "42". A missing
				// key yields null, which is handled after the try block.
				netscalerAppName = prop.getProperty(netscalerAppNameAppId_151 + "");

			} else
				netscalerAppName = "-";

			// The loaded table is discarded after this single lookup, so nothing is cached between
			// flows.
			prop.clear();
			prop = null;
		} catch (IOException io) {
			// If load throws, the getProperty line is skipped and the result stays "-".
			System.err.println("IO Exception:" + io);
		}
		// Covers a properties file that has no entry for this application ID.
		if (netscalerAppName == null) {
			netscalerAppName = "-";
		}
		return netscalerAppName;
	}
}
