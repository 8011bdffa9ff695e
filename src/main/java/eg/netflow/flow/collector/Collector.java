/*
 * Receives NetFlow v5, v9 and IPFIX export datagrams on a UDP port and passes them to packet
 * parsers that write into a FlowStorageManager. init loads per-exporter settings from the NetFlow
 * and serverSampling resources into static maps that other classes read, and the constructor runs
 * it before creating the queue. start then launches several threads: a reader that enqueues
 * datagrams from managed exporters, optional statistics and config-recheck loops, one aggregation
 * thread per newly enabled task, and a pool of dequeue threads that parse packets. The reader and
 * dequeue threads share data_queue and use its monitor for wait and notify, while per-exporter
 * counters in deviceStatistics are guarded by s_lock.
 */
package eg.netflow.flow.collector;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import eg.netflow.flow.aggregator.NfAnalyzer;
import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.packets.IPFIX_Packet;
import eg.netflow.flow.packets.V5_Flow;
import eg.netflow.flow.packets.V5_Packet;
import eg.netflow.flow.packets.V9_Packet;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Resources;
import eg.netflow.utils.ServiceThread;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Most state is static, so every call to init, including the periodic reload, writes into the same
 * shared maps. Instance fields hold only the queue, the storage manager, the two intervals and the
 * last-seen file timestamps.
 */
public class Collector {
	
	//static
	static Logger logger = Logger.getLogger (Collector.class.getName ());
	/**
	 * Both resource sets are rebuilt on every init, so a reload reads the current property values.
	 */
	static Resources resources;
	static Resources samplingResource;
	static InetAddress localHost;
	static int localPort;
	static int receiveBufferSize;
	/**
	 * Indexed by version minus one: version 5 uses slot 4, version 9 uses slot 8 and version 10
	 * uses slot 9, which is why the array holds MAX_VERSION entries.
	 */
	static boolean isVersionEnabled[];
	static int max_queue_length;			// queue length above which the reader logs a warning
	static int collector_thread_count;		// no of collector threads
	static final int MAX_VERSION = 10;
	/**
	 * Keyed by the exporter address parsed from each collector.component entry. Entries are added
	 * across reloads and never removed here, and enqueue drops any datagram whose sender is not a
	 * key.
	 */
	public static Hashtable<InetAddress, HashSet<ComponentType>> componentsManaged = new Hashtable<InetAddress, HashSet<ComponentType>>();
	/**
	 * Maps an exporter IP string to an Integer sampling rate that is at least 1; getSamplingrate
	 * reads it.
	 */
	public static  HashMap samplingRate = new HashMap();
	public static boolean debug;
	public static int max_packets_write_count_in_log;
	public static int csv_file_retention_count;	
	public static long csv_max_flowrecord_per_file ;
	static HashMap<String, String> component_dataFile_retention_period = new HashMap<String,String>();
	ConcurrentLinkedQueue data_queue;
	FlowStorageManager flowStorageManager;
	/**
	 * Senders that have already been warned about, so that each unmanaged address is logged only
	 * once for the life of the process.
	 */
	private static ArrayList alreadyWarned = new ArrayList();
	/**
	 * Per-host counters in the form {datagrams enqueued, datagrams processed, summed header flow
	 * count}. logStatistics removes each entry every interval, so the counts restart from zero.
	 */
	private static Hashtable<String, long[]> deviceStatistics = new Hashtable<String, long[]>();
	/**
	 * Records which aggregation tasks have already been started for each IP and component type, so
	 * a reload starts threads only for types that are new.
	 */
	static HashMap<String, HashMap<ComponentType, HashSet<AggregationTask>>> EnabledTasksForAllComponents = new HashMap<String, HashMap<ComponentType, HashSet<AggregationTask>>>();
	public static boolean filterByTrafficPercentage = true;     //default true
	public static double minimum_percent = 3;                  //default percentage
	public static int topNlimit = 10;                //default value
	
	static String eGAgentInstallDir=EgInstallInfo.getInstallDir ();
	static String NetflowPropertyFile = eGAgentInstallDir + "/NetFlow/config/NetFlow.properties";
	/**
	 * Both intervals are in seconds (they are multiplied by 1000 before sleeping), and a value of
	 * zero stops start from launching the matching thread.
	 */
	int stat_interval;
	int config_recheck_period;
	/**
	 * Formatted timestamps from the previous check. They start empty, so the first comparison
	 * always counts as a change.
	 */
	private String egAgent_previousModifiedTime = "";
	private String nfProperty_previousModifiedTime = "";
	
	/**
	 * Keyed by the text after the last underscore of a process_tainted_packets_for_ entry, which
	 * is normally the exporter IP.
	 */
	public static HashMap<String, Boolean> processTaintedRecords = new HashMap<String, Boolean>();   
	public static HashMap<String, Boolean> csvWriterFlags = new HashMap<String, Boolean>();
	
	/**
	 * A private lock object shared by enqueue, processPacket and logStatistics, so that updating a
	 * counter array and removing it never interleave.
	 */
	private static String s_lock=new String("statisticsLock");
	/**
	 * Replaced with a new set on every init, so it holds only the exporters named in the latest
	 * load.
	 */
	public static Set<String> hostIps = new HashSet<String>();
	
	/**
	 * Per-exporter reporting settings that init fills only for hosts that
	 * Params.isNetflowComponent accepts.
	 */
	public static HashMap<String, Double> hostminpercent = new HashMap<String, Double>();
	public static HashMap<String, Integer> topNflows = new HashMap<String, Integer>();
	public static HashMap<String, Boolean> hostTrafficPercentage = new HashMap<String,Boolean>();
	
