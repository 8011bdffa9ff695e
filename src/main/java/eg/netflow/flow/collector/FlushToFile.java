/*
 * Turns the results of a device's enabled aggregation tasks into serialized flow records and hands
 * each one to a BinaryFileWriter. flush reads the writer's component type and looks up that
 * device's task set in Collector.EnabledTasksForAllComponents. For NetFlow it emits per-interface
 * totals, top-N source and destination flows and key-site records; for HDX and web AppFlow it
 * copies every aggregated item into a record. Every record passes through save_ProcessedIPFix,
 * which writes a DataOutputStream byte layout chosen by component type, swapping source and
 * destination fields when the device's swap flag is set. For NetFlow devices, interface speeds
 * from a per-device properties file drive the bandwidth filter.
 */
package eg.netflow.flow.collector;

import com.eg.EgInstallInfo;

import eg.netflow.flow.aggregator.NfInterfaceGroupAggregator;
import eg.netflow.flow.aggregator.NfSimpleGroupAggregator;
import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.HdxAppFlowRecord;
import eg.netflow.flow.analyzer.NetFlowRecord;
import eg.netflow.flow.analyzer.WebAppFlowRecord;
import eg.netflow.utils.Params;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * One instance serves the single device whose IP the writer reports; the properties and swapFlow
 * fields keep their state across successive flush calls.
 */
public class FlushToFile {
	/**
	 * Supplies the device IP and component type that steer flush, and receives every serialized
	 * record through saveFlow.
	 */
	BinaryFileWriter fileWriterObj=null;
	String deviceIP;
	/**
	 * Only the NETFLOW branch of flush assigns this, but save_ProcessedIPFix reads it for every
	 * component type. A device with no entry in Collector.isSwapFlowEnabled keeps whatever value
	 * an earlier flush left, starting from false.
	 */
	boolean swapFlow =false;
	/**
	 * Maps an interface ID to a comma-separated string whose first field the bandwidth filter
	 * divides bits per second by, so it is used as the interface speed in bits per second.
	 */
	Properties property = new Properties();
	/**
	 * Built once when the class loads, from the install directory, and ending in a slash so a file
	 * name can be appended directly.
	 */
	static String PropFilePath= EgInstallInfo.getInstallDir()+"/NetFlow/config/templates/";
	/**
	 * Properties load only when Params.isNetflowComponent accepts the device IP. Otherwise
	 * property stays empty, and flush then skips the bandwidth filter entirely.
	 */
	FlushToFile(BinaryFileWriter writer)
	{
		fileWriterObj=writer;
		deviceIP = fileWriterObj.getDeviceIP();
		if(Params.isNetflowComponent(deviceIP)){
			loadProperty();
		}
	}
	/**
	 * Loads the interface properties of this device, creating the template directory if needed.
	 * @return false if an I/O error occurred
	 */
	private boolean loadProperty(){
		// Properties.load adds to the entries already held without clearing them, so a reload
		// keeps old keys and overwrites only the keys present in the file.
		try {
			String fileName=deviceIP+".properties";
		 File directory=new File(PropFilePath);
		 if (!Files.exists(directory.toPath())) {
			// createDirectory makes only the last path element; if a parent is missing it throws
			// an IOException, and the method returns false.
			Files.createDirectory(directory.toPath());
		}
		 String fullPath=PropFilePath+fileName;
		 File properties=new File(fullPath);
		 // A missing file is not an error: property stays as it was and the method still returns
		 // true.
		 if(properties.exists()){
		  // try-with-resources closes the stream even when load throws, and that IOException
		  // reaches the outer catch.
		  try (FileInputStream stream = new FileInputStream(properties)) {
		   property.load(stream);
		  }
		 }
		 
		 return true;
		 }
		catch (IOException e) {
			// The failure is printed only in debug mode. The callers in this class ignore the
			// boolean result.
			if(Collector.debug)
			System.err.println(deviceIP+" IO Exception:"+e);
			return false;
		}
	}
	
	/**
	 * Walks two map levels, device IP then component type, and returns null if the global map, the
	 * device entry or the component entry is absent; flush treats null as nothing to do.
	 */
	private HashSet<AggregationTask> getTasks(ComponentType cType)
	{
		if(Collector.EnabledTasksForAllComponents==null) return null;
		HashMap<ComponentType,HashSet<AggregationTask>> componentTaskHashMap=Collector.EnabledTasksForAllComponents.get(deviceIP);
		if(componentTaskHashMap==null) return null;
		HashSet<AggregationTask> tasks= componentTaskHashMap.get(cType);
		return tasks;
	}
	
