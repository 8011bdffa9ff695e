/*
 * Builds per-device analyzers that turn an AggregationType into an AggregationTask. Each task
 * pairs a fresh aggregator with a createAggregateItem override that maps a FlowRecord to an
 * AggregateItem keyed by a group-by array. getInstance caches one analyzer per device IP string in
 * a static map. getTask dispatches the type to one of five builder methods, each creating a new
 * aggregator and task per call. The NetFlow matrix uses NfInterfaceGroupAggregator; the HDX and
 * web tasks use NfSimpleGroupAggregator.
 */
package eg.netflow.flow.aggregator;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.Aggregator;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.ProtocolRule;

import java.util.concurrent.ConcurrentHashMap;

public class NfAnalyzer {
	/**
	 * Shared by all threads and keyed by the device IP string; no code in this class removes an
	 * entry, so an analyzer lives as long as the class.
	 */
	private static ConcurrentHashMap<String,NfAnalyzer> instances	=	new ConcurrentHashMap<String,NfAnalyzer>();
	private static String instanceLock				=	new String("AnalyzerInstance");
	private	String deviceIP;
   
	public	static	NfAnalyzer getInstance(String deviceIP)
	{
		// The get and the put run under one lock, so two threads asking for the same new IP get
		// the same analyzer instead of each creating one. A null deviceIP makes
		// ConcurrentHashMap.get throw NullPointerException.
		synchronized(NfAnalyzer.instanceLock)
		{
			NfAnalyzer instance	=	instances.get(deviceIP);
			if(instance == null)
			{
				instance	=	new NfAnalyzer(deviceIP);
				instances.put(deviceIP, instance);
			}
			return instance;
		}
	}
	
	private NfAnalyzer(){}
	
	private NfAnalyzer(String deviceIP)
	{
		this.deviceIP	=	deviceIP;
	}
	
	
	/**
	 * Every call builds a new aggregator and task, so two callers asking for the same type never
	 * share aggregation state. Types without a case here fall to default and return null, so
	 * callers must check the result.
	 */
	public AggregationTask getTask(AggregationType type)
	{
		AggregationTask task	=	null;
		switch(type)
		{
			case NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX:
				task	=	groupBy_topSourceDestinationPortByInterface();
				break;
			case HDX_GUID_CONNECTIONID_APPID:
				task	=	groupBy_GuidConnIdAppId();
				break;
			case HDX_LICENSE_MATRIX:
				task	=	groupBy_licensetype();
				break;
			case HDX_CHANNELID_MATRIX:
				task	=	groupBy_channelId();
				break;
			case WEB_TRANSACTIONID_TEMPLATETYPE:
				task	=	groupBy_transactionIdTemplatetype();
				break;
			default:
				break;
		}
		return	task;
	}

	private AggregationTask groupBy_topSourceDestinationPortByInterface()
	{
		// Group key is the five-tuple: source address, source port, destination address,
		// destination port, protocol. Interface indices are not in the key. Records with the same
		// tuple on different interfaces still stay apart, because NfInterfaceGroupAggregator keeps
		// a separate map per interface index.
		Aggregator aggregator = new NfInterfaceGroupAggregator();
		
		AggregationTask task = new AggregationTask(aggregator, AggregationType.NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX,ComponentType.NETFLOW) {
			
			@Override
			public AggregateItem createAggregateItem(FlowRecord messageData){
				Object[] groupByArray	=	new Object[5];
				groupByArray[0]			=	messageData.getSrcAddress();
				groupByArray[1]			=	messageData.getSrcPort();
				groupByArray[2]			=	messageData.getDstAddress();
				groupByArray[3]			=	messageData.getDstPort();
				groupByArray[4]			=	messageData.getProtocol();
				// Arguments go packets before octets, then input and output interface indices,
				// then a total-octets value of 0L. NfInterfaceGroupAggregator uses the same order
				// when it rebuilds items for the output side.
				AggregateItem 
				aggregateItem			=	new AggregateItem(groupByArray,messageData.getInPkts(),
																messageData.getInOctets(),
																messageData.getOutPkts(),
																messageData.getOutOctets(),
																messageData.getInput(),
																messageData.getOutput(),
																0L);
				return	aggregateItem;
			}
		};
		return	task;
	}

		/*****************************************
		 *               HDX Stats                *
		 *****************************************/