	public static HashMap<String,Boolean> iskeySiteTestEnabled = new HashMap<String, Boolean>();  //Key as HostIp & value as key site test details
	public static HashMap<String,Boolean> isOffice365Enabled = new HashMap<String,Boolean>();
	public static HashMap<String,Boolean> isSwapFlowEnabled = new HashMap<String, Boolean>();
	
	
    /**
     * Called from the constructor and again by readNetflowConfigAgain whenever the properties file
     * changes. Values for the same key are overwritten, but map entries from earlier loads stay in
     * place.
     */
    public void init(){
		
		resources = new Resources("NetFlow");
		samplingResource = new Resources("serverSampling");
		receiveBufferSize = resources.integer ("net.receive.buffer.size");
		localPort = resources.integer ("net.bind.port");
		// Because local is always "any", localHost ends up null; it is used only in the reader
		// thread's title, and the reader binds on every address.
		String local = "any";
			
		// These flags are always forced to true, whatever the properties say.
		Params.v9TemplateOverwrite = true;
		Params.template_refreshFromHD = true;
		Params.ip2ipsConvert = resources.isTrue ("flow.ip2ipsConvert");
		Params.startTime = resources.getAndTrim("logger.startTime");
		Params.endTime = resources.getAndTrim("logger.endTime");
		if (local.equals ("any"))
			localHost = null;
		else {
			try {
				localHost = InetAddress.getByName (local);
			} catch (UnknownHostException e) {
				localHost = null;				// will be handled later
			}
			if (localHost == null)
				logger.error ("unknown host `" + local + "'");
		}
			
		// The array is allocated only once, and each reload rewrites its slots. Only versions 5, 9
		// and 10 can ever be enabled.
		if (isVersionEnabled == null)
			isVersionEnabled = new boolean[MAX_VERSION];
		isVersionEnabled[0] = false;
		isVersionEnabled[1] = false;
		isVersionEnabled[2] = false;
		isVersionEnabled[3] = false;
		isVersionEnabled[4] = resources.isTrue ("flow.collector.V5.enabled");
		isVersionEnabled[5] = false;
		isVersionEnabled[6] = false;
		isVersionEnabled[7] = false;
		isVersionEnabled[8] = resources.isTrue ("flow.collector.V9.enabled");
		isVersionEnabled[9] = resources.isTrue("flow.collector.V10.enabled");
		
		max_queue_length = resources.integer ("flow.collector.max_queue_length");
		collector_thread_count = resources.integer ("flow.collector.collector.thread");
		
		// A count below one is only logged. In that case start creates no dequeue threads and
		// returns straight away after starting the others.
		if (collector_thread_count < 1)
			logger.error ("key '" +collector_thread_count+ "' must be greater than or equal to one");
		
		ResourceBundle bundle = resources.getResourceBundle ();
		String comp_prefix = "collector.component.";
		String delimiter="#";
		String clsterLimit= "~&~";
		int comp_prefix_len = comp_prefix.length ();
		String taintedFlag_prefix = "process_tainted_packets_for_";
		String csvFlag_prefix = "write_actual_";
		String csvFlag_postfix = "_csv_data_for_";
		hostIps = new HashSet<String>();
		// Keys fall into three groups, handled by prefix: component definitions, tainted-packet
		// flags and CSV writer flags. Any other key is ignored here.
		for (Enumeration e = bundle.getKeys (); e.hasMoreElements ();) {
			String rIp = "";
			String entry = (String) e.nextElement ();
			if (entry.startsWith (comp_prefix)) {
				InetAddress router = null;
				try {
					router = InetAddress.getByName (entry.substring (comp_prefix_len,entry.indexOf(delimiter)));
					rIp = router.toString().substring(1);
					if(rIp != null) {
						hostIps.add(rIp);
						Params.ClustersIps.put(rIp, rIp);
					}
					// The serverSampling value for the IP sets the rate: "none" gives 1, a numeric
					// 0 gives 1, a missing key gives 1, and any other number is used as it is.
					int samRate;
					String samplingEnabled = samplingResource.getAndTrim(rIp); 
					if(samplingEnabled != null){
						if(samplingEnabled.equals("none")){
							samRate = 1;
						}
						else{
							samRate = samplingResource.integer(rIp);
							if(samRate == 0){
								samRate = 1;
							}
						}
					}
					else{
						if(debug) {
							System.err.println("Sampling rate not defined in serverSampling.properties for "+ rIp + ", By default setting sampling rate=1");
						}
						samRate=1;
					}
					samplingRate.put(rIp, samRate);
				} catch (UnknownHostException e2) {
					logger.error ("unknown host '" + router + "' in '" + entry + "' entry");
					continue;
				}
				try{
				String clsterIps = entry.substring(entry.indexOf(delimiter)+ delimiter.length(), entry.lastIndexOf(delimiter));
				 // StringTokenizer treats each of '~', '&' and '~' as a single-character
				 // delimiter, so runs of those characters split tokens just as the full "~&~"
				 // does.
				 StringTokenizer sTkns = new StringTokenizer(clsterIps,clsterLimit);
				 while(sTkns.hasMoreElements()){
					 String clstrIp = sTkns.nextToken();
					 InetAddress.getByName(clstrIp);
					 Params.ClustersIps.put(clstrIp, rIp);
				 }
				}catch(UnknownHostException en){
					logger.error ("Unknown Cluster Ips in '" + router );
				}catch(StringIndexOutOfBoundsException se){
					/*
					 * In case of no cluster ips, StringIndexOutOfBound will be reached here.
					 * netflow.properties entry format -> collector.component.<ip>#<cluster ips separated by ~&~>#<type>=retentionpolicy
					 * Default behaviour is to consider no cluster is there.  
					 */
				} 
				
				// The text after the last '#', for example "NETFLOW", chooses the component type.
				// The property value is kept as the retention period for that exporter and type.
				String componentType = entry.substring(entry.lastIndexOf(delimiter)+delimiter.length());
				String retentionTime = bundle.getString (entry);
				HashSet<ComponentType> types = componentsManaged.get(router);
				ComponentType t = null;
				if(componentType.equals("NETFLOW")){
					t = ComponentType.NETFLOW;
				}
				else if(componentType.equals("HDX_APPFLOW")){
					t = ComponentType.HDX_APPFLOW;
				}
				else if(componentType.equals("WEB_APPFLOW")){
					t = ComponentType.WEB_APPFLOW;
				}
				// The exporter's set gathers every type named by its entries, so one address can
				// run NETFLOW and AppFlow aggregation side by side.
				if (types == null||types.size() == 0) {
					types = new HashSet<ComponentType>();
					types.add(t);
					componentsManaged.put (router, types);
				} else {
					types.add(t);
				}
				component_dataFile_retention_period.put(router+"/"+componentType, retentionTime);
			}
			else if(entry.startsWith(taintedFlag_prefix)){
				String router = entry.substring(entry.lastIndexOf("_")+1);
				Boolean isTrue = resources.isTrue(entry);
				processTaintedRecords.put(router, isTrue);
			}
			else if(entry.startsWith(csvFlag_prefix)){
				String cType = entry.substring(csvFlag_prefix.length(), entry.indexOf(csvFlag_postfix));
				String router  = entry.substring(entry.lastIndexOf("_")+1);
				Boolean isTrue = resources.isTrue(entry);
				csvWriterFlags.put(router+cType, isTrue);
			}
		}
		try{
		for(String compHostIp : hostIps) {
			// Filters and report settings are read only for hosts that Params accepts as NetFlow
			// components, using keys suffixed with the host IP.
			if(Params.isNetflowComponent(compHostIp)) {
					int idxOfEx = 0; 
					int idxOfIn = 0;
					StringTokenizer tknz = null;
					String[] ipSrcExcludes = null;
					String[] ipSrcIncludes = null;
					String[] ipDstIncludes = null;
					String[] ipDstExcludes = null;
					
					// The list always holds four slots, in this order: source excludes, source
					// includes, destination excludes, destination includes. A slot is null when
					// its property is missing or has no tokens.
					ArrayList<String[]> incExcIp = new ArrayList(0);
					String ipSrcEx = resources.getAndTrim("ip.source.excludes_for_"+compHostIp);
					String ipSrcIn = resources.getAndTrim("ip.source.includes_for_"+compHostIp);
					if (ipSrcEx != null) {
						tknz = new StringTokenizer(ipSrcEx, ",");
						ipSrcExcludes = new String[tknz.countTokens()];
						idxOfEx = 0;
						// A value made only of commas yields zero tokens; the empty array is
						// replaced with null so that consumers see the same thing as for a missing
						// key.
						if (tknz.countTokens() == 0) {
							ipSrcExcludes = null;
						}
						
						while (tknz.hasMoreElements()) {
							
							ipSrcExcludes[idxOfEx++] = tknz.nextToken();
						}
					}
					else
						ipSrcExcludes = null;
					incExcIp.add(0,ipSrcExcludes);
					if (ipSrcIn != null) {
						tknz = new StringTokenizer(ipSrcIn, ",");
						ipSrcIncludes = new String[tknz.countTokens()];
						idxOfIn = 0;
						if (tknz.countTokens() == 0) {
							ipSrcIncludes = null;
						}
						while (tknz.hasMoreElements()) {
							ipSrcIncludes[idxOfIn++] = tknz.nextToken();
						}
					} else
						ipSrcIncludes = null;
					
					incExcIp.add(1,ipSrcIncludes);
					
					String ipDstEx = resources.getAndTrim("ip.dst.excludes_for_"+compHostIp);
					String ipDstIn = resources.getAndTrim("ip.dst.includes_for_"+compHostIp);
					if (ipDstEx != null) {
						tknz = new StringTokenizer(ipDstEx, ",");
						ipDstExcludes = new String[tknz.countTokens()];
						idxOfEx = 0;
						if(tknz.countTokens() == 0){
							ipDstExcludes = null;
						}
						while (tknz.hasMoreElements()) {
							ipDstExcludes[idxOfEx++] = tknz.nextToken();

						}
					}
					else{
						ipDstExcludes = null;
					}
					incExcIp.add(2,ipDstExcludes);
					if (ipDstIn != null) {
						tknz = new StringTokenizer(ipDstIn, ",");
						ipDstIncludes = new String[tknz.countTokens()];
						idxOfIn = 0;
						if (tknz.countTokens() == 0) {
							ipDstIncludes = null;
						}
						while (tknz.hasMoreElements()) {
							ipDstIncludes[idxOfIn++] = tknz.nextToken();
						}
					}
					else{
						ipDstIncludes = null;
					}
					incExcIp.add(3,ipDstIncludes);
					Params.HostIpIncExc.put(compHostIp, incExcIp);
					
					// These per-host values are stored alongside the static defaults
					// filterByTrafficPercentage, minimum_percent and topNlimit, which this method
					// leaves unchanged.
					double minpercent = resources.getDouble("minimum_percent_for_" + compHostIp);
					hostminpercent.put(compHostIp, minpercent);
					
					int topFlows = resources.integer("report_limit_for_" + compHostIp);
					topNflows.put(compHostIp, topFlows);
					
					boolean trafficPercentage = resources.isTrue("filter_by_traffic_percentage_for_" + compHostIp );
					hostTrafficPercentage.put(compHostIp,trafficPercentage);
					
					boolean keySiteTestEnabled = resources.isTrue("KeySite_Enabled_"+ compHostIp);
					iskeySiteTestEnabled.put(compHostIp, keySiteTestEnabled);
					
					boolean officeTrafficEnabled = resources.isTrue("Show_Office365_Traffic_" + compHostIp);
					isOffice365Enabled.put(compHostIp, officeTrafficEnabled);
					
					boolean swapFlow = resources.isTrue("InterchangeAddress_for_" + compHostIp);
					isSwapFlowEnabled.put(compHostIp, swapFlow);
					
					// Interface lists are comma-separated integer indexes, for example "1,3" gives
					// {1, 3}. A missing or empty list is stored as null.
					HashSet<Integer> includeInterfaceSet = new HashSet<Integer>();
					HashSet<Integer> excludeInterfaceSet = new HashSet<Integer>();

					String excludeinterface = resources.getAndTrim("interface_excludes_for_"+compHostIp);
					String includeinterface = resources.getAndTrim("interface_includes_for_"+compHostIp);
					
					if (includeinterface != null) {
						tknz = new StringTokenizer(includeinterface, ",");
						if (tknz.countTokens() == 0) {
							includeInterfaceSet = null;
						}
						while (tknz.hasMoreElements()) {
							includeInterfaceSet.add(Integer.parseInt((tknz.nextToken())));
						}
					}
					else{
						includeInterfaceSet = null;
					}
					
					Params.includeInterfaceMap.put(compHostIp, includeInterfaceSet);
					
					if (excludeinterface != null) {
						tknz = new StringTokenizer(excludeinterface, ",");
						if(tknz.countTokens() == 0){
							excludeInterfaceSet = null;
						}
						while (tknz.hasMoreElements()) {
							excludeInterfaceSet.add(Integer.parseInt((tknz.nextToken())));
						}
					}
					else{
						excludeInterfaceSet = null;
					}
					
					Params.excludeInterfaceMap.put(compHostIp, excludeInterfaceSet);
			}
		}
	   }
	   catch(NullPointerException ne) {
			ne.printStackTrace();
			System.err.println(ne.toString()+"\n"+" Error in reading the netflow.properties restart the collector");
	   }
		
		// debug is read only after the key loop, so on the first load the sampling message above
		// is printed only if debug was already set by an earlier init.
		debug = resources.isTrue ("enable_collector_debug");
		csv_file_retention_count= resources.integer("csv_file_retention_count");
		max_packets_write_count_in_log = resources.integer("max_packets_write_count_in_log");
		csv_max_flowrecord_per_file = resources.integer("csv_max_flow_record_per_file");
		// Values of 100000 or more are logged and capped at 100000.
		if (csv_max_flowrecord_per_file >= 100000) {
			logger.error ("csv_max_flowrecord_per_file value should be less than 100000");
			csv_max_flowrecord_per_file = 100000;
		}
		
		// Reading both intervals last means a reload also changes the sleep periods of running
		// loops, taking effect after their current sleep.
		stat_interval = resources.getInterval ("flow.collector.statistics.interval");
		config_recheck_period = resources.getInterval("flow.collector.config_recheck_period");
	}
	