	/**
	 * Emits every record for the writer's component type from the current aggregator state; a
	 * component type without a case here writes nothing.
	 */
	void flush()
	{
		ComponentType cType=fileWriterObj.cType;
		// Top-N limit used for the source and destination lists unless Collector.topNflows has an
		// entry for this device.
		int topNRecords=5;

		switch(cType)
		{
		case NETFLOW:
			HashSet<AggregationTask> tasks=this.getTasks(cType);
			if (tasks==null)
				return;
			
			// This device's own values, or the Collector defaults when it has no entry. Locals, so
			// another device's flush never changes them.
			double minimum_percent = Collector.minimum_percent;
			boolean filterByTrafficPercentage = Collector.filterByTrafficPercentage;
			if (Collector.hostminpercent.containsKey(deviceIP))
			{
				minimum_percent = Collector.hostminpercent.get(deviceIP);
			}
			if (Collector.hostTrafficPercentage.containsKey(deviceIP))
			{
				filterByTrafficPercentage = Collector.hostTrafficPercentage.get(deviceIP);
			}
			if (Collector.topNflows.containsKey(deviceIP))
			{
				topNRecords = Collector.topNflows.get(deviceIP);
			}
			// Stored in the field rather than a local, so the choice also governs HDX and web
			// records this instance serializes later.
			if (Collector.isSwapFlowEnabled.containsKey(deviceIP))
				swapFlow = Collector.isSwapFlowEnabled.get(deviceIP);
			// Declared outside the loops and reassigned for each interface, and again for each key
			// site further down.
			long totalIfOctets =0;
			long inOctets=0;
			long outOctets=0;
			long inPkts=0;
			long outPkts=0;
		
			for(AggregationTask task:tasks)
			{
				if(task==null) continue;
				// Each NETFLOW task's aggregator instance must be an NfInterfaceGroupAggregator.
				// This cast sits outside the per-interface try, so a failure here leaves flush.
				NfInterfaceGroupAggregator nfInterfaceGroupAggregator = (NfInterfaceGroupAggregator)task.getAggregator().getInstance();
				int interfaceIDs[] = nfInterfaceGroupAggregator.getInterfaceIDs();
				if(interfaceIDs==null) continue;
				// Denominator for the traffic-percentage filter, taken from the aggregator once
				// per task.
				totalIfOctets =nfInterfaceGroupAggregator.getTotalIfOctets();
				
				for(int interfaceID:interfaceIDs)
				{
					try{
						// The second argument picks the list used as sourceList (0) or destList
						// (1); both lists come from the same interface.
						List<AggregateItem> sourceList = nfInterfaceGroupAggregator.getOriginalList(interfaceID,0);
						List<AggregateItem> destList = nfInterfaceGroupAggregator.getOriginalList(interfaceID,1);

					 // The array order here is in octets, out octets, in packets, out packets,
					 // which differs from Params.getTotalValues further down.
					 long[] totalValues=nfInterfaceGroupAggregator.getTotalValues(interfaceID);
					inOctets = totalValues[0];
                     outOctets = totalValues[1];
                     inPkts = totalValues[2];
					 outPkts = totalValues[3];
					 long totalOctets = inOctets+outOctets;
					 if(filterByTrafficPercentage){
					 // Example: 2,000 octets on an interface whose aggregator total is 100,000
					 // gives 2%, so with minimum_percent 5 the interface and all its flows are
					 // skipped. A zero total yields Infinity or NaN, neither compares below the
					 // minimum, so the interface is kept.
					 if(((double)totalOctets/(double)totalIfOctets)*100 < minimum_percent){
					   continue;
					 }
					 }else{
						try{
							// With no properties loaded, the bandwidth filter is skipped and every
							// interface is kept.
							if(!property.isEmpty())
							{
								// An interface missing from the file triggers a reload that may
								// pick up newly added speeds, but this interface is still skipped
								// for the current flush.
								if(property.getProperty(String.valueOf(interfaceID))==null){
									loadProperty();
									continue;
								}
								// Example: speed "100000000" and 37,500,000 octets over 30 seconds
								// gives 1,250,000 bytes/s, that is 10,000,000 bits/s, which is 10%
								// utilization; the interface is skipped only if minimum_percent is
								// above 10.
								double speed = Double.parseDouble(property.getProperty(String.valueOf(interfaceID)).split(",")[0]);
								// bandwidth utilization over a 30 second period, in percent of the interface speed
								if((((double)totalOctets/30.0)*8.0/speed)*100 < minimum_percent)
									continue;
							    }
						}catch(NumberFormatException | NullPointerException exception){
							// The stack trace always prints; execution then falls through, so the
							// interface is written without a bandwidth check.
							exception.printStackTrace();
							if(Collector.debug)
								System.err.println("unable to find speed for "+interfaceID+" interface,"+" so unable to filter the records by bandwidth utilization,"+
								" adding all the records without filter "+deviceIP);
						}
					 }
					// Per-interface summary record, written before its flows; router IP, ports and
					// protocol are not set here.
					FlowRecord record = new NetFlowRecord();
					record.setInput(interfaceID);
					record.setInOctets(inOctets);
					record.setOutOctets(outOctets);
					record.setInPkts(inPkts);
					record.setOutPkts(outPkts);
					record.setTotalOctets(totalOctets);
					save_ProcessedIPFix(cType, record, fileWriterObj);
					//first process the source address:
                    for(AggregateItem aggr_item:nfInterfaceGroupAggregator.getTopN(topNRecords, sourceList)){
                    // As read in this loop, group-by element 0 is the source address, 1 the source
                    // port, 2 the destination address, 3 the destination port and 4 the protocol.
                    FlowRecord record1 = new NetFlowRecord();
                    record1.setRouterIP(deviceIP);
			        record1.setSrcAddress(aggr_item.getGroupByElements()[0].toString());
			        record1.setDstAddress(aggr_item.getGroupByElements()[2].toString());
			        record1.setProtocol((int)aggr_item.getGroupByElements()[4]);
					record1.setSrcPort((int)aggr_item.getGroupByElements()[1]);
					record1.setDstPort((int)aggr_item.getGroupByElements()[3]);
					record1.setInput(aggr_item.getInput());
					record1.setOutput(aggr_item.getOutput());
					record1.setInOctets(aggr_item.getInOctets());
					record1.setInPkts(aggr_item.getInPackets());
					record1.setOutOctets(aggr_item.getOutOctets());
					record1.setOutPkts(aggr_item.getOutPackets());
					save_ProcessedIPFix(cType, record1, fileWriterObj);
					}//end of for loop
                    for(AggregateItem aggr_item:nfInterfaceGroupAggregator.getTopN(topNRecords, destList)){
                    	// Same field mapping as the source loop, applied to the top-N of the
                    	// destination list.
                    	FlowRecord record1 = new NetFlowRecord();
                    record1.setRouterIP(deviceIP);
			        record1.setSrcAddress(aggr_item.getGroupByElements()[0].toString());
			        record1.setDstAddress(aggr_item.getGroupByElements()[2].toString());
					record1.setProtocol((int)aggr_item.getGroupByElements()[4]);
					record1.setSrcPort((int)aggr_item.getGroupByElements()[1]);
					record1.setDstPort((int)aggr_item.getGroupByElements()[3]);
					record1.setInput(aggr_item.getInput());
				    record1.setOutput(aggr_item.getOutput());
					record1.setInOctets(aggr_item.getInOctets());
					record1.setInPkts(aggr_item.getInPackets());
					record1.setOutOctets(aggr_item.getOutOctets());
					record1.setOutPkts(aggr_item.getOutPackets());
					save_ProcessedIPFix(cType, record1, fileWriterObj);
					}//end of for loop
                    // The map needs a Boolean for this device. A missing entry unboxes null, and
                    // the per-interface catch then reports it and skips this interface's key-site
                    // records.
                    if(Collector.iskeySiteTestEnabled.get(deviceIP)) {
                    // Goes over the whole source list, not just the top-N, because every flow must
                    // be checked against the key sites.
                    for(AggregateItem aggr_item:sourceList) {
                    	
                    	FlowRecord record1 = new NetFlowRecord();
                    	// Both directions are tested with the same Office 365 setting for the
                    	// device; when both flags are true, the flow produces no key-site record.
                    	boolean srcFlag=Params.compareIpToSites(aggr_item,deviceIP,"Source",Collector.isOffice365Enabled.get(deviceIP));
                    	boolean destFlag=Params.compareIpToSites(aggr_item,deviceIP,"Destination",Collector.isOffice365Enabled.get(deviceIP));
	                    if(!(srcFlag && destFlag)) {
	                    	 record1.setRouterIP(deviceIP);
	                    	 // A side whose flag is false gets Params.SitesForIp in place of its
	                    	 // address; the other side keeps its real address.
	                    	 record1.setSrcAddress(!srcFlag ? Params.SitesForIp : aggr_item.getGroupByElements()[0].toString());
	                    	 record1.setDstAddress(!destFlag ? Params.SitesForIp : aggr_item.getGroupByElements()[2].toString());
	                    	 record1.setProtocol((int)aggr_item.getGroupByElements()[4]);
	                    	 // Keeps the port on the side that was replaced: the source port when
	                    	 // the source did not match, otherwise the destination port. The
	                    	 // destination port is always 0.
	                    	 record1.setSrcPort(!srcFlag ? (int)aggr_item.getGroupByElements()[1] : (int)aggr_item.getGroupByElements()[3]);
	                    	 record1.setDstPort(0);
	                    	 record1.setInput(aggr_item.getInput());
	                    	 record1.setOutput(aggr_item.getOutput());
	                    	 record1.setInOctets(aggr_item.getInOctets());
	                    	 record1.setInPkts(aggr_item.getInPackets());
	                    	 record1.setOutOctets(aggr_item.getOutOctets());
	                    	 record1.setOutPkts(aggr_item.getOutPackets());
	                    	 // Both kinds of key-site record carry -4567 in the total-octets field
	                    	 // instead of a byte count, which sets them apart from the interface
	                    	 // and top-N records.
	                    	 record1.setTotalOctets(-4567);
	                    	 save_ProcessedIPFix(cType, record1, fileWriterObj);
	                    }
                    	
                    }
                    //totals per key site
                    for(String ipAddress:Params.getKeys()) {
                    	// Writes one totals record per key from Params.getKeys, whatever the
                    	// current interface is. It sits inside the interface loop, so it repeats
                    	// for each interface that passes the filter.
                    	FlowRecord record1 = new NetFlowRecord();
				        long[] octets = null;
                    	// Reset before each read so one site's values never carry into the next.
                    	inOctets=0;
                    	outOctets=0;
                    	inPkts=0;
                    	outPkts=0;
                       // The lock is this FlushToFile instance, so it only orders callers that
                       // synchronize on the same object.
                       synchronized(this){
                    	 octets = Params.getTotalValues(ipAddress);
 	                    // Params.getTotalValues orders its result as in octets, in packets, out
 	                    // octets, out packets, unlike the aggregator's array above.
 	                    inOctets = octets[0];
                         inPkts = octets[1];
                       	 outOctets = octets[2];
 	 	                 outPkts = octets[3];
                       }
                    	record1.setRouterIP(deviceIP);
       				    record1.setSrcAddress(ipAddress);
        				// A dash stands in for the destination, and ports, protocol and interfaces
        				// are zero, because the record is a per-site total.
        				record1.setDstAddress("-");
        				record1.setProtocol(0);
        				record1.setSrcPort(0);
        				record1.setDstPort(0);
        				record1.setInput(0);
        			    record1.setOutput(0);
        				record1.setInOctets(inOctets);
        				record1.setInPkts(inPkts);
        				record1.setOutOctets(outOctets);
        				record1.setOutPkts(outPkts);
        				record1.setTotalOctets(-4567);
        				save_ProcessedIPFix(cType, record1, fileWriterObj);	
                    }
                   }
				}catch(Exception exception)
				{
					// Any exception ends the remaining work for this interface only; the loop goes
					// on with the next interface ID.
					System.err.println("Exception at "+interfaceID+": "+exception);
				}
				}
			  }
			  break;
		case HDX_APPFLOW:
			// Each task's aggregation type selects one of three record shapes; tasks of any other
			// type are skipped.
			HashSet<AggregationTask> hdx_tasks=this.getTasks(cType);
			if (hdx_tasks==null)
				return;
		
		for(AggregationTask task:hdx_tasks)
		{
			if(task==null) continue;
			if(task.getAggregationType()==AggregationType.HDX_GUID_CONNECTIONID_APPID){
				// HDX tasks must hold an NfSimpleGroupAggregator, and every item in its original
				// list becomes a record, with no top-N or filter.
				NfSimpleGroupAggregator hdxaDownlinkDataAggregator = (NfSimpleGroupAggregator)task.getAggregator().getInstance();
				List<AggregateItem> aggr_list = hdxaDownlinkDataAggregator.getOriginalList();
				for(AggregateItem aggritem: aggr_list){
					FlowRecord record2 = new HdxAppFlowRecord();
					record2.setRouterIP(deviceIP);
					record2.setSrcAddress(aggritem.getSourceIPv4Address());
					record2.setDstAddress(aggritem.getDestinationIPv4Address());
					record2.setInOctets(aggritem.getInOctets());

					// In this task type, group-by element 1 is the session GUID, 2 the connection
					// ID and 3 the application process ID.
					record2.setConnectionId((long)aggritem.getGroupByElements()[2]);
					record2.setNetscalerIcaSessionGuid(aggritem.getGroupByElements()[1].toString());
					record2.setICAApplicationName(aggritem.getICAApplicationName());
					record2.setNetscalerIcaFlags(aggritem.getNetscalerIcaFlags());
					record2.setNetscalerIcaSessionSetupTime(aggritem.getNetscalerIcaSessionSetupTime());
					record2.setNetscalerIcaClientType(aggritem.getNetscalerIcaClientType());
					record2.setNetscalerIcaClientVersion(aggritem.getNetscalerIcaClientVersion());
					record2.setNetscalerIcaDomainName(aggritem.getNetscalerIcaDomainName());
					record2.setNetscalerServerName(aggritem.getNetscalerServerName());
					record2.setNetscalerIcaAppProcessID((long)aggritem.getGroupByElements()[3]);
					record2.setNetscalerIcaApplicationStartupDuration(aggritem.getNetscalerIcaApplicationStartupDuration());
					record2.setNetscalerIcaApplicationStartupTime(aggritem.getNetscalerIcaApplicationStartupTime());
					record2.setNetscalerIcaAppModulePath(aggritem.getNetscalerIcaAppModulePath());
					record2.setNetscalerIcaApplicationTerminationTime(aggritem.getNetscalerIcaApplicationTerminationTime());
					record2.setNetscalerIcaRTT(aggritem.getNetscalerIcaRTT());
					record2.setNetscalerClientsideRXBytes(aggritem.getNetscalerClientsideRXBytes());
					record2.setNetscalerServersideRXBytes(aggritem.getNetscalerServersideRXBytes());
					record2.setNetscalerClientsidePacketsRetransmit((int)aggritem.getNetscalerClientsidePacketsRetransmit());
					record2.setNetscalerServersidePacketsRetransmit((int)aggritem.getNetscalerServersidePacketsRetransmit());
					record2.setNetscalerClientsideRTT(aggritem.getNetscalerClientsideRTT());
					record2.setNetscalerServersideRTT(aggritem.getNetscalerServersideRTT());
					record2.setNetscalerClientsideJitter(aggritem.getNetscalerClientsideJitter());
					record2.setNetscalerServersideJitter(aggritem.getNetscalerServersideJitter());
					record2.setNetscalerClientsideSRTT(aggritem.getNetscalerClientsideSRTT());
					record2.setNetscalerServersideSRTT(aggritem.getNetscalerServersideSRTT());
					record2.setNetscalerClientsideDelay(aggritem.getNetscalerClientsideDelay());
					record2.setNetscalerServersideDelay(aggritem.getNetscalerServersideDelay());
					record2.setNetscalerHostDelay(aggritem.getNetscalerHostDelay());
					record2.setNetscalerClientSideZeroWindowCount((int)aggritem.getNetscalerClientSideZeroWindowCount());
					record2.setNetscalerServerSideZeroWindowCount((int)aggritem.getNetscalerServerSideZeroWindowCount());
					record2.setNetscalerClientSideRTOCount((int)aggritem.getNetscalerClientSideRTOCount());
					record2.setNetscalerServerSideRTOCount((int)aggritem.getNetscalerServerSideRTOCount());
					record2.setNetscalerL7ClientLatency(aggritem.getNetscalerL7ClientLatency());
					record2.setNetscalerL7ServerLatency(aggritem.getNetscalerL7ServerLatency());
					record2.setNetscalerIcaSessionEndTime(aggritem.getNetscalerIcaSessionEndTime());
					
					record2.setNetscalerNsicaSessionStatus(aggritem.getNetscalerNsicaSessionStatus());
					record2.setNetscalerNsicaReconnectCount((int)aggritem.getNetscalerNsicaReconnectCount());
					record2.setNetscalerNsicaACRCount((int)aggritem.getNetscalerNsicaACRCount());
					record2.setNetscalerICAUserName(aggritem.getnetscalerICAUserName());
					record2.setNoOfNetworkUpdateRecords(aggritem.getNoOfNWUpdateRecords());
					record2.setNetscalerIcaNetworkUpdateStartTime(aggritem.getNetscalerNWStartTime());
					record2.setNetscalerIcaNetworkUpdateEndTime(aggritem.getNetscalerNWEndTime());
					
					// This shape fixes its template type string, while the license and channel
					// shapes copy theirs from a group-by element.
					record2.setHDXTemplateType("guid_connectionid_appid");
					save_ProcessedIPFix(cType, record2, fileWriterObj);
					
				}
			}
			else if(task.getAggregationType()==AggregationType.HDX_LICENSE_MATRIX){
				NfSimpleGroupAggregator hdxaLicenseStatsAggregator = (NfSimpleGroupAggregator)task.getAggregator().getInstance();
				List<AggregateItem> aggr_list = hdxaLicenseStatsAggregator.getOriginalList();
				for(AggregateItem aggritem: aggr_list){
					FlowRecord record3 = new HdxAppFlowRecord();
					record3.setRouterIP(deviceIP);
					record3.setSrcAddress(aggritem.getSourceIPv4Address());
					record3.setDstAddress(aggritem.getDestinationIPv4Address());
					record3.setInOctets(aggritem.getInOctets());
					//inserting protocol, srcport and dstport
					record3.setProtocol(aggritem.getProt());
					record3.setSrcPort(aggritem.getSrcPort());
					record3.setDstPort(aggritem.getDstPort());
					// Element 1 holds the license type and element 2 the template type string.
					record3.setNetscalerLicenseType((long)aggritem.getGroupByElements()[1]);
					record3.setNetscalerMaxLicenseCount(aggritem.getNetscalerMaxLicenseCount());
					record3.setNetscalerCurrentLicenseConsumed(aggritem.getNetscalerCurrentLicenseConsumed());
					record3.setHDXTemplateType(aggritem.getGroupByElements()[2].toString());
					save_ProcessedIPFix(cType, record3, fileWriterObj);
					
				}
			}
			else if(task.getAggregationType()==AggregationType.HDX_CHANNELID_MATRIX){
				NfSimpleGroupAggregator hdxaChannelIDStatsAggregator = (NfSimpleGroupAggregator)task.getAggregator().getInstance();
				List<AggregateItem> aggr_list = hdxaChannelIDStatsAggregator.getOriginalList();
				for(AggregateItem aggritem: aggr_list){
					FlowRecord record4 = new HdxAppFlowRecord();
					record4.setRouterIP(deviceIP);
					record4.setSrcAddress(aggritem.getSourceIPv4Address());
					record4.setDstAddress(aggritem.getDestinationIPv4Address());
					record4.setInOctets(aggritem.getInOctets());
					//inserting protocol, srcport and dstport
					record4.setProtocol(aggritem.getProt());
					record4.setSrcPort(aggritem.getSrcPort());
					record4.setDstPort(aggritem.getDstPort());
					//inserting bytes for each channel-id
					long channelIDBytes[] = aggritem.getChannelBytes();
					
					// An item with no channel byte array, or fewer than five entries, writes
					// nothing. Otherwise elements 1 to 5 are channel IDs, 6 the session GUID, 7
					// the connection ID and 8 the template type.
					if(channelIDBytes != null && channelIDBytes.length >=5){
						record4.setNetscalerIcaChannelId1((int)aggritem.getGroupByElements()[1]);
						record4.setNetscalerIcaChannelId1Bytes(channelIDBytes[0]);
						record4.setNetscalerIcaChannelId2((int)aggritem.getGroupByElements()[2]);
						record4.setNetscalerIcaChannelId2Bytes(channelIDBytes[1]);
						record4.setNetscalerIcaChannelId3((int)aggritem.getGroupByElements()[3]);
						record4.setNetscalerIcaChannelId3Bytes(channelIDBytes[2]);
						record4.setNetscalerIcaChannelId4((int)aggritem.getGroupByElements()[4]);
						record4.setNetscalerIcaChannelId4Bytes(channelIDBytes[3]);
						record4.setNetscalerIcaChannelId5((int)aggritem.getGroupByElements()[5]);
						record4.setNetscalerIcaChannelId5Bytes(channelIDBytes[4]);
						record4.setNetscalerIcaSessionGuid(aggritem.getGroupByElements()[6].toString());
						record4.setConnectionId((long) aggritem.getGroupByElements()[7]);
						record4.setHDXTemplateType(aggritem.getGroupByElements()[8].toString());
						save_ProcessedIPFix(cType, record4, fileWriterObj);
					}
					
				}
			}
		    }
			break;
		case WEB_APPFLOW:
			// Web tasks are not checked by type; each one's aggregator is cast and its full
			// original list is written.
			HashSet<AggregationTask> wa_tasks=this.getTasks(cType);
			if (wa_tasks==null)
				return;
		
		for(AggregationTask task:wa_tasks)
		{
			if(task==null) continue;

			NfSimpleGroupAggregator webAppFlowAggregator = (NfSimpleGroupAggregator)task.getAggregator().getInstance();
			List<AggregateItem> aggr_list = webAppFlowAggregator.getOriginalList();
			for(AggregateItem aggritem: aggr_list){
				FlowRecord wa = new WebAppFlowRecord();
				wa.setRouterIP(deviceIP);
				wa.setSrcAddress(aggritem.getSourceIPv4Address());
				wa.setDstAddress(aggritem.getDestinationIPv4Address());
				wa.setInOctets(aggritem.getInOctets());
				//inserting protocol, srcport and dstport
				wa.setProtocol(aggritem.getProt());
				wa.setSrcPort(aggritem.getSrcPort());
				wa.setDstPort(aggritem.getDstPort());
				// Group-by element 0 is the transaction ID and element 1 the template type string.
				wa.setNetscalerTransactionId((long) aggritem.getGroupByElements()[0]);
				
				wa.setNetscalerHttpReqMethod(aggritem.getNetscalerHttpReqMethod());
				wa.setNetscalerHttpReqUrl(aggritem.getNetscalerHttpReqUrl());
				wa.setNetscalerHttpRspStatus(aggritem.getNetscalerHttpRspStatus());
				wa.setNetscalerHttpReqUserAgent(aggritem.getNetscalerHttpReqUserAgent());
				wa.setNetscalerHttpReqForwFB(aggritem.getNetscalerHttpReqForwFB());
				wa.setNetscalerHttpResRcvLB(aggritem.getNetscalerHttpResRcvLB());
				wa.setNetscalerRoundTripTime(aggritem.getNetscalerRoundTripTime());
				wa.setNetscalerAppName(aggritem.getWebAppname());
				wa.setNetscalerHttpClientRenderEndTime(aggritem.getNetscalerHttpClientRenderEndTime());
				wa.setNetscalerHttpClientRenderStartTime(aggritem.getNetscalerHttpClientRenderStartTime());
				wa.setNetscalerHttpClientInteractionEndTime(aggritem.getNetscalerHttpClientInteractionEndTime());
				wa.setNetscalerHttpClientInteractionStartTime(aggritem.getNetscalerHttpClientInteractionStartTime());
				wa.setWebTemplateType(aggritem.getGroupByElements()[1].toString());
				save_ProcessedIPFix(cType, wa, fileWriterObj);
			}
		  }
		break;
		}
	
	}
	
