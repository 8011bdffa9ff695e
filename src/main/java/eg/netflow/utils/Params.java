/*
 * Static helpers for a flow collector that filter flows, resolve addresses to named sites and keep
 * per-site traffic totals. Filter lists live in HostIpIncExc, keyed by exporter address; positions
 * 0 to 3 of each entry hold source excludes, source includes, destination excludes and destination
 * includes. compareIpToSites first calls readNetflowConfig, which reloads site ranges from the ini
 * file when its modification time moves forward and rebuilds two URL sections from a web endpoint
 * list when the file is over a day old. It then adds octet and packet counts to siteHash, which
 * getKeys lists and getTotalValues drains site by site. A static initializer derives the install
 * directory from where the class was loaded.
 */
package eg.netflow.utils;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.Rule;
import eg.netflow.flow.analyzer.iniReader;
import eg.netflow.flow.collector.Collector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class Params {
	static Logger logger = Logger.getLogger(Params.class.getName());
	/**
	 * Both bounds are read by isAppFlowLoggerEnabled as "MM/dd/yyyy HH:mm:ss" text; a null or
	 * empty bound disables the logger.
	 */
	public static String startTime;
	public static String endTime;
	public static boolean v9TemplateOverwrite = false;
	public static boolean template_refreshFromHD = false;

	/**
	 * Returns true when ip matches an exclude entry for the given direction of hostIp. An unknown
	 * host, an unknown attribute or a missing list gives false. Its working lists are the class's
	 * static fields, reset on each call rather than held in locals.
	 */
	public static boolean isExcludes(final String ip, final String attribute, String hostIp) {
		String[] excludes = null;
		ipSrcExcludes = null;
		ipDstExcludes = null;
		try {
			if (HostIpIncExc.keySet().contains(hostIp)) {
				ipSrcExcludes = HostIpIncExc.get(hostIp).get(0);
				ipDstExcludes = HostIpIncExc.get(hostIp).get(2);
				if (attribute.equalsIgnoreCase("Source_Exclude")) {
					excludes = ipSrcExcludes;
				} else if (attribute.equalsIgnoreCase("Destination_Exclude")) {
					excludes = ipDstExcludes;
				}
				if (excludes == null)
					return false;
				singleIP = new ArrayList<String>();
				ipRange = new ArrayList<String>();
				ipGroup = new ArrayList<String>();
				if (excludes != null) {
					for (int i = 0; i < excludes.length; i++) {
						String str = excludes[i];
						if (str.indexOf("-") > 0) {
							ipRange.add(str);
						} else if (str.indexOf("*") > 0) {
							ipGroup.add(str);
						} else
							singleIP.add(str);
					}
				}
				if (!singleIP.isEmpty()) {
					for (String st : singleIP) {
						if (compareIP(st, ip)) {
							return true;
						}
					}
				}
				if (!ipGroup.isEmpty()) {
					for (String st : ipGroup) {
						if (st != null) {
							st = st.substring(0, st.indexOf("*"));
							if (ip.regionMatches(0, st, 0, st.length())) {
								return true;
							}
						}
					}
				}
				if (!ipRange.isEmpty()) {
					for (String st : ipRange) {
						if (st != null) {
							String startIpaddress = st.substring(0, st.indexOf("-")).trim();
							String endIpaddress = st.substring(st.indexOf("-") + 1, st.length()).trim();
							if (compareIP(startIpaddress, endIpaddress, ip)) {
								return true;
							}
						}
					}
				}
			}
		} catch (java.util.ConcurrentModificationException | NullPointerException e) {
		}
		// Also reached after a NullPointerException or ConcurrentModificationException is caught,
		// so such failures count as not excluded.
		return false;
	}

	/**
	 * Mirrors isExcludes with the opposite default: when the host has no entry, or the chosen
	 * include list is null, every address is included. The lists are rebuilt as locals on each
	 * call.
	 */
	public static boolean isIncludes(final String ip, final String attribute, String hostIp) {
		ipSrcIncludes = null;
		ipDstIncludes = null;
		try {
			if (HostIpIncExc.keySet().contains(hostIp)) {
				ipSrcIncludes = HostIpIncExc.get(hostIp).get(1);
				ipDstIncludes = HostIpIncExc.get(hostIp).get(3);
			}
			ArrayList<String> singleIP = new ArrayList<String>();
			ArrayList<String> ipRange = new ArrayList<String>();
			ArrayList<String> ipGroup = new ArrayList<String>();
			String[] includes = null;
			if (attribute.equalsIgnoreCase("Source_Include")) {
				includes = ipSrcIncludes;
			} else if (attribute.equalsIgnoreCase("Destination_Include")) {
				includes = ipDstIncludes;
			}
			if (includes == null) {
				return true;
			}
			if (includes != null) {
				for (int i = 0; i < includes.length; i++) {
					String str = includes[i];
					if (str.indexOf("-") > 0) {
						ipRange.add(str);
					} else if (str.indexOf("*") > 0) {
						ipGroup.add(str);
					} else
						singleIP.add(str);
				}
			}
			if (!singleIP.isEmpty()) {
				for (String st : singleIP) {
					if (compareIP(st, ip)) {
						return true;
					}
				}
			}
			if (!ipGroup.isEmpty()) {
				for (String st : ipGroup) {
					st = st.substring(0, st.indexOf("*"));
					if (ip.regionMatches(0, st, 0, st.length())) {
						return true;
					}
				}
			}
			if (!ipRange.isEmpty()) {
				for (String st : ipRange) {
					String startIpaddress = st.substring(0, st.indexOf("-")).trim();
					String endIpaddress = st.substring(st.indexOf("-") + 1, st.length()).trim();
					if (compareIP(startIpaddress, endIpaddress, ip)) {
						return true;
					}
				}
			}
		} catch (java.util.ConcurrentModificationException | NullPointerException e) {
		}
		// Reached when no entry matched, or after a caught exception, so both cases count as not
		// included.
		return false;
	}

	/**
	 * A host with no include set accepts every interface; otherwise only the listed interface ids
	 * pass.
	 */
	public static boolean isInterfaceInclude(int interfaceId, String hostIp) {
		HashSet<Integer> includeInterfaces = includeInterfaceMap.get(hostIp);
		if (includeInterfaces == null) {
			return true;
		}
		if (includeInterfaces != null && includeInterfaces.contains(interfaceId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A host with no exclude set excludes nothing.
	 */
	public static boolean isInterfaceExclude(int interfaceId, String hostIp) {
		HashSet<Integer> excludeInterfaces = excludeInterfaceMap.get(hostIp);
		if (excludeInterfaces == null) {
			return false;
		}
		if (excludeInterfaces != null && excludeInterfaces.contains(interfaceId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resolves sourceAddr with InetAddress.getByName, which may perform a name lookup for a host
	 * name, then looks up the component set in Collector.componentsManaged. An address missing
	 * from that map yields a null set, and the resulting NullPointerException leaves the answer
	 * false.
	 */
	public static boolean isNetflowComponent(final String sourceAddr) {
		boolean isNetflowComponentEnabled = false;
		try {
			InetAddress address = InetAddress.getByName(sourceAddr);
			Set<ComponentType> enumSet = Collector.componentsManaged.get(address);
			isNetflowComponentEnabled = enumSet.contains(ComponentType.NETFLOW);
		} catch (NullPointerException e) {
		} catch (java.net.UnknownHostException ue) {
			System.out.println("Unknown host exception at " + ue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNetflowComponentEnabled;
	}

	/**
	 * Same lookup as isNetflowComponent, but only NullPointerException and UnknownHostException
	 * are caught here.
	 */
	public static boolean isHDXAppFlowComponent(final String sourceAddr) {
		boolean isAppFlowComponentEnabled = false;
		try {
			InetAddress address = InetAddress.getByName(sourceAddr);
			Set<ComponentType> enumSet = Collector.componentsManaged.get(address);
			isAppFlowComponentEnabled = enumSet.contains(ComponentType.HDX_APPFLOW);
		} catch (NullPointerException e) {
		} catch (java.net.UnknownHostException ue) {
			System.err.println("Unknown host exception at " + ue);
		}
		return isAppFlowComponentEnabled;
	}

	public static boolean isWebAppFlowComponent(final String sourceAddr) {
		boolean isAppFlowComponentEnabled = false;
		try {
			InetAddress address = InetAddress.getByName(sourceAddr);
			Set<ComponentType> enumSet = Collector.componentsManaged.get(address);
			isAppFlowComponentEnabled = enumSet.contains(ComponentType.WEB_APPFLOW);
		} catch (NullPointerException e) {
		} catch (java.net.UnknownHostException ue) {
			System.err.println("Unknown host exception at " + ue);
		}
		return isAppFlowComponentEnabled;
	}

	/**
	 * True only when Collector.debug is set and the current time falls within the start and end
	 * bounds, both ends included. The bounds are parsed in the default time zone; a parse failure
	 * or missing bound gives false. The Calendar round trip yields the same milliseconds as
	 * Date.getTime.
	 */
	public static boolean isAppFlowLoggerEnabled() {
		try {
			if (startTime == null || endTime == null || startTime.length() <= 0 || endTime.length() <= 0) {
				return false;
			}
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			Date startTimeDate = dateFormat.parse(startTime);
			Date endTimeDate = dateFormat.parse(endTime);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startTimeDate);
			long startTimeInLong = calendar.getTime().getTime();
			calendar.setTime(endTimeDate);
			long endTimeInLong = calendar.getTime().getTime();
			long currentTimeInLong = System.currentTimeMillis();
			if (Collector.debug) {
				if (currentTimeInLong >= startTimeInLong && currentTimeInLong <= endTimeInLong) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch (java.text.ParseException e) {
		}
		return false;
	}

	private static boolean compareIP(String startIpaddress, String endIpaddress, String ip) {
		try {
			long startip = ipToLong(InetAddress.getByName(startIpaddress));
			long endip = ipToLong(InetAddress.getByName(endIpaddress));
			long ipl = ipToLong(InetAddress.getByName(ip));
			if ((ipl >= startip) && (ipl <= endip)) {
				return true;
			}
		} catch (UnknownHostException e) {
			logger.error("Configuration Error!! Please configure valid Source/Destination address to exclude");
			return false;
		}
		return false;
	}

	/**
	 * Compares by numeric value after resolution, so two text forms of the same address are
	 * treated as equal.
	 */
	private static boolean compareIP(String entry1, String entry2) {
		long startip;
		long endip;
		try {
			startip = ipToLong(InetAddress.getByName(entry1));
			endip = ipToLong(InetAddress.getByName(entry2));
			if (startip == (endip)) {
				return true;
			}
		} catch (UnknownHostException e) {
			logger.error("Configuration Error!! Please configure valid Source/Destination address to exclude");
			return false;
		}
		return false;
	}

	public static long ipToLong(InetAddress ip) {
		byte[] octets = ip.getAddress();
		long result = 0;
		for (byte octet : octets) {
			result <<= 8;
			result |= octet & 0xff;
		}
		return result;
	}

	public static BigInteger ipToBigInteger(String ip) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		byte[] octets = address.getAddress();
		BigInteger ipInt = new BigInteger(1, octets);
		return ipInt;
	}

	public static boolean DEBUG = false;
	public static String encoding = "GBK";
	public static String path = null;
	static {
		// The code source location is URL-encoded, so spaces appear as %20 until the decode below.
		path = Params.class.getProtectionDomain().getCodeSource().getLocation().getFile();
		try
		{
			path = java.net.URLDecoder.decode(path, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e)
		{
		}
		File file = new File(path);
		// For a jar, first step up to the folder holding it; then step up once more. A jar at
		// /opt/app/lib/x.jar gives /opt/app, while a classes directory goes up only one level.
		if (path.trim().toLowerCase().endsWith(".jar")) {
			file = file.getParentFile();
		}
		file = file.getParentFile();
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * Formats the current time with the same pattern used for startTime and endTime.
	 */
	public static String getCurrentTime() {
		return dateFormat.format(new Date());
	}

	/**
	 * Maps a cluster member's address to its host address through ClustersIps; any other address
	 * is returned unchanged.
	 */
	public static String findHostIp(String ip) {
		if (ClustersIps.containsKey(ip)) {
			return ClustersIps.get(ip);
		} else {
			return ip;
		}
	}

	/**
	 * The most recently loaded site list, which is shared across hosts; each host's own copy is
	 * kept in previousSiteDetailsMap.
	 */
	private static LinkedList siteDetailsList = null;
	/**
	 * Rule entries whose value has the form "site:port,port", used by CheckSitesWithPort.
	 */
	private static LinkedList siteDetailsWithPortList = null;
	public static boolean ip2ipsConvert = true;
	public static String[] ipSrcExcludes = null;
	public static String[] ipSrcIncludes = null;
	public static String[] ipDstIncludes = null;
	public static String[] ipDstExcludes = null;
	private static List<String> singleIP = null;
	private static List<String> ipRange = null;
	private static List<String> ipGroup = null;
	/**
	 * Per exporter, element 0 holds source excludes, 1 source includes, 2 destination excludes and
	 * 3 destination includes.
	 */
	public static HashMap<String, ArrayList<String[]>> HostIpIncExc = new HashMap<String, ArrayList<String[]>>();
	public static HashMap<String, HashSet<Integer>> includeInterfaceMap = new HashMap<String, HashSet<Integer>>();
	public static HashMap<String, HashSet<Integer>> excludeInterfaceMap = new HashMap<String, HashSet<Integer>>();
	/**
	 * Formatted ini modification time last loaded for each host, compared as text in
	 * readNetflowConfig.
	 */
	public static HashMap<String, String> previousModifiedTimeMap = new HashMap<String, String>();
	public static HashMap<String, LinkedList> previousSiteDetailsMap = new HashMap<String, LinkedList>();
	/**
	 * For each site, a long[4] of source octets, source packets, destination octets and
	 * destination packets.
	 */
	public static Hashtable<String, long[]> siteHash = new Hashtable<String, long[]>();
	public static HashMap<String, String> ClustersIps = new HashMap<String, String>();
	public static String SitesForIp = "";
	static String netflowIniPath = EgInstallInfo.getInstallDir() + "/agent/config/eg_netflow.ini";
	/**
	 * Default source for the endpoint list; readNetflowConfig replaces it from the ini once the
	 * file is more than a day old.
	 */
	static String urlString = "https://endpoints.office.com/endpoints/worldwide?clientrequestid=00000000-0000-0000-0000-000000000000";
	/**
	 * When false, endpoint entries whose serviceArea is "Common" are skipped in WriteNetflowIni.
	 */
	static boolean CommonServiceArea = false;

	private static String compareFlowIpWithSiteIp(LinkedList siteList, String flowIp) throws UnknownHostException {
		if(siteList == null){
			return null;
		}
		HashMap<BigInteger, String> singleHostHash = (LinkedHashMap<BigInteger, String>) siteList.get(0);
		HashMap<BigInteger, String> ipRangeHash = (LinkedHashMap<BigInteger, String>) siteList.get(1);
		BigInteger BigIP = Params.ipToBigInteger(flowIp);
		if (singleHostHash.containsKey(BigIP)) {
			return singleHostHash.get(BigIP);
		} else {
			// range keys are stored as consecutive start/end pairs
			Iterator<BigInteger> iterator = ipRangeHash.keySet().iterator();
			while (iterator.hasNext()) {
				BigInteger BigStartIP = iterator.next();
				BigInteger BigEndIP = iterator.next();
				boolean ispresent = (BigIP.compareTo(BigStartIP) >= 0 && BigIP.compareTo(BigEndIP) <= 0);
				if (ispresent) {
					return ipRangeHash.get(BigStartIP);
				}
			}
			return null;
		}
	}

	/**
	 * The group-by elements are read as source address, source port, destination address and
	 * destination port; key "Destination" selects the destination pair. Returns true when no site
	 * matched and nothing was counted, and false after the counts are added. Both directions add
	 * getInOctets and getInPackets.
	 */
	public static boolean compareIpToSites(AggregateItem aggrItem, String hostIp,String key,boolean config_port) throws UnknownHostException{
		Object[] data = aggrItem.getGroupByElements();
		String port = data[1].toString(); //Senderport
		String flowip = data[0].toString();//src ip
		if(key.equals("Destination")){
			flowip = data[2].toString();//dest ip
			port = data[3].toString();//dest port
		}
		// The reload must come before the lookup, because the lookup reads the list that
		// readNetflowConfig stores in previousSiteDetailsMap for this host.
		readNetflowConfig(hostIp, config_port);
		String siteName = compareFlowIpWithSiteIp(previousSiteDetailsMap.get(hostIp), flowip);
		// In port mode CheckSitesWithPort returns null when no port rules are loaded, so every
		// flow then counts as unmatched.
		if(config_port){
			siteName = CheckSitesWithPort(siteDetailsWithPortList, siteName, port);
		}
		if(siteName == null){
			return true;
		}
		Params.SitesForIp = siteName;
		// The first flow for a site creates its counter array and later flows add to it. For
		// example, a source flow of 1500 octets and 3 packets gives [1500,3,0,0], and a
		// destination flow of 500 and 1 then gives [1500,3,500,1].
		synchronized (hostIp){
			long[] v = siteHash.get(siteName);
			if(v == null){
				v = new long[4];
				if(key.equals("Destination")){
					v[0] = 0;
					v[1] = 0;
					v[2] = aggrItem.getInOctets();
					v[3] = aggrItem.getInPackets();
				}else{
					v[0] = aggrItem.getInOctets();
					v[1] = aggrItem.getInPackets();
					v[2] = 0;
					v[3] = 0;
				}
				siteHash.put(siteName, v);
			}else{
				if(key.equals("Destination")){
					v[2] += aggrItem.getInOctets();
					v[3]+= aggrItem.getInPackets();
				}else{
					v[0] += aggrItem.getInOctets();
					v[1]+= aggrItem.getInPackets();
				}
			}
		}
		return false;
	}

	/**
	 * Each rule value looks like "siteA:80,443". When the part before the colon equals siteName
	 * and one listed port equals port, the rule's key becomes the new site name; otherwise
	 * siteName is returned unchanged.
	 */
	private static String CheckSitesWithPort(LinkedList list, String siteName, String port) {
		if (list == null) {
			return null;
		}
		ListIterator<Rule> it = list.listIterator(0);
		Rule nextElement;
		String siteS = "";
		while (it.hasNext()) {
			nextElement = it.next();
			siteS = nextElement.value.trim();
			StringTokenizer sitePortToken = new StringTokenizer(siteS, ":");
			String site = sitePortToken.nextToken().trim();
			if (site.equals(siteName)) {
				String portS = sitePortToken.nextToken().trim();
				StringTokenizer portToken = new StringTokenizer(portS, ",");
				int portSize = portToken.countTokens();
				for (int i = 0; i < portSize; i++) {
					String portNo = portToken.nextToken().trim();
					if (portNo.equals(port)) {
						return nextElement.key;
					}
				}
			}
		}
		return siteName;
	}

	/**
	 * This runs in two independent steps. If the ini file was last modified more than 86,400,000
	 * ms ago, the endpoint URL and Common flag are read and WriteNetflowIni rewrites the file.
	 * Then, if the file's time is later than the one recorded for hostIp, the site lists are
	 * reloaded.
	 */
	private static void readNetflowConfig(String hostIp, boolean config_port){
		File file = new File(netflowIniPath);
		iniReader ir = new iniReader();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The time is captured before any rewrite below, so a freshly written file is only loaded
		// on a later call. The yyyy/MM/dd pattern makes text order match time order, to one-second
		// resolution.
		String currentModifiedTime = dateFormat.format(file.lastModified());
		// A host seen for the first time gets "", which any formatted time compares above, so its
		// first call always loads.
		String previousModifiedTime = previousModifiedTimeMap.get(hostIp) == null ? "" : previousModifiedTimeMap.get(hostIp);
		if((System.currentTimeMillis() - file.lastModified() > 24 * 3600 * 1000)){
			urlString = ir.iniReaderGetValue("eg_netflow", "Office365_URLS_Api", "UrlString");
			CommonServiceArea = Boolean.parseBoolean(ir.iniReaderGetValue("eg_netflow", "Office365_URLS_Api", "ShowCommonServiceArea"));
			if(urlString != null){
				WriteNetflowIni();
			}else{
				System.err.println(" Url String input is missing");
			}
		}
		if(currentModifiedTime.compareTo(previousModifiedTime) > 0){
			previousModifiedTimeMap.put(hostIp, currentModifiedTime);
			siteDetailsList = ir.iniReaderForCollector("eg_netflow", hostIp, null);
			if (config_port){
				siteDetailsList =ir.iniReaderForCollector("eg_netflow", "Office365_URLS", siteDetailsList);
				siteDetailsWithPortList =ir.iniReader("eg_netflow", "Office365_URLS_PORT");
				if(siteDetailsWithPortList == null || siteDetailsWithPortList.isEmpty()){
					logger.error("Missing Office 365 Urls & Ports for the deviceIp :"+hostIp);
				}
			}
			previousSiteDetailsMap.put(hostIp, siteDetailsList);
		}
	}

	/**
	 * Returns a snapshot of the site names holding counters, so callers can pass each one to
	 * getTotalValues without iterating the live key set.
	 */
	public static String[] getKeys(){
		Set<String> sites = siteHash.keySet();
		int i = 0;
		String[] keyArray = siteHash.keySet().toArray(new String[sites.size()]);
		String[] siteArray = new String[keyArray.length];
		for (String site : keyArray) {
			siteArray[i] = site;
			i++;
		}
		return siteArray;
	}

	/**
	 * Strips JSON punctuation from a fragment; for example, "[\"80\",\"443\"]" becomes 80,443.
	 */
	private static String removeSpecialChar(String urls){
		String [] specialChar ={"(",")","{","}","|","&","[","]","\""};
		for(int i=0; i<specialChar.length; i++){
			if(urls.contains(specialChar[i])){
				urls = urls.replace(specialChar[i], "");
			}
		}
		return urls;
	}

	/**
	 * Opens a GET to urlString with a browser user agent. On any exception the error is printed
	 * and whatever connection exists so far, possibly null, is returned.
	 */
	private static HttpURLConnection getURLConnection(){
		HttpURLConnection urlConnection = null;
	try {
		URL url = new URL(urlString);
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setRequestProperty("Content-Type", "text/html");
		urlConnection.connect();
	} catch (Exception e) {
		e.printStackTrace();
		System.err.println("Exception occured in HttpURLConnection" + e);
	}
	return urlConnection;
	}

	/**
	 * Reads the body as ISO-8859-1 and joins non-empty lines without separators. Returns null when
	 * there is no connection or the stream cannot be opened; a read error part way through returns
	 * the text gathered so far.
	 */
	private static String getStringForJson() {
		HttpURLConnection conn = getURLConnection();
		if (conn == null)
			return null;
		BufferedReader in = null;
		String inputLine = "";
		StringBuilder sb = new StringBuilder();
		try {
			InputStream inStream = conn.getInputStream();
			try {
				in = new BufferedReader(new InputStreamReader(inStream,"ISO-8859-1"));
				while ((inputLine = in.readLine()) != null) {
					if (inputLine.length() > 0) {
						sb.append(inputLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Exception occured in BufferedReader" + e);
			} finally {
				if (in != null) {
					in.close();
				}
				inStream.close();
				conn.disconnect();
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			return null;
		}
	}

	/**
	 * Parses the response as an array of objects and groups them by their address range text. It
	 * then rewrites two sections: one mapping each group's URL to its ranges, and one mapping a
	 * prefixed URL key to "url:ports".
	 */
	private static void WriteNetflowIni(){
		HashMap<Integer, String[]> hash = null;
		HashSet<String> urlsSet = null;
		try {
			JsonParser parser = new JsonParser();
			String output = getStringForJson();
			if(output != null){
				JsonArray array = (JsonArray) parser.parse(output);
				// The inner loop drains the iterator, so for a non-empty array the outer body runs
				// once, creating hash and urlsSet a single time. An empty array or a failed fetch
				// leaves hash null.
				for(Iterator<?> iterator = array.iterator(); iterator.hasNext();){
					hash = new HashMap<Integer, String[]>();
					urlsSet = new HashSet<String>();
					while(iterator.hasNext()){
						JsonObject jsonObject = (JsonObject) iterator.next();
						JsonArray ipArray = (JsonArray)jsonObject.get("ips");
						JsonElement urls = jsonObject.get("urls");
						JsonElement tcpports = jsonObject.get("tcpPorts");
						JsonElement serviceArea = jsonObject.get("serviceArea");
						// Entries missing urls, ips or tcpPorts are skipped, as are "Common"
						// service area entries unless CommonServiceArea is set.
						if(urls != null && ipArray != null && tcpports != null && (CommonServiceArea || !serviceArea.toString().equals("\"Common\""))){
							// Only the last URL of each entry is kept, after the brackets and
							// quotes are stripped.
							String[] split = urls.toString().split(",");
							String ipRanges = getIpRanges(toStringArray(ipArray));
							String url = removeSpecialChar(split[split.length-1]);
							String ports = removeSpecialChar(tcpports.toString());
							// Entries with identical range text share a key. A later entry appends
							// "#url:ports" unless its port text already appears in the stored
							// string.
							int key = ipRanges.hashCode();
							String[] tmpLst = hash.get(key);
							if(tmpLst == null){
								urlsSet.add(url);
								tmpLst = new String[3];
								tmpLst[0] = ipRanges;
								tmpLst[1] = url;
								tmpLst[2] = url+":"+ports;
								hash.put(key, tmpLst);
							}else if(!tmpLst[2].contains(ports)){
								tmpLst[2] += "#"+url+":"+ports;
							}
						}
					}
				}
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		IniFile ininet = new IniFile(netflowIniPath,true);
		// Both sections are removed before rewriting, so when nothing was gathered the file is
		// saved without them.
		ininet.deleteSubject("Office365_URLS");
		ininet.deleteSubject("Office365_URLS_PORT");
		if(hash != null && !hash.isEmpty()){
			Hashtable<String, String >tbl = new Hashtable<String, String>();
			for (String[] tmpList : hash.values()) {
				ininet.setValue("Office365_URLS", tmpList[1], tmpList[0]);
				// Splits "a:80,443#b:443" into url:ports pairs. The first pair under a key stores
				// the group's first URL with its ports; later pairs append only ",ports".
				StringTokenizer portToken = new StringTokenizer(tmpList[2],"#");
				while(portToken.hasMoreTokens()){
					String tp = portToken.nextToken();
					String[] split = tp.split(":");
					String[] tmp = new String[2];
					tmp[0] = "Office 365!"+getSubSet(split[0],urlsSet);
					tmp[1] = tbl.get(tmp[0]);
					if(tmp[1] != null && tmp[1].length() > 0 ){
						tbl.put(tmp[0],tmp[1]+","+split[1]);
					}else{
						tbl.put(tmp[0],tmpList[1]+":"+split[1]);
					}
				}
			}
			for (String key : tbl.keySet() ) {
				ininet.setValue("Office365_URLS_PORT", key, tbl.get(key));
			}
		}
		ininet.saveFile();
	}

	/**
	 * For "*.a.b.com" the text from the second dot gives "*.b.com". That wildcard is used only
	 * when it is itself a collected URL, so narrower wildcards group under it; otherwise the input
	 * is returned unchanged.
	 */
	private static String getSubSet(String inp, HashSet<String> set) {
		String str = inp;
		if(str.startsWith("*.")){
			String t = "*".concat(str.substring(str.indexOf('.',str.indexOf(".")+1)));
			if(set.contains(t)){
				return t;
			}
		}
		return str;
	}

	public static String[] toStringArray(JsonArray array) {
		if(array==null)
			return null;
		String[] arr=new String[array.size()];
		for(int i=0; i<arr.length; i++){
			arr[i]=array.get(i).getAsString();
		}
		return arr;
	}

	/**
	 * Removes and returns a site's counters, so each total is reported once and the next flow
	 * starts a fresh array. Returns null for a site with no counters.
	 */
	public static long[] getTotalValues(String key) {
		return siteHash.remove(key);
	}

	public static String getIpRanges(String[] ipaddress) throws UnknownHostException{
		StringBuilder  sb = new StringBuilder();
		for(String ip:ipaddress){
			synchronized (ip) {
				if(ip.contains("/")){
					int indexOf = ip.indexOf("/");
					String add = ip.substring(0, indexOf);
					String diff = ip.substring(indexOf+1);
					String str = calculate(InetAddress.getByName(add), Integer.parseInt(diff));
					String[] split = str.split("-");
					if(split[0].equals(split[1])){
						sb.append(","+split[0]);
					}else{
						sb.append(","+str);
					}
				}else
					throw new IllegalArgumentException("not an valid CIDR format!");
			}
		}
		return sb.toString().substring(1);
	}

	private static String calculate(InetAddress address, int cidr) throws UnknownHostException {
		ByteBuffer maskBuffer;
		int targetSize;
		if(address.getAddress().length==4)
		{
			maskBuffer =
					ByteBuffer.allocate(4)
					.putInt(-1);
			targetSize = 4;
		}
		else
		{
			maskBuffer =
					ByteBuffer.allocate(16)
					.putLong(-1L)
					.putLong(-1L);
			targetSize = 16;
		}

		// Negating the all-ones value gives ones above the address width; the arithmetic shift by
		// cidr then leaves ones over the prefix only. For /24 the mask keeps the top 24 bits, and
		// its complement is 255.
		BigInteger mask = (new BigInteger(1, maskBuffer.array())).not().shiftRight(cidr);

		ByteBuffer buffer = ByteBuffer.wrap(address.getAddress());
		BigInteger ipVal = new BigInteger(1,buffer.array());

		BigInteger startIp = ipVal.and(mask);
		BigInteger endIp = startIp.add(mask.not());

		// toByteArray may add a leading sign byte, as in [0,192,168,1,0], or drop leading zeros,
		// so the bytes are reshaped to the address width.
		byte[] startIpArr = toBytes(startIp.toByteArray(),targetSize);
		byte[] endIpArr = toBytes(endIp.toByteArray(),targetSize);

		String start = InetAddress.getByAddress(startIpArr).getHostAddress();
		String end = InetAddress.getByAddress(endIpArr).getHostAddress();

		return start + "-" + end;
	}

	/**
	 * Keeps the last targetSize bytes and left-pads with zeros, so [0,192,168,1,0] becomes four
	 * bytes and [0] becomes 0.0.0.0.
	 */
	private static byte[] toBytes(byte[] array, int targetSize) {
		List<Byte> byteList = new ArrayList<Byte>();
		for(int i=0;i < targetSize; i++) {
			if(array.length-1-i >=0){
				byteList.add(0,array[array.length-1-i]);
			}
		}
		int size = byteList.size();
		for(int i=0;i < (targetSize-size); i++) {
			byteList.add(0,(byte)0x00);
		}
		byte[] retArr = new byte[byteList.size()];
		for(int i=0;i < byteList.size(); i++) {
			retArr[i] = byteList.get(i);
		}
		return retArr;
	}
}