	/**
	 * init must run before the queue is created, because start, which reads its values, can be
	 * called right after construction.
	 */
	public Collector(){
		
		//non static
		init();
		flowStorageManager = new FlowStorageManager();
		data_queue = new ConcurrentLinkedQueue();
		
		
	}
	
	/**
	 * Threads start in this order: reader, statistics, config recheck, aggregators, dequeuers. The
	 * calling thread then joins the dequeue threads, which loop forever, so start does not return
	 * while they run.
	 */
	public void start(){
		
		logger.info ("################################ NETFLOW COLLECTOR STARTED ##############################");
		
		// The reader runs at maximum priority as a daemon, so it favours draining the socket over
		// parsing and does not keep the JVM alive by itself.
		ServiceThread flowReader = new ServiceThread (this,"Starting Reader at " +(localHost == null ? "any" : ""+localHost)+":"+localPort,"Reader"){
			@Override
			public void exec() throws Throwable {
				((Collector) obj).readFlowTraffic();
			}
		};
		flowReader.setPriority(Thread.MAX_PRIORITY);
		flowReader.setDaemon (true);
		flowReader.setName (flowReader.getName() + " - " + "Port reader/Enqueue");
		flowReader.start ();
		
		// The statistics thread exists only when the interval is nonzero, because a zero interval
		// would make its sleep loop spin.
		if ( stat_interval != 0 ){
            
			ServiceThread statistics = new ServiceThread (this, "Statistics over " + Util.toInterval (stat_interval), "Statistics" ) {
                @Override
                public void exec() throws Throwable {
                  ((Collector) obj).logStatistics ();
                }
            };
            statistics.setDaemon (true);
            statistics.setName (statistics.getName() + " - " + "StatisticsLogger");
            statistics.start ();
        }
		
		if ( config_recheck_period != 0 ){

			ServiceThread configrecheck = new ServiceThread (this, "ConfigRecheck period over " + Util.toInterval (config_recheck_period), "ConfigRecheck" ) {
                @Override
                public void exec() throws Throwable {
                  ((Collector) obj).readNetflowConfigAgain();
                }
            };
            configrecheck.setDaemon (true);
            configrecheck.setName (configrecheck.getName() + " - " + "ConfigRecheckLogger");
            configrecheck.start ();
        }
		
		startAggregation();
		
		// Each dequeue thread runs the same dequeue loop on the shared queue; polling from
		// ConcurrentLinkedQueue lets them take packets without further locking.
		ServiceThread[] collectorThreads=new ServiceThread[collector_thread_count];

		for (int i = 0; i < collector_thread_count; i++) {

			String title = "thread-"+(i+1);
			ServiceThread collectorThread= new ServiceThread (this,title,title){
				@Override
				public void exec() {
					((Collector) obj).dequeue();
				}
			};
			collectorThreads[i]=collectorThread;
			collectorThread.setName (collectorThread.getName () + " - " + "Dequeue");
			collectorThread.start ();
		}
		try {
			for(int i=0;i<collector_thread_count;i++){

				collectorThreads[i].join();
			}
		}catch (InterruptedException e) {
			logger.fatal ("Collector - InterruptedException in main thread, exit");
			logger.debug (e.getMessage ());
		}
	}
	