		private AggregationTask groupBy_GuidConnIdAppId()
		{

			Aggregator aggregator = new NfSimpleGroupAggregator();
			AggregationTask task	=	new AggregationTask(aggregator, 
					AggregationType.HDX_GUID_CONNECTIONID_APPID,
					ComponentType.HDX_APPFLOW) {

				@Override
				public AggregateItem createAggregateItem(FlowRecord messageData){

					Object[] groupByArray = new Object[4];

					// Putting the aggregation type in slot 0 keeps keys from different HDX tasks
					// apart, even when the remaining values happen to match.
					groupByArray[0] = AggregationType.HDX_GUID_CONNECTIONID_APPID;
					groupByArray[1] = messageData.getNetscalerIcaSessionGuid();
					groupByArray[2] = messageData.getConnectionId();
					groupByArray[3] = messageData.getNetscalerIcaAppProcessID();


					// Values are positional and the trailing index comments track their slots;
					// inserting or removing an argument shifts every later slot. The app process
					// ID appears both in the key (slot 3) and here as a value.
					AggregateItem aggregateItem = new AggregateItem(groupByArray, //0
							messageData.getNetscalerIcaSessionSetupTime(), //1 
							messageData.getNetscalerServerName(),//2 
							messageData.getICAApplicationName(),//3 
							messageData.getNetscalerIcaRTT(),//4 
							messageData.getNetscalerClientsideRTT(),//5 
							messageData.getNetscalerServersideRTT(),//6 
							messageData.getNetscalerClientsideSRTT(),//7 
							messageData.getNetscalerServersideSRTT(),//8 
							messageData.getNetscalerClientsideJitter(), //9
							messageData.getNetscalerServersideJitter(), //10
							messageData.getNetscalerICAUserName(),//11 
							messageData.getNetscalerIcaSessionEndTime(), //12
							messageData.getSrcAddress(), //13
							messageData.getNetscalerClientsidePacketsRetransmit(), //14
							messageData.getNetscalerServersidePacketsRetransmit(), //15
							messageData.getNetscalerNsicaACRCount(), //16
							messageData.getNetscalerNsicaReconnectCount(),//17 
							messageData.getNetscalerNsicaSessionStatus(),//18 
							messageData.getNetscalerIcaApplicationTerminationTime(), //19
							messageData.getNetscalerIcaApplicationStartupDuration(), //20
							messageData.getNetscalerIcaApplicationStartupTime(), //21
							messageData.getNetscalerIcaAppModulePath(),//22 
							messageData.getNetscalerServerSideRTOCount(), //23
							messageData.getNetscalerClientSideRTOCount(), //24
							messageData.getNetscalerClientSideZeroWindowCount(), //25
							messageData.getNetscalerServerSideZeroWindowCount(), //26
							messageData.getNetscalerIcaAppProcessID(), //27
							messageData.getNetscalerIcaClientType(), //28				
							messageData.getDstAddress(), //29
							messageData.getNetscalerIcaClientVersion(), //30
							messageData.getNetscalerIcaDomainName(),
							messageData.getNetscalerClientsideRXBytes(),
							messageData.getNetscalerServersideRXBytes(),
							messageData.getNetscalerHostDelay(),
							messageData.getNetscalerClientsideDelay(),
							messageData.getNetscalerServersideDelay(),
							messageData.getNetscalerL7ClientLatency(),
							messageData.getNetscalerL7ServerLatency(),
							messageData.getNetscalerIcaFlags(),
							1,
							messageData.getNetscalerIcaNetworkUpdateStartTime(),
							messageData.getNetscalerIcaNetworkUpdateEndTime(),
							messageData.getHDXTemplateType()
							);

					return	aggregateItem;
				}
			};
			return task;
		}


		private AggregationTask groupBy_licensetype()
		{

			Aggregator aggregator = new NfSimpleGroupAggregator();
			AggregationTask task	=	new AggregationTask(aggregator, 
					AggregationType.HDX_LICENSE_MATRIX,
					ComponentType.HDX_APPFLOW) {

				@Override
				public AggregateItem createAggregateItem(FlowRecord messageData){
					Object[] groupByArray = new Object[3];
					
					// Key is type tag, license type and HDX template string, so counts are kept
					// per license and template pair. The two values are the maximum and consumed
					// license counts.
					groupByArray[0] = AggregationType.HDX_LICENSE_MATRIX;
					groupByArray[1] = messageData.getNetscalerLicenseType();
					groupByArray[2] = messageData.getHdxTemplateTypeString();

					AggregateItem aggregateItem = new AggregateItem(groupByArray,
							messageData.getNetscalerMaxLicenseCount(),
							messageData.getNetscalerCurrentLicenseConsumed());

					return	aggregateItem;
				}
			};
			return task;
		}
		
