/*
 * Turns one flow record into address, port, interface, protocol and counter fields, either from
 * the fixed 48-byte NetFlow v5 layout or from offsets given by a Template. It rejects the record
 * by throwing DoneException when the Params filtering rules drop it. A constructed object is then
 * passed to save_raw4v9, which copies the fields into a NetFlowRecord and hands it to the
 * FlowStorageManager. Static maps and sets shared by all instances count zero-prefixed addresses
 * and accepted flows per input interface. They also ensure each include/exclude conflict is logged
 * only once per address or interface.
 */
package eg.netflow.flow.packets;

import com.eg.EgInstallInfo;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.NetFlowRecord;
import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.FieldDefinition;
import eg.netflow.flow.packets.v9.Template;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class V5_Flow {

     static Logger logger = Logger.getLogger(V5_Flow.class.getName());

     /**
      * Fields keep these defaults when a template lacks the element: empty addresses, -1 for
      * interfaces and ports, zero counters.
      */
     String srcaddr = "",dstaddr = "";
     long   input = -1,	output = -1,dPkts = 0,	dOctets = 0,srcport = -1,	dstport = -1;

     byte prot = -1;
     String RouterIP ="";

     /**
      * Numeric forms of the addresses, compared by equals.
      */
     long src_addr = 0,dst_addr   = 0;
     
     /**
      * Set from the template's direction element; the template constructor rejects values above 0.
      */
     int flowDirection=0;
     
     String eGAgentInstallDir = EgInstallInfo.getInstallDir();
     String debugfilepath = eGAgentInstallDir+"/NetFlow/logs/csvfiles/";
     
     /**
      * Addresses already reported as both excluded and included, so each conflict is logged once;
      * DesIncExclogger does the same for destinations.
      */
     public static HashSet<String> SrcIncExclogger = new HashSet<String>();
     public static HashSet<String> DesIncExclogger =  new HashSet<String>();
     /**
      * Per router, [0] counts source and [1] destination addresses starting with "0.", e.g. [2, 1]
      * after two such sources and one such destination.
      */
     public static HashMap<String, long[]> Addrlogger = new HashMap<String, long[]>();
     /**
      * Interface ids already reported as both excluded and included.
      */
     public static HashSet<Long> Interfacelogger = new HashSet<Long>();
     /**
      * Per router and input interface, the number of flows that passed every filter.
      */
     public static HashMap<String,HashMap<Long,long[]>> InterfaceFlows = new HashMap<String,HashMap<Long,long[]>>();
	/**
	 * Template-driven decode: each element is read only when the template gives it an offset of at
	 * least 0 and a length above 0, and is read at off plus that offset. The order of steps
	 * matters: address filters run before interfaces are read, and the input-interface conflict
	 * check runs before output is read.
	 */
	public V5_Flow(String host,byte [] packet,int off,Template template) throws DoneException
	{
		RouterIP = host;

		// Rejects the record when the array is shorter than the offset the template reports for
		// -1.
		if(packet.length<template.getTypeOffset(-1))
			throw new DoneException("Corrupted template"+template.getTemplateId());
		
        
        int typeOffset = 0;
        int typeLen = 0;
        /**************SADDR*************/
        typeOffset = template.getTypeOffset(FieldDefinition.IPV4_SRC_ADDR);
        typeLen    = template.getTypeLen(FieldDefinition.IPV4_SRC_ADDR);
        if(typeOffset >=0 && typeLen >0){
			srcaddr = Util.str_addr( src_addr = Util.to_number(packet,off+typeOffset,typeLen) );
			// The record is only counted here and is dropped after both addresses are read, so a
			// flow with both addresses zero-prefixed adds to both counters.
			if(srcaddr.startsWith("0.")){
				long[] counts = Addrlogger.get(host);
				if(counts != null && counts.length ==2){
					counts[0] +=1;
				}else{
					counts = new long[2];
					counts[0] =1;
					counts[1] =0;
					Addrlogger.put(host, counts);
				}
			}
        }
        /**************Daddr*************/
        typeOffset = template.getTypeOffset(FieldDefinition.IPV4_DST_ADDR);
        typeLen    = template.getTypeLen(FieldDefinition.IPV4_DST_ADDR);
        if(typeOffset >=0 && typeLen >0){
			dstaddr = Util.str_addr( dst_addr = Util.to_number(packet,off+typeOffset,typeLen) );
			if(dstaddr.startsWith("0.")){
				long[] counts = Addrlogger.get(host);
				if(counts != null && counts.length ==2){
					counts[1] +=1;
				}else{
					counts = new long[2];
					counts[0] =0;
					counts[1] =1;
					Addrlogger.put(host, counts);
				}
			}
        }
        // An empty message marks a silent filter drop.
        if(dstaddr.startsWith("0.") || srcaddr.startsWith("0.")){
				throw new DoneException("");
		}
        // Conflict case: the address is both excluded and included while a source include list
        // exists; it is logged once and the flow is dropped.
        if(Params.isExcludes(srcaddr, "Source_Exclude", host)
        		&& Params.isIncludes(srcaddr, "Source_Include", host)
        		&& !(Params.ipSrcIncludes == null) ){
    		if(! SrcIncExclogger.contains(srcaddr)){
    			logger.info("Configuration Error!! "
    					+ "Excluding and Including same source Ip "+srcaddr
    					+ " for the Host Ip-"+host);
    			SrcIncExclogger.add(srcaddr);
    		}
        	throw new DoneException("");
        }
        if(Params.isExcludes(dstaddr, "Destination_Exclude", host)
        		&& Params.isIncludes(dstaddr, "Destination_Include", host)
        		&& !(Params.ipDstIncludes == null) ){
        	if(! DesIncExclogger.contains(dstaddr)){
    			logger.info("Configuration Error!! "
    					+ "Excluding and Including same Destination Ip "+dstaddr
    					+ " for the Host Ip-"+host);
    			DesIncExclogger.add(dstaddr);
    		}
        	throw new DoneException("");
        }
        // Otherwise a source must not be excluded and must be included; destinations follow the
        // same rule below.
        if(Params.isExcludes(srcaddr, "Source_Exclude", host)){
        	throw new DoneException("");
        }
        if(!Params.isIncludes(srcaddr, "Source_Include", host)){
        	throw new DoneException("");
        }
        if(Params.isExcludes(dstaddr, "Destination_Exclude", host)){
        	throw new DoneException("");
        }
        if(!Params.isIncludes(dstaddr, "Destination_Include", host)){
        	throw new DoneException("");
        }
        /**************Input Interface*************/
        typeOffset = template.getTypeOffset(FieldDefinition.INPUT_SNMP);
        typeLen    = template.getTypeLen(FieldDefinition.INPUT_SNMP);
        if(typeOffset >=0 && typeLen >0){
        	input    = Util.to_number(packet,off+typeOffset,typeLen);
        }
        // An input interface that is both excluded and included is dropped; the conflict is logged
        // only when the router has an include-interface entry.
        if(Params.isInterfaceExclude((int)input, host) 
        		&& Params.isInterfaceInclude((int)input, host)){
        	if( !(Params.includeInterfaceMap.get(host) == null) ){
	        	if(! Interfacelogger.contains(input)){
	    			logger.info("Configuration Error!! "
	    					+ "Excluding and Including same Interface Id "+input
	    					+ " for the Host Ip-"+host);
	    			Interfacelogger.add(input);
	    		}
        	}
        	throw new DoneException("");
        }
        /**************Output Interface*************/
        typeOffset = template.getTypeOffset(FieldDefinition.OUTPUT_SNMP);
        typeLen    = template.getTypeLen(FieldDefinition.OUTPUT_SNMP);
        if(typeOffset >=0 && typeLen >0){
        	output    = Util.to_number(packet,off+typeOffset,typeLen);
        }
        
        // Drops the flow if either interface is excluded, and below if neither interface is
        // included.
        if (Params.isInterfaceExclude((int)input, host)
        		|| Params.isInterfaceExclude((int)output, host)){
        	throw new DoneException("");
        }
        
        if(!Params.isInterfaceInclude((int)input, host) 
        		&& !Params.isInterfaceInclude((int)output, host)){
        	throw new DoneException("");
        }
        /**************INPUT*************/
        typeOffset = template.getTypeOffset(FieldDefinition.InPKTS_32);
        typeLen    = template.getTypeLen(FieldDefinition.InPKTS_32);
        if(typeOffset >=0 && typeLen >0){
        	// Counters are scaled by the template's sampling rate, e.g. 10 packets at rate 100 are
        	// stored as 1000.
        	dPkts    = Util.to_number(packet,off+typeOffset,typeLen) * template.getSamplingRate();
        }

        /****************BYTES*****************/
        typeOffset = template.getTypeOffset(FieldDefinition.InBYTES_32);
        typeLen    = template.getTypeLen(FieldDefinition.InBYTES_32);
        if(typeOffset >=0 && typeLen >0){
        	dOctets  = Util.to_number(packet,off+typeOffset,typeLen) * template.getSamplingRate();
        }
        /****************SRC_PORT****************/
        typeOffset = template.getTypeOffset(FieldDefinition.L4_SRC_PORT);
        typeLen    = template.getTypeLen(FieldDefinition.L4_SRC_PORT);
        if(typeOffset >=0 && typeLen >0)
        	srcport  = Util.to_number(packet,off+typeOffset,typeLen);
        /****************DST_PORT****************/
        typeOffset = template.getTypeOffset(FieldDefinition.L4_DST_PORT);
        typeLen    = template.getTypeLen(FieldDefinition.L4_DST_PORT);
        if(typeOffset >=0 && typeLen >0)
        	dstport  = Util.to_number(packet,off+typeOffset,typeLen);
        /*****************PROT******************/
        typeOffset = template.getTypeOffset(FieldDefinition.PROT);
        typeLen    = template.getTypeLen(FieldDefinition.PROT);
        // Only the single byte at the offset is read, whatever length the template gives.
        if(typeOffset >=0 && typeLen >0)
             prot = packet[off+typeOffset];
        /**************flow direction*************/
        typeOffset = template.getTypeOffset(FieldDefinition.DIRECTION);
        typeLen    = template.getTypeLen(FieldDefinition.DIRECTION);
        if(typeOffset >=0 && typeLen >0){
             flowDirection = packet[off+typeOffset];
        }
        // Records with a direction value above 0 are dropped here.
        if(flowDirection > 0){
        	throw new DoneException("");
        }
        
        // Drops records whose scaled packets plus bytes are not positive.
        if(dPkts+dOctets <=0){
        	throw new DoneException("Packets size is less or equal to 0");
        }
        
        // Counts the accepted flow for its router and input interface: the first flow on interface
        // 3 stores {3: [1]}, and the next raises it to [2].
        HashMap<Long,long[]> flowsmap = InterfaceFlows.get(host);
        if(flowsmap != null){
        	long[] counts = flowsmap.get(input);
        	if(counts != null && counts.length ==1){
        		counts[0] +=1;
        	}else{
        		counts = new long[1];
    			counts[0] =1;
    			flowsmap.put(input, counts);
    			InterfaceFlows.put(host,flowsmap);
        	}
        }else{
        	flowsmap = new HashMap<Long,long[]>();
        	long[] counts = new long[1];
			counts[0] =1;
			flowsmap.put(input, counts);
			InterfaceFlows.put(host, flowsmap);
        }

     }

	/**
	 * Fixed NetFlow v5 record decode. Within the 48-byte record, addresses sit at 0 and 4,
	 * interfaces at 12 and 14, packets at 16, bytes at 20, ports at 32 and 34 and protocol at 38.
	 * Here the interface filters run before the address filters.
	 */
	public V5_Flow(String host,byte [] packet,int off) throws DoneException
	{
		RouterIP =host;

		srcaddr  = Util.str_addr( src_addr = Util.to_number(packet,off+ 0,4));
		dstaddr  = Util.str_addr( dst_addr = Util.to_number(packet,off+ 4,4));
		input    = Util.to_number(packet,off+12,2);
		output   = Util.to_number(packet,off+14,2);
		dPkts    = Util.to_number(packet,off+16,4);
		dOctets  = Util.to_number(packet,off+20,4);
		srcport  = Util.to_number(packet,off+32,2);
		dstport  = Util.to_number(packet,off+34,2);
		prot  = packet[off+38];

		if ( Params.isInterfaceExclude((int)input, host) 
				&& Params.isInterfaceInclude((int)input, host)){
        	if( !(Params.includeInterfaceMap.get(host) == null) ){
	        	if(! Interfacelogger.contains(input)){
	    			logger.info("Configuration Error!! "
	    					+ "Excluding and Including same Interface Id "+input
	    					+ " for the Host Ip-"+host);
	    			Interfacelogger.add(input);
	    		}
        	}
        	throw new DoneException("");
        }
        
        if (Params.isInterfaceExclude((int)input, host)
        		|| Params.isInterfaceExclude((int)output, host)
        		){
        	throw new DoneException("");
        }
        
        if(!Params.isInterfaceInclude((int)input, host) 
        		&& !Params.isInterfaceInclude((int)output, host)){
        	throw new DoneException("");
        }
        
        if(Params.isExcludes(srcaddr, "Source_Exclude", host)
        		&& Params.isIncludes(srcaddr, "Source_Include", host)
        		&& !(Params.ipSrcIncludes == null) ){
    		if(! SrcIncExclogger.contains(srcaddr)){
    			logger.info("Configuration Error!! "
    					+ "Excluding and Including same source Ip "+srcaddr
    					+ " for the Host Ip-"+host);
    			SrcIncExclogger.add(srcaddr);
    		}
        	throw new DoneException("");
        }
        if(Params.isExcludes(dstaddr, "Destination_Exclude", host)
        		&& Params.isIncludes(dstaddr, "Destination_Include", host)
        		&& !(Params.ipDstIncludes == null) ){
        	if(! DesIncExclogger.contains(dstaddr)){
    			logger.info("Configuration Error!! "
    					+ "Excluding and Including same Destination Ip "+dstaddr
    					+ " for the Host Ip-"+host);
    			DesIncExclogger.add(dstaddr);
    		}
        	throw new DoneException("");
        }
        
        if(Params.isExcludes(srcaddr, "Source_Exclude", host)){
        	throw new DoneException("");
        }
        if(Params.isExcludes(dstaddr, "Destination_Exclude", host)){
        	throw new DoneException("");
        }
        
        if(!Params.isIncludes(srcaddr, "Source_Include", host)){
        	throw new DoneException("");
        }
        if(!Params.isIncludes(dstaddr, "Destination_Include", host)){
        	throw new DoneException("");
        }
		
        // This check uses the raw counters; scaling by the router's sampling rate comes after it.
        if(dPkts+dOctets <=0){
        	throw new DoneException("Packets size is less or equal to 0");
        }
        
        // e.g. 5 packets at a sampling rate of 10 become 50.
        dPkts   *=Collector.getSamplingrate(host);
        dOctets *=Collector.getSamplingrate(host);
	}
	/**
	 * Returns without saving unless the router is configured as a NetFlow component; any exception
	 * is logged rather than thrown, so one bad flow does not stop the caller.
	 */
	public void save_raw4v9(FlowStorageManager fm)
	{
		try{
			if ( ! (Params.isNetflowComponent(RouterIP)))
				return;
			FlowRecord flow = new NetFlowRecord() ; 
			flow.setRouterIP(RouterIP);
			flow.setSrcAddress(srcaddr);
			flow.setDstAddress(dstaddr);
			flow.setProtocol(prot);
			flow.setSrcPort((int)srcport);
			flow.setDstPort((int)dstport);
			flow.setInput((int)input);
			flow.setOutput((int)output);
			// Direction 1 fills the out counters; any other value fills the in counters.
			if ( flowDirection == 1 ){
				flow.setOutOctets(dOctets);
				flow.setOutPkts(dPkts);
			}else{
				flow.setInOctets(dOctets);
				flow.setInPkts(dPkts);
			}
			// The record is both queued for processing and written to the CSV output.
			fm.submitToTaskQ(RouterIP, ComponentType.NETFLOW, flow);
			fm.saveActualCsv(RouterIP, ComponentType.NETFLOW, flow);
		}catch(Exception ex){
			logger.error(RouterIP+" : unable to save a flow: "+ex, ex);
		}
	}
	
	/**
	 * Compares counters, numeric addresses, ports, interfaces and protocol; the router and
	 * direction are not compared.
	 */
	public boolean equals(V5_Flow other) {
		if (dOctets == other.dOctets && dPkts == other.dPkts && dst_addr == other.dst_addr && dstport == other.dstport && input == other.input && output == other.output && prot == other.prot && src_addr == other.src_addr
                && srcport == other.srcport) {
            return true;
        }
        return false;
    }
}