	/**
	 * The loop never exits by itself: every Exception inside it is logged and reading resumes, so
	 * one bad datagram does not stop collection.
	 */
	public void readFlowTraffic() throws Throwable{
		Selector selector= null;
		DatagramChannel channel = null;
		FileWriter fWriter=null;
		File oldFile=null;
		File newFile=null;
		try{

			// Keeps one previous raw-packet log: an existing netflowdata.log replaces
			// netflowdata1.log before a new file is opened.
			newFile=new File(eGAgentInstallDir+"/NetFlow/logs/netflowdata.log");
			oldFile=new File(eGAgentInstallDir+"/NetFlow/logs/netflowdata1.log");
			if(newFile.exists()){
				if(oldFile.exists())
					oldFile.delete();
				newFile.renameTo(oldFile);
			}

			fWriter=new FileWriter(newFile);
			DatagramPacket p = null;
			
			// Get a datagram socket
			selector = Selector.open ();
			channel = DatagramChannel.open ();
			InetSocketAddress isa = new InetSocketAddress (localPort);
			channel.socket().bind (isa);
			channel.configureBlocking (false);
			channel.socket ().setReceiveBufferSize (receiveBufferSize);
			SelectionKey readKey = channel.register (selector, SelectionKey.OP_READ);
			// One 2048-byte buffer is attached to the key and reused for every datagram;
			// DatagramChannel.receive drops whatever part of a datagram does not fit in the
			// buffer.
			ByteBuffer attachBuf = ByteBuffer.allocateDirect (2048);
			readKey.attach (attachBuf);
			int packetCount = 0;
			SocketAddress addressForDebug = null;
			while (true) {
				addressForDebug = null;
				try {
					
					// Wait for an event on the bound port
					if( selector.select() > 0) {
						Iterator selectedKeys = selector.selectedKeys().iterator();
						while ( selectedKeys.hasNext () ){
							SelectionKey key = (SelectionKey)selectedKeys.next();
							ByteBuffer buf = (ByteBuffer)key.attachment();
							buf.clear ();
							// The key is removed from the selected set by hand, because the
							// selector does not clear that set between select calls.
							selectedKeys.remove();
							channel = (DatagramChannel)key.channel();
							SocketAddress address = channel.receive (buf);
							addressForDebug = address;
							buf.flip();
							int bufsize = buf.limit ();
							// The bytes are copied into a new array for each datagram because the
							// attached buffer is cleared and refilled on the next receive, while
							// the queued packet is read later by another thread.
							byte[] bytarr = new byte[bufsize];
							buf.get (bytarr);
							p = new DatagramPacket (bytarr, bufsize, address);
							enqueue (p);
							if (csvWriterFlags.containsValue(true) && packetCount < max_packets_write_count_in_log ) {
								fWriter.write(Arrays.toString(p.getData()) + System.lineSeparator());
								packetCount++;
								if (packetCount == max_packets_write_count_in_log) {
									fWriter.close();
								}
							}
						}
					}
				}catch ( IOException exc ) {
					logger.info("Reader Thread  - socket read error: " + exc.getMessage());
					exc.printStackTrace();
					// Apart from interruptions, the handler logs details of the last queued
					// packet. If none has been received yet, p is null and the inner catch logs
					// the failure.
					if ( String.valueOf(exc.getMessage()).indexOf("Interrupted") == -1)
					{
						try
						{
							logger.info("Checking if socket bound is still bound -  "+ channel.isConnected());
							logger.info("The junk packet: From Address -  " + p.getAddress());
							logger.info("Junk packet: length is  " + p.getLength() );
							logger.info("Junk packet: Offset is "+ p.getOffset());
							logger.info("Junk packet: get port is  " + p.getPort());
						}catch(Exception e)
						{
							logger.warn("There was an exception in junk packet parsing " + e.getMessage());
						}
					}
					
				} catch(IllegalArgumentException ex) {
					logger.info( ex.getMessage() );
					try{
						logger.info("Reader Thread exception, addressForDebug = " + addressForDebug);
						if( addressForDebug != null) {
							logger.info("Instance of " + addressForDebug.getClass().getName() );
							logger.info("isunresolved="+((InetSocketAddress)addressForDebug).isUnresolved());
						}
					}catch(Exception e) {e.printStackTrace();}
				} catch ( Exception gex ) {
					logger.info ("Reader Thread - exception occured: " + gex.getMessage());
					gex.printStackTrace();
				}
			} // end while
		} finally {
			// Every Exception is caught inside the loop. This block runs only when setup fails or
			// an Error escapes; the log and the channel are closed even when it was never registered.
			logger.warn("CRITICAL: Reader exception, trying to abort collector module " );
			closeIOChannels (selector);
			if (channel != null)
				channel.close ();
			if (fWriter != null)
				fWriter.close ();
		}
	}
	
