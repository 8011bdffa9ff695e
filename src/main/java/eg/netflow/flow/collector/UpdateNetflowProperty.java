/*
 * Regenerates NetFlow.properties and serverSampling.properties from the test lines in
 * eg_agents.ini. Update clears the per-router maps and returns early unless eg_agents.ini is newer
 * than the time passed in. It then scans the ini three times through findManagedComponents, once
 * each with the NetFlow, HDX and Web test-name lists. For each matching line, findTheRouter sets
 * the shared newRouter field, and the find helpers parse flags from that line into maps keyed by
 * that router, so the helpers must run after it. serverSampling.properties is written right after
 * the NetFlow scan, and updateFile writes NetFlow.properties once all three scans finish, keeping
 * existing values for settings that eg_agents.ini does not drive.
 */
package eg.netflow.flow.collector;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import eg.netflow.flow.analyzer.ComponentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This Class is Internally used in eg Netflow Collector Utility.
 * provides  Constantly update  NetFlow.properties file
 */


public class UpdateNetflowProperty{
	
	/**
	 * Last modified time of eg_agents.ini seen by the previous update.
	 * NetFlow.properties (including the ip.source.excludes and ip.dst.excludes properties)
	 * is rewritten only when eg_agents.ini was modified later than this time.
	 */
	String previousModifiedTime="";
	/**
	 * Resolved IP of the router on the line being parsed. Every helper that fills a per-router map
	 * uses it as the key, so findTheRouter must set it first; a null result makes the caller skip
	 * the line.
	 */
	String newRouter="";
	/**
	 * Collect every non-empty source and destination exclude list seen. Unlike the maps, Update
	 * does not recreate these sets, so they grow across calls.
	 */
	HashSet<String> excludedSrcSet=new HashSet<String>();
	HashSet<String> excludedDstSet=new HashSet<String>();
	HashMap<String, String> filterbytrafficmap;
	/**
	 * Install root read once when the object is built; the eg_agents.ini, NetFlow.properties and
	 * sampling folder paths are all fixed from it.
	 */
	String eGAgentInstallDir=EgInstallInfo.getInstallDir();
	String eg_agentsFile=eGAgentInstallDir+"/agent/config/eg_agents.ini";
	String NetflowPropertyFile=eGAgentInstallDir+"/NetFlow/config/NetFlow.properties";	
	IniFile eg_agentsIni=null;
	/**
	 * Subject names of eg_agents.ini, loaded in Update before any scan; findManagedComponents
	 * walks them and skips null entries.
	 */
	String subjects[]=null;
	String minimumPercent_line;
	/** Entries by router and type (managedEntries) or by key (csvFlag): a later line replaces an earlier one. */
	HashMap<String,String> managedEntries = new HashMap<String,String>();
	/**
	 * Per router, the Process_tainted_packets value; a value other than "no" seen for a router
	 * wins over "no".
	 */
	HashMap<String,String> taintedFlag = new HashMap<String,String>();
	/**
	 * Per router#type, a complete "write_actual_<type>_csv_data_for_<router>= <flag>" line;
	 * updateFile splits it at "=" to look up the value already in the file.
	 */
	HashMap<String,String> csvFlag = new HashMap<String,String>();
	//<routerIp,samplingRate> Store sampling Rate of All Devices
	Hashtable<String,String> samplingRate =new Hashtable<String,String>();
	/**
	 * Per-router exclude-source list. Its key set also decides which routers get the include lines
	 * and the Office 365 and Interchange Address sections in updateFile.
	 */
	HashMap<String,String> excludedSrcmap;
	/**
	 * Per router, "true" once any TopSitesTest line names that router, otherwise "false".
	 */
	HashMap<String,String> isEnabledKeySiteTest;
	HashMap<String,String> excludedDstmap;
	/**
	 * Per-router minimum percent as a double string such as "5.0", or "3.0" when parsing fails.
	 */
	HashMap<String,String> minpercentmap;
	/**
	 * Per-router report limit, 2 x Report_Top_N_Flows x Show_dd_for_Top_N_Flows, or "20" on
	 * failure.
	 */
	HashMap<String,String> topNmap;
	/**
	 * Per-router comma list of excluded interface names; it is "" when the value is none or null.
	 */
	HashMap<String,String> excludedInterfacemap;
	/**
	 * These three flags carry the latest enable_logs result across lines and scans. When the flag
	 * is found, debugflg and csvflg get "true" or "false". When it is not found, debugflg and
	 * degflg become "" and csvflg becomes "false". updateFile reads "" as keeping the file's
	 * existing value.
	 */
	String debugflg="false";
	String degflg="false";
	String csvflg="false";