	/**
	 * Serializes one record as a flat byte buffer: router IP, source and destination addresses
	 * (swapped when swapFlow is set) and in octets, then a tail chosen by component type. A reader
	 * must read these fields in exactly this order and with these widths.
	 */
	private void save_ProcessedIPFix(ComponentType cid,FlowRecord r,BinaryFileWriter bfWriter){
		byte[] pflowData = new byte[256];
		
		DataOutputStream dstream = null;
		ByteArrayOutputStream outstream = null;
		
		try {
			outstream = new ByteArrayOutputStream();
			dstream  = new DataOutputStream(outstream);
			
			dstream.writeUTF(r.getRouterIP());
             // Swapping only reorders the writes, so the reader still sees the first address in
             // the source position.
             if(swapFlow) {
            	 dstream.writeUTF(r.getDstAddress());
            	 dstream.writeUTF(r.getSrcAddress());
             }
             else {
            	 dstream.writeUTF(r.getSrcAddress());
            	 dstream.writeUTF(r.getDstAddress());
             }
			dstream.writeLong(r.getInOctets());
			if (cid == ComponentType.NETFLOW) {
				
				dstream.writeInt(r.getProtocol());
				// In NetFlow records, swapping also exchanges the ports and the input and output
				// interfaces, keeping each flow's direction consistent.
				if(swapFlow) {
	            	 dstream.writeInt(r.getDstPort());
	            	 dstream.writeInt(r.getSrcPort());
	            	 dstream.writeInt(r.getOutput());
	                 dstream.writeInt(r.getInput());
	            	 
	             }
	             else {
	            	 dstream.writeInt(r.getSrcPort());
	                 dstream.writeInt(r.getDstPort());
				     dstream.writeInt(r.getInput());
				     dstream.writeInt(r.getOutput());
	            	
	             }
				dstream.writeLong(r.getInPkts());
				dstream.writeLong(r.getOutOctets());
				dstream.writeLong(r.getOutPkts());
				dstream.writeLong(r.getTotalOctets());
				
			} else if (cid == ComponentType.WEB_APPFLOW) {

				// Web records keep ports unswapped even when swapFlow is set; only the addresses
				// in the header change places.
				dstream.writeInt(r.getProtocol());
				dstream.writeInt(r.getSrcPort());
				dstream.writeInt(r.getDstPort());
				dstream.writeLong(r.getNetscalerTransactionId());
				dstream.writeUTF(r.getNetscalerHttpReqMethod());
				// writeUTF rejects null strings and any string over 65535 encoded bytes; either
				// failure ends the record and goes to the catch below.
				dstream.writeUTF(r.getNetscalerHttpReqUrl());
				dstream.writeInt(r.getNetscalerHttpRspStatus());
				dstream.writeUTF(r.getNetscalerHttpReqUserAgent());
				dstream.writeLong(r.getNetscalerHttpReqForwFB());
				dstream.writeLong(r.getNetscalerHttpResRcvLB());
				dstream.writeLong(r.getNetscalerRoundTripTime());
				dstream.writeUTF(r.getNetscalerAppName());
				dstream.writeLong(r.getNetscalerHttpClientRenderEndTime());
				dstream.writeLong(r.getNetscalerHttpClientRenderStartTime());
				dstream.writeLong(r.getNetscalerHttpClientInteractionEndTime());
				dstream.writeLong(r.getNetscalerHttpClientInteractionStartTime());
				dstream.writeUTF(r.getWebTemplateTypeString());
			} else if (cid == ComponentType.HDX_APPFLOW) {
				
				// Every HDX record writes the full field set, whichever of the three shapes filled
				// it, so unset fields carry the record's default values.
				dstream.writeLong(r.getConnectionId());
				dstream.writeUTF(r.getNetscalerIcaSessionGuid());
				dstream.writeUTF(r.getICAApplicationName());
				dstream.writeLong(r.getNetscalerIcaFlags());
				dstream.writeLong(r.getNetscalerIcaSessionSetupTime());
				dstream.writeInt(r.getNetscalerIcaClientType());
				dstream.writeUTF(r.getNetscalerIcaClientVersion());
				dstream.writeUTF(r.getNetscalerIcaDomainName());
				dstream.writeUTF(r.getNetscalerServerName());
				dstream.writeLong(r.getNetscalerIcaAppProcessID());
				dstream.writeLong(r.getNetscalerIcaApplicationTerminationTime());
				dstream.writeLong(r.getNetscalerIcaApplicationStartupDuration());
				dstream.writeLong(r.getNetscalerIcaApplicationStartupTime());
				dstream.writeUTF(r.getNetscalerIcaAppModulePath());
				dstream.writeLong(r.getNetscalerIcaRTT());
				dstream.writeLong(r.getNetscalerClientsideRXBytes());
				dstream.writeLong(r.getNetscalerServersideRXBytes());
				dstream.writeInt(r.getNetscalerClientsidePacketsRetransmit());
				dstream.writeInt(r.getNetscalerServersidePacketsRetransmit());
				dstream.writeLong(r.getNetscalerClientsideRTT());
				dstream.writeLong(r.getNetscalerServersideRTT());
				dstream.writeLong(r.getNetscalerClientsideJitter());
				dstream.writeLong(r.getNetscalerServersideJitter());
				dstream.writeLong(r.getNetscalerClientsideSRTT());
				dstream.writeLong(r.getNetscalerServersideSRTT());
				dstream.writeLong(r.getNetscalerClientsideDelay());
				dstream.writeLong(r.getNetscalerServersideDelay());
				dstream.writeLong(r.getNetscalerHostDelay());
				dstream.writeInt(r.getNetscalerClientSideZeroWindowCount());
				dstream.writeInt(r.getNetscalerServerSideZeroWindowCount());
				dstream.writeInt(r.getNetscalerClientSideRTOCount());
				dstream.writeInt(r.getNetscalerServerSideRTOCount());
				dstream.writeLong(r.getNetscalerL7ClientLatency());
				dstream.writeLong(r.getNetscalerL7ServerLatency());
				dstream.writeLong(r.getNetscalerIcaSessionEndTime());
					
				//HDX_CHANNELID_MATRIX
				dstream.writeInt(r.getNetscalerIcaChannelId1());
				dstream.writeLong(r.getNetscalerIcaChannelId1Bytes());
				dstream.writeInt(r.getNetscalerIcaChannelId2());
				dstream.writeLong(r.getNetscalerIcaChannelId2Bytes());
				dstream.writeInt(r.getNetscalerIcaChannelId3());
				dstream.writeLong(r.getNetscalerIcaChannelId3Bytes());
				dstream.writeInt(r.getNetscalerIcaChannelId4());
				dstream.writeLong(r.getNetscalerIcaChannelId4Bytes());
				dstream.writeInt(r.getNetscalerIcaChannelId5());
				dstream.writeLong(r.getNetscalerIcaChannelId5Bytes());
					
				//HDXA_SESSION_STATUS
				dstream.writeInt(r.getNetscalerNsicaSessionStatus());
				dstream.writeInt(r.getNetscalerNsicaReconnectCount());
				dstream.writeInt(r.getNetscalerNsicaACRCount());
					
				//HDXA_LICENSE_STATS
				dstream.writeUTF(r.getNetscalerICAUserName());
				dstream.writeLong(r.getNetscalerLicenseType());
				dstream.writeLong(r.getNetscalerMaxLicenseCount());
				dstream.writeLong(r.getNetscalerCurrentLicenseConsumed());
					
				dstream.writeInt(r.getNoOfNetworkUpdateRecords());
				dstream.writeLong(r.getNetscalerIcaNetworkUpdateStartTime());
				dstream.writeLong(r.getNetscalerIcaNetworkUpdateEndTime());
				
				//Datatype which is used for template discrimination
				dstream.writeUTF(r.getHdxTemplateTypeString());
			}
			
			// Only reached when every write succeeded. On any exception the stack trace prints,
			// and pflowData keeps its initial zero-filled 256-byte array.
			pflowData = outstream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing a DataOutputStream also closes the ByteArrayOutputStream beneath it;
			// ByteArrayOutputStream.close has no effect, so the bytes already taken stay valid.
			if (dstream != null) {
				try {
					dstream.close();
					dstream = null;
				} catch (Exception exception) {
				}
				;
			}

			if (outstream != null) {
				try {
					outstream.close();
					outstream = null;
				} catch (Exception exception) {
				}
				;
			}
		}
		// Runs outside the try, so the writer receives a buffer for every call, including the
		// 256-byte default after a failed serialization.
		bfWriter.saveFlow(pflowData);
	}
}