	/**
	 * Forwards a copy of a datagram to the targets listed under the sender's IP in the
	 * Netflow_Duplicate_Packets section of eg_tests.ini, as comma-separated ip:port pairs.
	 */
	private void SendPackets(DatagramSocket serverSocket, byte[] bytarr,SocketAddress address) throws IOException{
		
		try{
		String RecAddrs = address.toString().substring(1,address.toString().indexOf(":"));
		IniFile Inifile = new IniFile(eGAgentInstallDir+"/agent/config/eg_tests.ini");
		String SendPacktsIps = Inifile.getValue("Netflow_Duplicate_Packets",RecAddrs);
		StringTokenizer tknz = new StringTokenizer(SendPacktsIps, ",");
		while ( tknz.hasMoreTokens() ){
			
			String IpAndPort = tknz.nextToken();
			StringTokenizer tknz1 = new StringTokenizer(IpAndPort, ":");
			InetAddress IPAddress = InetAddress.getByName(tknz1.nextToken());
			int port = Integer.parseInt(tknz1.nextToken());
			DatagramPacket sendPacket = new DatagramPacket(bytarr, bytarr.length,IPAddress, port);
			serverSocket.send(sendPacket);
		}
	  }catch (Exception e){
		  if(debug) System.err.println("Incorrect Ip or Port number given for sending Duplicate packets");
	}
	}
			// to check the flow is from valid component or not
			public void enqueue (  DatagramPacket packet ) {
				
				// Called on the reader thread for each datagram. Acceptance depends on
				// componentsManaged, while membership in ClustersIps only suppresses the warning
				// for an unmanaged sender.
				InetAddress router = packet.getAddress ();
				String rIp = router.toString().substring(1);
				boolean managed = componentsManaged.containsKey (router);
				boolean clsterManaged = Params.ClustersIps.containsKey(rIp);
				if (!managed) {
					if( !clsterManaged && !alreadyWarned.contains( router ) ) {
						logger.warn ( "The " + router + " component is not managed yet. packets from this device is ignored" );
						if( debug )
							System.err.println( "The " + router + " component is not managed yet. packets from this device is ignored" );
						alreadyWarned.add ( router );
					}
					return;
				}
				
				// The limit only triggers a warning; the packet is still queued, so the queue is
				// not bounded here.
				if ( data_queue.size () > max_queue_length ) {
					logger.warn( "Reader - the queue is bigger then max_queue_length " +
							data_queue.size () + "/" + max_queue_length);
					
				}
				// here the raw incoming packet is being put into the deviceqeue.
				data_queue.offer ( packet );
				// Counters are keyed by Params.findHostIp, so datagrams from cluster members are
				// counted under their head. The first datagram creates the array {1, 0, 0}.
				synchronized (s_lock){
					long statistics[]=deviceStatistics.get(Params.findHostIp(rIp));
					if(statistics != null && statistics.length == 3){
						statistics[0]+=1;
					}else{
						statistics= new long[3];
						statistics[0]=1;
						statistics[1]=0;
						statistics[2]=0;
						deviceStatistics.put(Params.findHostIp(rIp), statistics);
					}
				}
				// notifyAll is called while holding the queue monitor, after the offer, so a
				// dequeue thread that checked isEmpty under that monitor either saw the packet or
				// is already waiting.
				synchronized(data_queue) {
					data_queue.notifyAll ();
				}
		}
			