		private AggregationTask groupBy_channelId()
		{
			
			Aggregator aggregator = new NfSimpleGroupAggregator();
			AggregationTask task	=	new AggregationTask(aggregator, 
					AggregationType.HDX_CHANNELID_MATRIX,
					ComponentType.HDX_APPFLOW) {
				
				@Override
				public AggregateItem createAggregateItem(FlowRecord messageData){
					// Slots 1 to 5 hold channel IDs. Session GUID, connection ID and template
					// string then make each session's channel set its own group.
					Object[] groupByArray = new Object[9];
									
					groupByArray[0] = AggregationType.HDX_CHANNELID_MATRIX;
					groupByArray[1] = messageData.getNetscalerIcaChannelId1();
					groupByArray[2] = messageData.getNetscalerIcaChannelId2();
					groupByArray[3] = messageData.getNetscalerIcaChannelId3();
					groupByArray[4] = messageData.getNetscalerIcaChannelId4();
					groupByArray[5] = messageData.getNetscalerIcaChannelId5();
					groupByArray[6] = messageData.getNetscalerIcaSessionGuid();
					groupByArray[7] = messageData.getConnectionId();
					groupByArray[8] = messageData.getHdxTemplateTypeString();
					
					// values[i] holds the byte count for the channel in groupByArray[i + 1]; for
					// example, values[0] pairs with channel ID 1 in slot 1.
					long[] values = new long[]{messageData.getNetscalerIcaChannelId1Bytes(),
																	messageData.getNetscalerIcaChannelId2Bytes(),
																	messageData.getNetscalerIcaChannelId3Bytes(),
																	messageData.getNetscalerIcaChannelId4Bytes(),
																	messageData.getNetscalerIcaChannelId5Bytes()};
					
					AggregateItem aggregateItem = new AggregateItem(groupByArray,
							values);

					return	aggregateItem;
				}
			};
			return task;
		}
		
		/*****************************************
		 *               Web Stats                *
		 *****************************************/

		private AggregationTask groupBy_transactionIdTemplatetype()
		{
		    Aggregator aggregator = new NfSimpleGroupAggregator();
		    AggregationTask task	=	new AggregationTask(aggregator, 
		    		AggregationType.WEB_TRANSACTIONID_TEMPLATETYPE,
		    		ComponentType.WEB_APPFLOW) {
		        
		        @Override
		        public AggregateItem createAggregateItem(FlowRecord messageData){
		            // Unlike the HDX tasks, this key has no type tag in slot 0; it is only
		            // transaction ID and web template string.
		            Object[] groupByArray = new Object[2];

		            groupByArray[0] = messageData.getNetscalerTransactionId();
		            groupByArray[1] = messageData.getWebTemplateTypeString();
		            
		            // A new ProtocolRule is built per record. Its derived protocol goes in
		            // alongside the raw protocol number passed last.
		            ProtocolRule protocol = new ProtocolRule();
		            
		            AggregateItem aggregateItem = new AggregateItem(groupByArray,
		            		messageData.getWebTemplateType(),
		            		messageData.getInOctets(),
		            		messageData.getNetscalerHttpReqMethod(),
		            		messageData.getNetscalerHttpReqUserAgent(),
		            		messageData.getNetscalerHttpReqUrl(),
		            		messageData.getNetscalerAppName(),
		            		messageData.getNetscalerAppNameAppId(),
		            		messageData.getSrcAddress(),
		            		messageData.getNetscalerRoundTripTime(),
		            		messageData.getDstAddress(),
		            		messageData.getNetscalerHttpReqForwFB(),
		            		messageData.getNetscalerHttpResRcvLB(),
		            		messageData.getNetscalerHttpRspStatus(),
		            		messageData.getNetscalerHttpClientRenderStartTime(),
		            		messageData.getNetscalerHttpClientRenderEndTime(),
		            		messageData.getNetscalerHttpClientInteractionEndTime(),
		            		messageData.getNetscalerHttpClientInteractionStartTime(),
		            		protocol.getProtocol(messageData,"WEBAF"),
		            		messageData.getSrcPort(),
		            		messageData.getDstPort(),
		            		messageData.getProtocol());

		            return	aggregateItem;
		        }
		    };
		    return task;
		}
		
}