	/**
	 * Scans every line of every subject in eg_agents.ini for any of the given test names and
	 * records settings per router in managedEntries, csvFlag, taintedFlag and samplingRate, which
	 * each Update starts afresh. An exception inside one subject is printed and the scan moves on
	 * to the next subject.
	 */
	private void findManagedComponents(ArrayList<String> tests, ComponentType type){
		int noOfTests = tests.size();
		for (String subject : subjects) {
			try {
				if (subject == null) continue;
				String[] allLinesUnderSub = eg_agentsIni.getLinesUnderSubject(subject);
				for (String line : allLinesUnderSub) {
					// A null or empty line returns from the whole method, so the remaining lines
					// of this subject and all later subjects go unscanned in this call.
					if ((line == null) || (line.length() == 0)) return;

					// Test names match as substrings. A line containing several names is parsed
					// once per name, and the later passes overwrite the same keys.
					for (int index = 0; index < noOfTests; index++) {

						if (line.indexOf(tests.get(index))>=0) {
							newRouter=findTheRouter(line);
							if (newRouter!=null){
							String isKeySiteEnabled = isEnabledKeySiteTest.get(newRouter);
							// "false" is set only when absent, so a router marked "true" by an
							// earlier TopSitesTest line stays "true".
							if(isKeySiteEnabled == null)
								isEnabledKeySiteTest.put(newRouter, "false");
							if(tests.get(index).equals("TopSitesTest")){
								isEnabledKeySiteTest.put(newRouter, "true");
							}
								// Exclude and interface parsing run for every component type, not
								// only NetFlow.
								findExcludeSrcDst(line); 
								findinclexclInterfaces(line);
								// Defaults to 300 when -egMeasPeriod is absent or not a number.
								long freq=findTestFrequency(line);
								// Example: "-enable_logs yes -..." sets debugflg and csvflg to
								// "true", and that csvflg goes into this line's csvFlag entry
								// below.
								degflg=findDebugflag(line);
								if(!degflg.equalsIgnoreCase("notfind")){
									debugflg=degflg;
									csvflg=degflg;
								}
								if(degflg.equalsIgnoreCase("notfind")){
									debugflg="";
									degflg="";
									csvflg="false";
								}


								// Tainted flag, filter, minimum percent and top-N are parsed only
								// for NetFlow lines, so HDX and Web routers get no entries in
								// those sections.
								if(type == ComponentType.NETFLOW){
									String processTainted = findTaintedFlag(line);
									// Keeps the first value that is not "no". For example, "no"
									// then "yes" ends as "yes", and "yes" then "no" stays "yes".
									if(taintedFlag.containsKey(newRouter)){
										if(taintedFlag.get(newRouter).equals("no")){
											taintedFlag.put(newRouter, processTainted);
										}
									}else{
										taintedFlag.put(newRouter, processTainted);
									}
									findFilterOption(line);
									//find minimum_percent
									findMinimumPercentageValue(line);
									//Report Top N flows
									findTopNFlows(line);

								}
								String clusterIp = findClusterIp(line);
								if(clusterIp!=null && clusterIp.length()!=0){
									managedEntries.put(newRouter+"#"+type, "collector.component."+newRouter+clusterIp+"#"+type+" "+freq);
								}else{
									managedEntries.put(newRouter+"#"+type, "collector.component."+newRouter+"#"+type+" "+freq);
								}
								csvFlag.put(newRouter+"#"+type, "write_actual_"+type+"_csv_data_for_"+newRouter+"= "+csvflg);
								// Each matched line overwrites the router's rate, so the last line
								// for a router decides; lines without sampling enabled store
								// "none".
								if(isSamplingEnabled(line))//Capture Sampling Rate If Sampling is enabled
									samplingRate.put(newRouter, getSamplingRate(line));
								else
									samplingRate.put(newRouter,"none");
							}
						}
					}
				}

			}catch(Exception rw) {
				// An exception, from the ini read or from a parse helper that does not catch it,
				// abandons only the rest of this subject.
				rw.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns "#" plus the -cluster_ips value, with each "|" turned into "~&~". It returns "" when
	 * the flag is absent, sits at the line start, is none or null, or has no "-" after it, because
	 * that substring exception is caught.
	 */
	private String findClusterIp(String line) {
		try{
			if(line.indexOf("-cluster_ips")>0){
				// 12 is the length of "-cluster_ips". The value ends at the next "-", so a value
				// containing "-" is cut short there.
				String temp = line.substring(line.indexOf("-cluster_ips")+12);
				String clusterIps = temp.substring(0, temp.indexOf("-")).trim();

				if ((clusterIps== null) || clusterIps.equalsIgnoreCase("none")||clusterIps.equalsIgnoreCase("null")){
					return "";
				}
				clusterIps = clusterIps.replaceAll("\\|", "~&~");
				return "#"+clusterIps;

			}
			return "";
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Recreates all per-router maps first, so nothing parsed by a previous call carries into this
	 * one. The exclude sets and the debug flag fields are not reset.
	 */
	public void Update(String previousModifiedTime){	
		try{
			isEnabledKeySiteTest=new HashMap<String,String>();
			excludedSrcmap=new HashMap<String,String>();
			excludedDstmap=new HashMap<String,String>();
			minpercentmap=new HashMap<String,String>();
			filterbytrafficmap=new HashMap<String, String>();
			excludedInterfacemap=new HashMap<String, String>();
			topNmap=new HashMap<String, String>();
			managedEntries=new HashMap<String,String>();
			taintedFlag=new HashMap<String,String>();
			csvFlag=new HashMap<String,String>();
			samplingRate=new Hashtable<String,String>();
			File f=new File(eg_agentsFile);
			// A missing eg_agents.ini, or one that is a directory, returns without recording a
			// time, so previousModifiedTime keeps its prior value.
			if( !(f.exists()) || (f.isDirectory())) return;
			else{
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String  lastModifiedTime=sdf.format(f.lastModified());
				// Compares the formatted timestamps as strings. When eg_agents.ini is not newer
				// than the given time, nothing is re-read or rewritten, but the time is still
				// recorded. The year-first format sorts a later time after an earlier one. With
				// main's "0", any "yyyy/..." string sorts after it, so the first call always rewrites.
				if(lastModifiedTime.compareTo(previousModifiedTime)<=0){
					this.previousModifiedTime=lastModifiedTime;
					return;
				}
				this.previousModifiedTime=lastModifiedTime;
				// The ini is parsed only after the time check, so an unchanged file costs just the
				// modification-time lookup.
				eg_agentsIni = new IniFile(eg_agentsFile, true);
				subjects = eg_agentsIni.getSubjects();
				ArrayList<String> netflowTestList = new ArrayList<String>();
				netflowTestList.add("TopSourceTest");
				netflowTestList.add("TopDestTest");
				netflowTestList.add("TopConverTest");
				netflowTestList.add("TopApplicationTest");
				netflowTestList.add("TopSitesTest");
				netflowTestList.add("SpecificSrcTest");
				netflowTestList.add("SpecificDestTest");
				// The NetFlow scan runs first and serverSampling.properties is written right after
				// it, so rates gathered by the later HDX and Web scans do not reach that file.
				findManagedComponents(netflowTestList, ComponentType.NETFLOW);
				//Write Sampling Rate Of All Device
				updateSamplingPropertyFile();
				ArrayList<String> HDXTests = new ArrayList<String>();
				HDXTests.add("AFHDXAppsTest");
				HDXTests.add("AFHDXChannelTest");
				HDXTests.add("AFHDXActDsktpTest");
				HDXTests.add("AFHDXDsktpLoginTest");
				HDXTests.add("AFHDXDsktpUsersTest");
				HDXTests.add("AFHDXGatewayTest");
				HDXTests.add("AFHDXLicenseTest");
				HDXTests.add("AFHDXActUsersTest");
				HDXTests.add("AFHDXUsrAgntTest");
				HDXTests.add("AFHDXUsersTest");
				HDXTests.add("AFHDXLoginsTest");
				findManagedComponents(HDXTests, ComponentType.HDX_APPFLOW);
				ArrayList<String> WebTests = new ArrayList<String>();
				WebTests.add("AfNsWebHttpReqTest");
				WebTests.add("AfNsWebHttpRespTest");
				WebTests.add("AfNsWebUserAgntTest");
				WebTests.add("AfNsWebDevicesTest");
				WebTests.add("AfNsWebOsTest");
				WebTests.add("AfNsWebAppTest");
				WebTests.add("AfNsWebServersTest");
				WebTests.add("AfNsWebClientTest");
				WebTests.add("AfNsWebURLsTest");
				WebTests.add("AfNsWebVIPTest");
				WebTests.add("AfNsWebProtTest");
				findManagedComponents(WebTests,ComponentType.WEB_APPFLOW);
				String srcExc="ip.source.excludes";
				String dstExc="ip.dst.excludes";
				// NetFlow.properties is written once, after all three scans, so it holds entries
				// from every component type.
				updateFile(srcExc, dstExc);
			}
		}catch(Exception e){
			// Failures are printed, not rethrown. A failure after the time check leaves
			// previousModifiedTime already set to the file's time.
			e.printStackTrace();
		}
	}
	private String findTheRouter(String line) {
		try{
			String subLine = line.substring(line.indexOf("-host")+5).trim();
			String router = subLine.substring(0, subLine.indexOf(" "));
			InetAddress  routerIP = null;
			try{
				routerIP = InetAddress.getByName(router);
				router = routerIP.toString().substring(routerIP.toString().indexOf("/")+1);
			}catch (UnknownHostException e2){
				System.err.println("unknown host '"+router+"' in eg_agents.ini entry");
				return null;
			}
			return router;
		}catch(Exception ee){
			if (Collector.debug) System.err.println(ee+" - Occured while reading router ip address from eg_agents.ini");
			ee.printStackTrace();
		}
		return null;
	}
	private void findExcludeSrcDst(String line) {
		try{
			if(line.indexOf("-Exclude_Sources")>0){
				// 17 skips the 16-character flag and one more character.
				String excldSrc = line.substring(line.indexOf("-Exclude_Sources")+17, line.indexOf("-Exclude_Destinations")).trim();
				if ((excldSrc!= null) && !(excldSrc.equalsIgnoreCase("none")||excldSrc.equalsIgnoreCase("null"))){
					excldSrc=excldSrc.replace("|", ",");
					excludedSrcSet.add(excldSrc);
					excludedSrcmap.put(newRouter, excldSrc);
				}
				else if((excldSrc== null) || excldSrc.equalsIgnoreCase("none")||excldSrc.equalsIgnoreCase("null")) excludedSrcmap.put(newRouter, "");
			}
			if(line.indexOf("-Exclude_Destinations")>0){
				// 22 likewise skips the 21-character flag and one more character.
				String excldDst = line.substring(line.indexOf("-Exclude_Destinations")+22, line.indexOf("-Exclude_Interfaces")).trim();
				if ((excldDst!= null) && !(excldDst.equalsIgnoreCase("none")||excldDst.equalsIgnoreCase("null"))){
					excldDst=excldDst.replace("|", ",");
					excludedDstSet.add(excldDst);
					excludedDstmap.put(newRouter, excldDst);
				}
				else if((excldDst== null)|| excldDst.equalsIgnoreCase("none")||excldDst.equalsIgnoreCase("null")) excludedDstmap.put(newRouter, "");
			}
		}catch(StringIndexOutOfBoundsException sioe){
			if (Collector.debug) System.err.println("StringIndexOutOfBoundsException occured while reading value for Exclude_Sources/Exclude_Destinations from eg_agents.ini");
			sioe.printStackTrace();
		}
	}
	/**
	 * Parses the text from after "-egMeasPeriod" (13 characters) up to the last comma of the line
	 * as seconds; "-egMeasPeriod 600," gives 600. Only NumberFormatException is caught, so a line
	 * whose last comma comes before the flag throws to findManagedComponents.
	 */
	private long findTestFrequency(String line) {
		if(line.indexOf("-egMeasPeriod")>0){
			String mPeriod = line.substring(line.indexOf("-egMeasPeriod")+13, line.lastIndexOf(",")).trim();
			try{
				return Long.parseLong(mPeriod);
			}catch(NumberFormatException nfe) {
				if (Collector.debug) System.err.println("NumberFormatException occured while fetching test frequency from eg_agents.ini entry '"+line+"', by default setting 300 secs in netflow property");
				nfe.printStackTrace();
				return 300;
			}
		}else{
			return 300;
		}
	}
	/**
	 * Returns "true" for yes or true (any case) after "-enable_logs", "false" for any other value,
	 * and "notfind" when the flag is absent. The value ends at the next "-"; a missing "-" throws
	 * before the try, out to the caller.
	 */
	private String findDebugflag(String line) {
		if(line.indexOf("-enable_logs")>0){
			String temp = line.substring(line.indexOf("-enable_logs")+12);
			String dbgfgstr = temp.substring(0, temp.indexOf("-")).trim();
			try{
				if(dbgfgstr.equalsIgnoreCase("yes")|| dbgfgstr.equalsIgnoreCase("true"))
					return "true";
				else 
					return "false";
			}catch(Exception nfe) {
				if (Collector.debug) System.err.println("Exception occured while fetching Enable debug  from eg_agents.ini entry '"+line+"', by default setting is false in netflow property");
				nfe.printStackTrace();
				return "false";
			}
		}else{
			return "notfind";
		}
	}
	//filter option information
	private void findFilterOption(String line) {
		try{
			if(line.indexOf("-Filter_by")> 0){
				// 10 is the length of "-Filter_by", and the value ends at "-Minimum_percent". Only
				// "Traffic_percentage" gives "true", and any other value gives "false". A missing
				// flag or a parse failure gives "true".
				String filterBy = line.substring(line.indexOf("-Filter_by")+10, line.indexOf("-Minimum_percent")).trim();
				if ((filterBy!= null) && filterBy.equals("Traffic_percentage"))
					filterbytrafficmap.put(newRouter,"true");
				else
					filterbytrafficmap.put(newRouter,"false");
			}
			else
				filterbytrafficmap.put(newRouter,"true");
		}catch(Exception e) {
			if (Collector.debug) System.err.println("Exception occured while fetching value for filter_by_traffic_percentage/filter_by_bandwidth_utilized from eg_agents.ini\nSetting default value as \"filter_by_traffic_percentage = true\"");
			e.printStackTrace();
			filterbytrafficmap.put(newRouter,"true");
		}
	}
	/**
	 * The value lies between "-Minimum_percent" (16 characters) and "-Report_Top_N_Flows" and
	 * passes through Double, so "5" becomes "5.0". A parse failure or a missing end marker stores
	 * "3.0". An absent flag stores nothing and leaves the router out of section 10.
	 */
	private void findMinimumPercentageValue(String line){
		try{
			if(line.indexOf("-Minimum_percent")>0){
				String minPercentStr = line.substring(line.indexOf("-Minimum_percent")+16, line.indexOf("-Report_Top_N_Flows")).trim();
				double minPercent = Double.parseDouble(minPercentStr);
				minpercentmap.put(newRouter, String.valueOf(minPercent));
			}
		}catch(Exception e)	{
			if (Collector.debug) System.err.println("Exception occured while fetching value for minimum_percent from eg_agents.ini,Setting default minimum percent as 3 %");
			minpercentmap.put(newRouter, "3.0");
		}
	}

	// Report top N flows
	private void findTopNFlows(String line){
		try{
			if(line.indexOf("-Report_Top_N_Flows")>0){
				// 19 and 24 are the lengths of the two flag names. The drill-down value ends at
				// the first "-Exclude" anywhere in the line.
				String topN = line.substring(line.indexOf("-Report_Top_N_Flows")+19, line.indexOf("-Show_dd_for_Top_N_Flows")).trim();

				String topNdd = line.substring(line.indexOf("-Show_dd_for_Top_N_Flows")+24, line.indexOf("-Exclude")).trim();

				int reportLimit = 2*Integer.parseInt(topN)*Integer.parseInt(topNdd);
				topNmap.put(newRouter, String.valueOf(reportLimit));
			}
		}catch(Exception e)	{

			e.printStackTrace();
			System.err.println("Exception occured while fetching value for Report_Top_N_Flows from eg_agents.ini, Setting default value as 5");
			topNmap.put(newRouter,"20");
		}
	}

	/**
	 * Returns the text after "-Process_tainted_packets" up to the next "-", as written (for
	 * example "yes"). It returns "no" when the flag is absent, sits at the line start, or cannot
	 * be cut out.
	 */
	private String findTaintedFlag(String line) {
		try{
			String prefix = "-Process_tainted_packets";
			String process ; 
			if(line.indexOf(prefix)>0){
				int prefix_len = prefix.length();
				String subLine = line.substring(line.indexOf(prefix)+prefix_len).trim();
				process = subLine.substring(0, subLine.indexOf("-")).trim();
			}
			else{
				if (Collector.debug) System.err.println("process_tainted_packets flag not found in '"+line+"' in eg_agents.ini, setting flag as false");
				process = "no" ;
			}
			return process ; 
		}catch(Exception ee){
			if (Collector.debug) System.err.println(ee+" - Occured while reading process_tainted_packets flag from eg_agents.ini, setting flag as false");
			ee.printStackTrace();
		}
		return "no" ;
	}
	/**
	 * For a value holding "#", each "|" part is cut at its first "#", so "eth0#1|eth1#2" becomes
	 * "eth0,eth1," with a trailing comma; otherwise "|" simply becomes ",". none or null stores
	 * "", and an absent flag stores nothing. Reassigning the local line does not change the
	 * caller's string.
	 */
	private void findinclexclInterfaces(String line) {
		try{
			if(line.indexOf("-Exclude_Interfaces")>0){
				line = line.substring(line.indexOf("-Exclude_Interfaces")+19, line.length());
				String excldIntrfc = line.substring(0,line.indexOf("-")).trim();
				if ((excldIntrfc!= null) && !(excldIntrfc.equalsIgnoreCase("none") || excldIntrfc.equalsIgnoreCase("null"))){
					if(excldIntrfc.contains("#")){
						String[] excldIntrfcs = excldIntrfc.split("\\|");
						excldIntrfc = "";
						for(String str:excldIntrfcs){
							excldIntrfc = excldIntrfc + str.split("#")[0] + ",";    
						}   
					}
					else
						excldIntrfc = excldIntrfc.replace("|", ",");
					excludedInterfacemap.put(newRouter, excldIntrfc);
				}
				if((excldIntrfc== null) || excldIntrfc.equalsIgnoreCase("none") || excldIntrfc.equalsIgnoreCase("null")) 
					excludedInterfacemap.put(newRouter, "");
			}
		}catch(StringIndexOutOfBoundsException sioe){
			if (Collector.debug) System.err.println("StringIndexOutOfBoundsException occured while reading value for Exclude_INTERFACE/Include_INTERFACE from eg_agents.ini");
			sioe.printStackTrace();
		}
	}
	/**
	 * Loads the current NetFlow.properties, then builds the whole replacement text section by
	 * section. Fixed settings keep a non-empty existing value or fall back to a default, and
	 * per-router sections come from the maps the scans filled. Any exception before the write,
	 * including a missing NetFlow.properties on load, leaves the file untouched. HashMap order is
	 * unspecified, so per-router lines may come out in a different order on each run.
	 */
	private void updateFile(String exclude_src,String exclude_dst) throws IOException {
		FileOutputStream os = null;
		StringBuilder sb=new StringBuilder();
		try{
			Properties props = new Properties();
			try (FileReader reader = new FileReader(NetflowPropertyFile)) {
				props.load(reader);
			}
			sb.append(System.lineSeparator()+
					"#" );
			sb.append("# The configuration file for eG NetFlow Collector"+ System.lineSeparator()+
					"### 1. The network settings"+ System.lineSeparator()+
					"# UDP port number"+ System.lineSeparator()+"#"+ System.lineSeparator());
			// Each fixed setting follows this pattern: a missing or empty value is replaced by the
			// default in the else branch, here 9996.
			String bindport = props.getProperty("net.bind.port");
			if(bindport!=null && !bindport.equals(""))
				sb.append("net.bind.port ="+bindport);
			else
				sb.append("net.bind.port = 9996");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 2. UDP Socket receive buffer size"+System.lineSeparator()+"#"+System.lineSeparator());
			String buffersize = props.getProperty("net.receive.buffer.size");
			if(buffersize!=null && !buffersize.equals(""))
				sb.append("net.receive.buffer.size ="+buffersize);
			else
				sb.append("net.receive.buffer.size =102400");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 3. Include/ Exclude IPs from processing (will be modified by netflow Agent)"+System.lineSeparator()+"#");
			//For Specific Router
			Set<String> srcRouters = excludedSrcmap.keySet();
			Iterator<String> srcIt=srcRouters.iterator();
			sb.append(System.lineSeparator());        
			for(String s:srcRouters){       
				// Include lists are not read from eg_agents.ini, so the value already in the file
				// is carried over or left empty.
				String includes = props.getProperty("ip.source.includes_for_"+s);
				if(includes!=null && !includes.equals(""))
					sb.append("ip.source.includes_for_"+s+"="+includes);
				else
					sb.append("ip.source.includes_for_"+s+"="); 
				sb.append(System.lineSeparator());	
			}
			for(String s:srcRouters){
				String includes = props.getProperty("ip.dst.includes_for_"+s);
				if(includes!=null && !includes.equals(""))
					sb.append("ip.dst.includes_for_"+s+"="+includes);
				else
					sb.append("ip.dst.includes_for_"+s+"=");
				sb.append(System.lineSeparator());	
			}
			while(srcIt.hasNext()){
				String ele=srcIt.next();
				String line=exclude_src+"_"+"for"+"_"+ele+"="+excludedSrcmap.get(ele);
				sb.append(System.lineSeparator());
				sb.append(line);	
			}
			// Uses excludedDstmap's own keys, which can include routers whose line had
			// -Exclude_Destinations but no -Exclude_Sources.
			Set<String> dstRouters = excludedDstmap.keySet();
			Iterator<String> dstIt=dstRouters.iterator();
			while(dstIt.hasNext()){
				String ele=dstIt.next();
				String line=exclude_dst+"_"+"for"+"_"+ele+"="+excludedDstmap.get(ele);
				sb.append(System.lineSeparator());
				sb.append(line);	
			}
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator());
			String ip2ipcnvert = props.getProperty("flow.ip2ipsConvert");
			if(ip2ipcnvert !=null && !ip2ipcnvert.equals(""))
				sb.append("flow.ip2ipsConvert = "+ip2ipcnvert);
			else
				sb.append("flow.ip2ipsConvert = true");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 4. The collector control"+System.lineSeparator()+
					"# A warning will be written to collector.log when the queue length exceeds this limit"+System.lineSeparator()+
					"#"+System.lineSeparator());
			String collectorQueueLen = props.getProperty("flow.collector.max_queue_length");
			if(collectorQueueLen!=null && !collectorQueueLen.equals(""))
				sb.append("flow.collector.max_queue_length = "+collectorQueueLen);	
			else
				sb.append("flow.collector.max_queue_length = 100000");	
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 5. Frequency in which statistics messages[Pkts received/ Processed] are updated to collector.log"+System.lineSeparator()+
					"# interval - number+suffix: h - hours, m - minutes, s (or none) - seconds"+System.lineSeparator()+
					"#"+System.lineSeparator());
			String statisticsInterval = props.getProperty("flow.collector.statistics.interval");
			if(statisticsInterval!=null && !statisticsInterval.equals(""))
				sb.append("flow.collector.statistics.interval = "+statisticsInterval);	
			else
				sb.append("flow.collector.statistics.interval = 10m");	
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 6. Collector configuration file check period"+System.lineSeparator()+
					System.lineSeparator()+"#"+System.lineSeparator());
			String cnfigRecheckPeriod = props.getProperty("flow.collector.config_recheck_period");
			if(cnfigRecheckPeriod!=null && !cnfigRecheckPeriod.equals(""))
				sb.append("flow.collector.config_recheck_period = "+cnfigRecheckPeriod);	
			else
				sb.append("flow.collector.config_recheck_period = 2m");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 7. Collector threads"+System.lineSeparator()+"#"+System.lineSeparator());
			String collecThreads = props.getProperty("flow.collector.collector.thread");
			if(collecThreads!=null && !collecThreads.equals(""))
				sb.append("flow.collector.collector.thread = "+collecThreads);	
			else
				sb.append("flow.collector.collector.thread = 2");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 8. NetFlow versions that will be processed"+System.lineSeparator()+"# (true/yes/on/enable/rulez "+"or false/no/off/disable/suxx)"+System.lineSeparator()+"#"+System.lineSeparator());
			String isEnabledV5 = props.getProperty("flow.collector.V5.enabled");
			String isEnabledV9 = props.getProperty("flow.collector.V9.enabled");
			String isEnabledV10 = props.getProperty("flow.collector.V10.enabled");
			if(isEnabledV5!= null && !isEnabledV5.equals(""))
				sb.append("flow.collector.V5.enabled = "+isEnabledV5);
			else
				sb.append("flow.collector.V5.enabled = true");
			sb.append(System.lineSeparator());
			if(isEnabledV9!= null && !isEnabledV9.equals(""))
				sb.append("flow.collector.V9.enabled = "+isEnabledV9); 
			else
				sb.append("flow.collector.V9.enabled = true");
			sb.append(System.lineSeparator());

			if(isEnabledV10!= null && !isEnabledV10.equals(""))
				sb.append("flow.collector.V10.enabled = "+isEnabledV10);  
			else
				sb.append("flow.collector.V10.enabled = true");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");

			sb.append(System.lineSeparator()+"### 9. If true, The NetFlow records will be filtered by percentage of traffic consumption Otherwise "+
					"Netflow records will be filtered by bandwidth consumption"+System.lineSeparator()+"#");
			// Every NetFlow router has an entry here, either true or false.
			Set<String> filterbytrafficset = filterbytrafficmap.keySet();
			Iterator<String> ftiterator = filterbytrafficset.iterator();
			while(ftiterator.hasNext()){
				String ele=ftiterator.next();
				String line="filter_by_traffic_percentage_for_"+ele+"="+filterbytrafficmap.get(ele);
				sb.append(System.lineSeparator());
				sb.append(line);	
			}
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+ "## 10. A FlowRecord will be processed by eG agent, only if it consumes more traffic/Bandwidth"+
					" (depends on above input) than specified minimum_percent"+System.lineSeparator()+"#");
			Set<String> minperset = minpercentmap.keySet();
			Iterator<String> minperiter = minperset.iterator();
			while(minperiter.hasNext()){
				String ele=minperiter.next();
				String line="minimum_percent_for_"+ele+"="+minpercentmap.get(ele);
				sb.append(System.lineSeparator());
				sb.append(line);	
			}
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 11. Maximum number of csv files should be retained"+System.lineSeparator()+
					"# These inputs will be"+
					" considered only when csv flag is set to true in this file for each component. Look at 13th "+
					"section, 'write_actual_NETFLOW_csv_data_for_' flag)"+System.lineSeparator());
			String csvFi_retnCount = props.getProperty("csv_file_retention_count");
			String maxFlowRcds = props.getProperty("csv_max_flow_record_per_file");
			if(csvFi_retnCount!=null && !csvFi_retnCount.equals(""))
				sb.append("csv_file_retention_count = "+csvFi_retnCount);
			else
				sb.append("csv_file_retention_count = 10");
			sb.append(System.lineSeparator());
			if(maxFlowRcds!=null && !maxFlowRcds.equals(""))
				sb.append("csv_max_flow_record_per_file = "+maxFlowRcds);
			else
				sb.append("csv_max_flow_record_per_file = 9999");
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 12. Enable/Disable Debugs"+System.lineSeparator()+"# Only when this flag is true, netflowerr "+"and netflowout will get written"+System.lineSeparator());
			// When no line had enable_logs and the file has no value, the else branch below writes
			// an empty value.
			String debug = props.getProperty("enable_collector_debug");
			// keep the existing value when eg_agents.ini has no enable_logs setting,
			// otherwise write the flag taken from eg_agents.ini
			if(debug !=null && !debug.equals("") && debugflg.equals("")){
				sb.append("enable_collector_debug ="+debug);
			}
			else  sb.append("enable_collector_debug = " +debugflg);
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 13. Writing logger for HDX Appflow Format:\"MM/dd/yyyy HH:mm:ss\""+System.lineSeparator());
			String starttime = props.getProperty("logger.startTime");
			if(starttime!=null && !starttime.equals(""))
				sb.append("logger.startTime = "+starttime);
			else
				sb.append("logger.startTime =");
			sb.append(System.lineSeparator());
			String endtime = props.getProperty("logger.endTime");
			if(endtime!=null && !endtime.equals(""))
				sb.append("logger.endTime = "+endtime);
			else
				sb.append("logger.endTime=");
			sb.append(System.lineSeparator());


			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 14.write_actual_NETFLOW_csv_data_for_ Flag to control whether actual data in csv format has to be"+
					" written or not"+System.lineSeparator()+
					"#");
			if(csvFlag.size()>0){
				for(String c : csvFlag.values()){
					sb.append(System.lineSeparator());
					String prop = c.substring(0,c.indexOf("=")).trim();
					String outp = props.getProperty(prop);
					// keep the existing write_actual_..._csv_data_for_ value when eg_agents.ini has no enable_logs setting,
					// otherwise write the flag derived from eg_agents.ini
					if(outp!=null && degflg.equals(""))
						sb.append(prop+" ="+outp);
					else
						sb.append(c);
				}
			}
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 15.Exclude and Include Interfaces from processing"+System.lineSeparator()+"#");
			// Only routers whose line had -Exclude_Interfaces appear; their include values are
			// carried over from the file as in section 3.
			Set<String> excludedInterfaceset=excludedInterfacemap.keySet();
			Iterator<String> excluInterIterator=excludedInterfaceset.iterator();
			sb.append(System.lineSeparator());	
			for(String s:excludedInterfaceset){
				String includes = props.getProperty("interface_includes_for_"+s);
				if(includes!=null && !includes.equals("")){
					sb.append("interface_includes_for_"+s+"="+includes);
					sb.append(System.lineSeparator());	
				}else{
					sb.append("interface_includes_for_"+s+"=");
					sb.append(System.lineSeparator());	
				}

			}
			while(excluInterIterator.hasNext()){
				String ele=excluInterIterator.next();
				String line="interface_excludes_for_"+ele+"="+excludedInterfacemap.get(ele);
				sb.append(line);
				sb.append(System.lineSeparator());	
			}

			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 16. Flag to decide if tainted packets from the device are to be processed or not"+System.lineSeparator()+"#");
			// The tainted flags by parsing eg_agent file per host and then added to the NetFlow properties
			for(Map.Entry<String,String> t : taintedFlag.entrySet() ){
				sb.append(System.lineSeparator());    
				sb.append("process_tainted_packets_for_");
				sb.append(t.getKey());
				sb.append("=");
				sb.append(t.getValue());
			}
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 17. Report for top n flows to dat file per interfaces  "+System.lineSeparator()+"#");
			// Report limits computed per host from eg_agent file
			for(Map.Entry<String,String> t : topNmap.entrySet() ){
				sb.append(System.lineSeparator());    
				sb.append("report_limit_for_");
				sb.append(t.getKey());
				sb.append("=");
				sb.append(t.getValue());
			}
			sb.append(System.lineSeparator()); 
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 18. Key Sites Enabled Component"+System.lineSeparator()+"#");
			
			// Values here are only "true" or "false"; the empty check maps "" to "false".
			for(Map.Entry<String, String> t : isEnabledKeySiteTest.entrySet()){
				sb.append(System.lineSeparator());
				sb.append("KeySite_Enabled_");
				sb.append(t.getKey());
				sb.append("=");
				sb.append(t.getValue().equals("")?"false":t.getValue());
			}
			sb.append(System.lineSeparator()); 

			//Office365 traffic
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 19. Office 365 traffic"+System.lineSeparator()+"#");
			sb.append(System.lineSeparator());	
			// Office 365 and Interchange Address flags are not taken from eg_agents.ini: an
			// existing value is kept per router, and "false" is written otherwise.
			for(String s:srcRouters){
				String includes = props.getProperty("Show_Office365_Traffic_"+s);
				if(includes!=null && !includes.equals("")){
					sb.append("Show_Office365_Traffic_"+s+"="+includes);
					sb.append(System.lineSeparator());	
				}else{
					sb.append("Show_Office365_Traffic_"+s+"=false");
					sb.append(System.lineSeparator());	
				}

			}

			//Interchange address
			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator() +
					"### 20. Interchange Address"+System.lineSeparator()+"#");
			sb.append(System.lineSeparator());	
			for(String s:srcRouters){
				String swap = props.getProperty("InterchangeAddress_for_"+s);
				if(swap!=null && !swap.equals("")){
					sb.append("InterchangeAddress_for_"+s+"="+swap);
					sb.append(System.lineSeparator());	
				}else{
					sb.append("InterchangeAddress_for_"+s+"=false");
					sb.append(System.lineSeparator());	
				}
			}

			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+
					"### 21. Maximum number of packets (As Is Data) in log");
			sb.append(System.lineSeparator()+"#"+System.lineSeparator());
			String packts_retnCount = props.getProperty("max_packets_write_count_in_log");
			if(packts_retnCount!=null && !packts_retnCount.equals(""))
				sb.append("max_packets_write_count_in_log = "+packts_retnCount);
			else
				sb.append("max_packets_write_count_in_log = 250");
			sb.append(System.lineSeparator());

			sb.append(System.lineSeparator()+"#");
			sb.append(System.lineSeparator()+"### 22. Managed NetFlow Components"+System.lineSeparator()+"#");
			// Each entry is written as "key value"; in properties syntax the space separates them,
			// so the key is collector.component.<router>[#clusters]#<type> and the value is the
			// frequency.
			for(String r : managedEntries.values()){
				sb.append(System.lineSeparator());
				sb.append(r);
			}


			// Opening the stream truncates the file, which happens only after the text is
			// complete; getBytes uses the platform default charset.
			os = new FileOutputStream(NetflowPropertyFile);
			os.write(sb.toString().getBytes());
		}catch (Exception e){
			e.printStackTrace();
		}
		finally{
			// An IOException from close escapes this method and is printed by Update's catch.
			if(os!=null)
				os.close();
		}
	}

	/**
	 * True only when the text after the first "-Sampling" up to the next "-" is yes or true, in
	 * any case. An absent flag, a flag at the line start, or a missing "-" gives false.
	 */
	private boolean isSamplingEnabled(String line){
		try{
			String prefix = "-Sampling";
			String isSampled;
			if(line.indexOf(prefix) > 0){
				int prefix_len = prefix.length();
				String subLine  =   line.substring(line.indexOf(prefix) + prefix_len).trim();
				isSampled = subLine.substring(0,subLine.indexOf("-")).trim();
			}
			else{
				return false;
			}
			if(isSampled.equalsIgnoreCase("yes") || isSampled.equalsIgnoreCase("true"))
				return true;
			else 
				return false;
		}catch(Exception e){
			if (Collector.debug) System.err.println("Exception occured while reading Sampling flag from eg_agents.ini,Setting Sampling = false");
			return false;
		}

	}
	/**
	 *Get Sampling Rate From Eg_Agent File According to eG User 
	 *returns the integer x of "1 out of x packets" as a string, "1" if not set or invalid
	 **/
	private String getSamplingRate(String line){
		try{
			String prefix = "-Sampling_rate_(1_out_of_x_packets)";
			// "<= 0" also treats a flag at the very start of the line as absent.
			if(line.indexOf(prefix) <= 0){     
				return "1";
			}else{
				int prefix_len = prefix.length();
				String subLine  =   line.substring(line.indexOf(prefix) + prefix_len).trim();
				String samRate  =   subLine.substring(0,subLine.indexOf("-")).trim();
				// Parsing normalises the value: "0100" gives "100", and text that is not an
				// integer falls to the catch and gives "1".
				return Integer.parseInt(samRate)+"";         
			}
		}catch(Exception e){
			if (Collector.debug) System.err.println("Exception occured while getting SamplingRate from eg_agents.ini,Setting Sampling Rate = 1");
			return "1";
		}
	}
	/**
	 * Write serverSampling Rate For Each Device
	 */
	Properties property = new Properties();
	/**
	 * The path ends with "/" so the file name can be appended directly.
	 */
	String serverSamplingFilePath = eGAgentInstallDir+"/NetFlow/config/";
	private void updateSamplingPropertyFile(){
		try {
			File propFileDir = new File(serverSamplingFilePath);
			if(!Files.exists(propFileDir.toPath()))
				Files.createDirectory(propFileDir.toPath());
			String samplingFile=serverSamplingFilePath+"serverSampling.properties";
			File propFile = new File(samplingFile);
			if(!propFile.exists())
				propFile.createNewFile();
			InputStream propIn = new FileInputStream(propFile);
			property.load(propIn);
			propIn.close();
			if(samplingRate.size()>0){
				// Replaces all entries with samplingRate, the routers of this Update.
				property.clear();
				Enumeration<String> routers  =  samplingRate.keys();
				while(routers.hasMoreElements()){
					String rIp = routers.nextElement();
					String sRate =  samplingRate.get(rIp);
					property.setProperty(rIp, sRate);
				}
				OutputStream propOut = new FileOutputStream(samplingFile);
				property.store(propOut, "NetFlow Server Sampling [Decided By User]");	
				propOut.close();
			}
		}      
		catch (IOException io) {
			System.err.println("IO Exception:"+io);
		} 
	}

	/**
	 * Time string in "yyyy/MM/dd HH:mm:ss" form recorded by the last Update that reached its time
	 * check, or "" if none has.
	 */
	public String getPreviousModifiedTime(){
		return previousModifiedTime;
	}
	/**
	 * Runs a single update and returns; nothing here re-checks eg_agents.ini afterwards.
	 */
	public static void main(String[] args){
		UpdateNetflowProperty unp=new UpdateNetflowProperty();
		unp.Update("0");	
	}
}