	    // to create event queue and process the packet for every component.
			public void dequeue() {
				// Each pass takes at most one packet; when the queue is empty the thread sleeps on
				// the queue monitor until enqueue notifies it.
				boolean no_data = true;
				do {
					Object p = null;
					if ( (p = data_queue.poll () ) != null  )
						no_data = false;
					if ( no_data ) {
						try {
							// The emptiness check is repeated under the lock because a packet can
							// arrive between the failed poll and the wait; without this check that
							// notification could be missed.
							synchronized(data_queue) {
								if (data_queue.isEmpty ())
									data_queue.wait ();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					no_data = true;
					if( p== null) {
						logger.error ("Datagram Packet was null.");
						continue;
					}
					try{
					   processPacket( (DatagramPacket) p);
					} catch ( DoneException e ) {
						logger.error( " Error in processing packet " + e );
					}
				} while( true );
			}
			
			/**
			 * Counts the datagram before validating it, so rejected packets still appear in the
			 * processed count. Each valid datagram is then handed to the constructor of the parser
			 * for its version, which stores into flowStorageManager.
			 */
			private void processPacket(DatagramPacket p ) {
				byte buf[] = p.getData();
				int len = p.getLength();
				String addr = p.getAddress().getHostAddress().trim();
				// When enqueue's entry was already removed by logStatistics, a new array {0, 1,
				// flows} is started, so this interval shows processed packets without enqueued
				// ones.
				synchronized (s_lock){
				long statistics[]=deviceStatistics.get(Params.findHostIp(addr));
					if(statistics != null && statistics.length ==3){
						statistics[1]+=1;
						// The 16-bit field at offset 2 of the export header is summed into
						// statistics[2], which logStatistics reports as flows; a datagram too
						// short to hold it adds 0 and is rejected below.
						statistics[2]+=len < 4 ? 0 : Util.to_number(buf, 2, 2);
					}
					else{
						statistics= new long[3];
						statistics[0]=0;
						statistics[1]=1;
						statistics[2]=len < 4 ? 0 : Util.to_number(buf, 2, 2);
						deviceStatistics.put(Params.findHostIp(addr),statistics);
					}
				}
				try{
				if (len < 2) {
					throw new DoneException (" Too short packet ");
				}
				short version = (short) Util.to_number(buf, 0, 2);
				// Versions from 1 to 10 pass this check, which keeps version - 1 inside
				// isVersionEnabled. A version of 0, a negative value or 11 and above is rejected.
				if ( version > MAX_VERSION || version <= 0) {
					throw new DoneException ("Unsupported version " + version + " from " + addr);
				}
				// For version 5 this reads slot 4. A disabled or never-enabled version such as 1
				// raises DoneException, which is caught below and logged.
				if (isVersionEnabled[version - 1] == false ) 
					throw new DoneException ("Version " + version + " disabled!! from " + addr);
				// Versions that are enabled but have no case here reach the default branch and are
				// only logged.
				switch (version) {
					case 5: 
						new V5_Packet (addr, buf, len, flowStorageManager );						
						return;
					case 9: 
						new V9_Packet (addr, buf, len, flowStorageManager ); 
						return;
					case 10:
						new IPFIX_Packet(addr, buf, len, flowStorageManager);
						return;
					default: 
						logger.error ("Unsupported packet version " + version + " from " + addr);
				}
				
			}catch(DoneException e){
				e.printStackTrace();
				logger.info(e.toString());
			}
		
		}

		/**
		 * Synchronized because both start and the config-recheck thread call it. Tasks already
		 * recorded in EnabledTasksForAllComponents are skipped, so a reload starts threads only
		 * for types that are new to an exporter.
		 */
		private synchronized void startAggregation(){
			if(componentsManaged != null){
				Enumeration<InetAddress> components = componentsManaged.keys();
				while( components.hasMoreElements()) {
					InetAddress component = components.nextElement();
					String componentIPAddress=component.toString().substring(component.toString().indexOf("/")+1);
					NfAnalyzer flowAnalyzer=NfAnalyzer.getInstance(componentIPAddress);
					// Collects only the tasks created in this pass. The HashSet keeps one entry
					// even if getTask returns the same task for more than one type.
					HashSet<AggregationTask> newTasksToBeExecute = new HashSet<AggregationTask>();  // to avoid duplicates
					HashMap<ComponentType, HashSet<AggregationTask>> enabledTasksForAComponentIP = EnabledTasksForAllComponents.get(componentIPAddress);
					if (enabledTasksForAComponentIP == null) {
						enabledTasksForAComponentIP = new HashMap<ComponentType, HashSet<AggregationTask>>();
					}
					HashSet<ComponentType> compTypes = componentsManaged.get(component);
					// NETFLOW gets one task and HDX_APPFLOW gets three, each only the first time
					// that type appears for this IP; WEB_APPFLOW is handled the same way below
					// with one task.
					if (compTypes.contains(ComponentType.NETFLOW)) {    // has netflow Component
						AggregationTask task = flowAnalyzer.getTask(AggregationType.NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX);
						HashSet<AggregationTask> enabledTaskForNetFlow = enabledTasksForAComponentIP.get(ComponentType.NETFLOW);
						if (enabledTaskForNetFlow == null) {
							enabledTaskForNetFlow = new HashSet<AggregationTask>();
							enabledTaskForNetFlow.add(task);
							enabledTasksForAComponentIP.put(ComponentType.NETFLOW, enabledTaskForNetFlow);
							newTasksToBeExecute.addAll(enabledTaskForNetFlow);
						}
					}
					if (compTypes.contains( ComponentType.HDX_APPFLOW) ){ //has hdx componentType
						AggregationTask task = flowAnalyzer.getTask(AggregationType.HDX_GUID_CONNECTIONID_APPID);
						AggregationTask task1 = flowAnalyzer.getTask(AggregationType.HDX_LICENSE_MATRIX);
						AggregationTask task2 = flowAnalyzer.getTask(AggregationType.HDX_CHANNELID_MATRIX);
						
						HashSet<AggregationTask> enabledTaskForHdx = enabledTasksForAComponentIP.get(ComponentType.HDX_APPFLOW);
						if( enabledTaskForHdx == null ){         // check for if the enabled task for this component was already added, add only if not present previously
							
							enabledTaskForHdx = new HashSet<AggregationTask>();
							enabledTaskForHdx.add(task);
							enabledTaskForHdx.add(task1);
							enabledTaskForHdx.add(task2);
							enabledTasksForAComponentIP.put(ComponentType.HDX_APPFLOW, enabledTaskForHdx);
							newTasksToBeExecute.addAll(enabledTaskForHdx);
						}
					}
					if ( compTypes.contains( ComponentType.WEB_APPFLOW) ){
						
						AggregationTask task = flowAnalyzer.getTask(AggregationType.WEB_TRANSACTIONID_TEMPLATETYPE);
						HashSet<AggregationTask> enabledTaskForWeb = enabledTasksForAComponentIP.get(ComponentType.WEB_APPFLOW);
						if ( enabledTaskForWeb == null ) {
							enabledTaskForWeb= new HashSet<AggregationTask>();
							enabledTaskForWeb.add( task );
							enabledTasksForAComponentIP.put(ComponentType.WEB_APPFLOW, enabledTaskForWeb);
							newTasksToBeExecute.addAll( enabledTaskForWeb );
						}
					}
					// The map is stored back for every component, whether or not it changed, so a
					// new IP's map is recorded too.
					EnabledTasksForAllComponents.put( componentIPAddress, enabledTasksForAComponentIP);
					for(final AggregationTask task1 : newTasksToBeExecute){

						try {
							if( task1 == null){
								continue;
							}
							// Each task gets its own thread, which resets it and then runs it. A
							// null task is skipped, and an exception while creating the thread
							// affects only that task.
							ServiceThread flowProcessor = new ServiceThread(  this, task1.getAggregationType()+" grouping starts for "+ componentIPAddress + "-" + task1.getComponentType() + " Component"   , " Aggregator"  ) {
								@Override
								public void exec() throws Throwable {
									task1.reset();
									task1.run();
								}
							};
							flowProcessor.setName ( flowProcessor.getName () + " - " + "Flow Aggregator");
							flowProcessor.start();
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Cancels every key and closes its channel, then the selector, ignoring IOExceptions so
		 * that each channel gets a close attempt; a null selector does nothing.
		 */
		public static void closeIOChannels ( Selector selector ) {
			if ( selector == null )
				return;
			Set keyset = selector.keys ();
			SelectionKey selkey;
			Iterator iter = keyset.iterator ();
			while ( iter.hasNext () ) {
				selkey = (SelectionKey)iter.next ();
				try {
					selkey.cancel ();
					selkey.channel ().close ();
				} catch ( IOException e ) {
				}
			}
			try {
				selector.close ();
			} catch ( IOException e ) {
			}
		}
		
		/**
		 * Each pass sleeps stat_interval seconds, logs exporters that sent nothing, and then
		 * drains deviceStatistics, the per-interface counts and the zero-address counts, so every
		 * report covers one interval.
		 */
		public void logStatistics() throws Throwable{
			long u;
			String flowpersec;
			String s;
			long consumedPackets;
			long stat[];
			long start=System.currentTimeMillis();
	        while(true){
	        	try{
					Thread.sleep (stat_interval*1000);
				}catch(InterruptedException ie){}
	        	u=System.currentTimeMillis()-start;
	        	if(deviceStatistics != null){
	        		Set<InetAddress> InetAddrs=componentsManaged.keySet();
	        		Iterator<InetAddress> keys=InetAddrs.iterator();
    				while(keys.hasNext()){
    					InetAddress router=keys.next();
    					String rIp= router.toString().substring(1);
    					// An exporter is reported as silent only if it is in the current hostIps
    					// and has no counter entry, meaning no datagram arrived during the
    					// interval.
    					if( !deviceStatistics.containsKey(rIp) && hostIps.contains(rIp) ){
    							logger.info("packets not received from "+rIp);
    					}
    				}
                    for (Enumeration<String> devStat = deviceStatistics.keys() ; devStat.hasMoreElements (); ) {
                        
                        String devAddress=devStat.nextElement();
                        stat= null;
                        synchronized (s_lock){
                        	// Removing the entry under s_lock resets the counts. Rates keep two
                        	// decimals: 125 packets over 60 seconds gives 2.0833333, and cutting
                        	// at the dot plus three characters gives "2.08".
                        	stat=deviceStatistics.remove(devAddress);
                        	s = stat[0]/((float)stat_interval)+"";
                            flowpersec=stat[2]/((float) stat_interval)+"";
                            int i=s.indexOf('.')+3;
                            int flows=flowpersec.indexOf('.')+3;
                            if(i < s.length())
                            	s=s.substring(0, i);
                            if(flows < flowpersec.length())
                            	flowpersec=flowpersec.substring(0, flows);
                            
                            // Per-interface counts are taken away for the same host. The
                            // uncategorized figure is the header flow total minus the sum over
                            // interfaces, for example 500 - (120 + 300) = 80.
                            HashMap InterfaceFlow=V5_Flow.InterfaceFlows.remove(devAddress);
                            if(InterfaceFlow == null) InterfaceFlow = new HashMap();
                            Set<Long> InterFaces=InterfaceFlow.keySet();
                            Iterator<Long> Interfaces=InterFaces.iterator();
                            String InterfaceStr="";
                            consumedPackets = 0;
                            while(Interfaces.hasNext()){
                            	long InterFace=Interfaces.next();
                            	long statistics[]=(long[])InterfaceFlow.get(InterFace);
                            	if(statistics != null && statistics.length == 1){
                            		InterfaceStr+=InterFace+"/"+statistics[0]+", ";
                            		consumedPackets+=statistics[0];
                            	}
                            }
                            
            	        	logger.info(devAddress+" - Pkts "+stat[0]+"/"+stat[1]+", " + s + " pkts/sec, Flows "+stat[2]+", " + flowpersec+ " flows/sec, Queue Length="+ data_queue.size());				
            	        	logger.info(devAddress +" - Unique interfaces-"+InterFaces.size()+", interfaces/flows "+ InterfaceStr + "Uncategorized flows-"+(stat[2] - consumedPackets));
                        }
                    }
                    
                    // Each zero-address count is logged once, as source/destination, and removed
                    // through the iterator so the next interval starts empty.
                    for(Iterator<String> ZeroAddrIps=V5_Flow.Addrlogger.keySet().iterator();ZeroAddrIps.hasNext();){

    					String key=ZeroAddrIps.next();
    					stat=null;
    					stat=V5_Flow.Addrlogger.get(key);
    					ZeroAddrIps.remove();
    					if(stat!=null){
    						logger.warn(key+" SrcAddr/DstAddr starts with 0.0 is "+stat[0]+"/"+stat[1]);
    					}
    				}
	        }
		}
	}
		
	//ReadNetflowConfigAgain
	public void readNetflowConfigAgain() throws Throwable
	{
		// Runs on the config-recheck thread: it refreshes from the agent ini file and then reloads
		// settings and aggregation when the properties file's timestamp has moved forward.
		while( true ) {
			
			// Runs on every pass, before the properties timestamp is checked, so changes written
			// from the agent ini are seen in the same pass.
			fetchFromeGAgentIniFile();	
		
			File f = new File ( NetflowPropertyFile );
		
			// If the properties file is missing or is a directory, the loop ends and the thread
			// logs an error once and returns, so no further reloads happen.
			if( !f.exists() || f.isDirectory() ) {
				break;
			} else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String lastModifiedTime = sdf.format(f.lastModified());
 				// nfProperty_previousModifiedTime starts as "", which every formatted time sorts
 				// after. The first pass therefore always re-runs init and startAggregation. After
 				// that, a reload happens only when the formatted time string sorts later, which the
 				// year-first format makes the later time.
 				if( lastModifiedTime.compareTo(nfProperty_previousModifiedTime) > 0 ) {
			
					nfProperty_previousModifiedTime = lastModifiedTime;

					// reload property
					init ();
					// to restart any new aggregators.
					startAggregation();
				}
			}
			try{
				// The period is read on every pass, so a reload that changes config_recheck_period
				// applies from the next sleep.
				Thread.sleep ( config_recheck_period * 1000);
			}catch(InterruptedException ie)
			{}
		}
		logger.error ( "Configuration File Missing: " + NetflowPropertyFile ) ;
	}
		
    /**
     * Passes the last-seen agent ini timestamp to UpdateNetflowProperty and keeps the value it
     * returns, so the next call can compare against it.
     */
    public void fetchFromeGAgentIniFile() {
		UpdateNetflowProperty unp = new UpdateNetflowProperty();
		unp.Update(egAgent_previousModifiedTime);
		egAgent_previousModifiedTime = unp.getPreviousModifiedTime();
    }
  /**
   * Returns 1 for any router without a rate: String.valueOf(null) gives "null", parseInt throws,
   * and the catch returns 1.
   */
  public static int getSamplingrate(String router)
  {
	  try{
	  String samrate = String.valueOf(samplingRate.get(router));
	    int samRate = Integer.parseInt(samrate);
	    return samRate;
	  }catch(Exception e){
		  return 1;
	  }
  }
}
