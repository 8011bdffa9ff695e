/*
 * Decodes a NetFlow v5 export packet in its constructor. It validates the 24-byte header and the
 * record count. The whole packet is dropped when its export time is stale and the router is not
 * set to process such data. Otherwise it builds a V5_Flow for each 48-byte record and saves the
 * ones that pass filtering.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Util;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class V5_Packet {
    static Logger logger = Logger.getLogger(V5_Packet.class.getName());

    //HEADER
    long count;
    String RouterIP;

    long SysUptime;
    long unix_secs ;
    long unix_nsecs ;
    long pktExportTime;
    public static final int V5_Header_Size =24;
    public static final int V5_Flow_Size = 48;

    /**
     * Per router, the time the stale-data error was last logged, so the error appears at most once
     * per hour.
     */
    static HashMap<String, Long> taintedRouters = new HashMap<String,Long>();

    public V5_Packet(String host,byte [] packet,int len,FlowStorageManager fm) throws DoneException
    {

        if(len<V5_Header_Size )
            throw new DoneException("Incomplete V5 header");
        RouterIP =host;

        count = Util.to_number(packet,2,2);

        // The length must match exactly, e.g. count 30 needs 24 + 30*48 = 1464 bytes.
        if(count <= 0 || len!=V5_Header_Size+(count)*V5_Flow_Size )
            throw new DoneException("Corrupted packet "+len+"/"+count+"/"+( V5_Header_Size+(count)*V5_Flow_Size));

        SysUptime = Util.to_number(packet,4,4);
        unix_secs = Util.to_number(packet,8,4);
        unix_nsecs = Util.to_number(packet,12,4);

        // Milliseconds from seconds plus nanoseconds, e.g. 10 s and 500,000,000 ns give 10,500 ms.
        pktExportTime = unix_secs*1000+unix_nsecs/1000000;
        try
        {
        	long currentTime = System.currentTimeMillis();
        	// Stale means more than 10 minutes (600,000 ms) behind the local clock; such packets
        	// are dropped unless processing tainted records is enabled for the router.
        	if(!Collector.processTaintedRecords.get(host)  && (currentTime-pktExportTime) > 1000*60*10 )
        	{
        		try
        		{
        			long time = System.currentTimeMillis() - taintedRouters.get(host);
	        		if(time>1000*60*60)
	        		{
	        			logger.error("The data from "+host+" is either tainted or NetFlow agent time is not in sync with the exporter");
	        			taintedRouters.put(host, System.currentTimeMillis());
	        		}
        		}
        		catch(NullPointerException e)
        		{
        			// A router seen for the first time has no entry, so unboxing its null time
        			// throws; the error is logged and the time is recorded here.
        			taintedRouters.put(host, System.currentTimeMillis());
        			logger.error("The data from "+host+" is either tainted or NetFlow agent time is not in sync with the exporter");
        		}
        		return;
        	}
        }
        catch(NullPointerException e)
        {
        	// Reached when processTaintedRecords has no entry for the router; the packet is
        	// dropped.
        	logger.error("process_tainted_packets_for_"+host+" property missing from Netflow.properties, please configure the property to process the packet");
        	return;
        }

        // Record i starts at byte 24 + i*48.
        for(int i=0,p= V5_Header_Size; i< count ; i++,p+=V5_Flow_Size){
        	try{
               V5_Flow v5 = new V5_Flow(host,packet,p);
               if( v5.srcaddr == null || v5.dstaddr == null ){
            	   continue;
               }else{
            	   v5.save_raw4v9(fm);
               }
            }
            catch (DoneException ex){
            	// Empty messages mark filter drops and are not logged.
            	if(ex.getMessage()!= null && !ex.getMessage().equals("")){
            		logger.error(ex.getMessage());
            	}
            }
        }

    }

}
