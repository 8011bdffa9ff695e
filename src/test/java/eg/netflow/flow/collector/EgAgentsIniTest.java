/*
 * Checks UpdateNetflowProperty, which turns the test lines of eg_agents.ini into per-router keys
 * of NetFlow.properties and rates of serverSampling.properties. Two tests run its main in a child
 * JVM on a fresh install folder laid out by AgentLauncher, after update has set one property and
 * written the ini; the other calls Update twice in this JVM, with its file paths pointed at a
 * folder of its own. The tables of expected values give the key each flag yields, with null for a
 * key that must be absent.
 */
package eg.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.*;

import com.eg.AgentLauncher;

import eg.netflow.CollectorRun;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** UpdateNetflowProperty run by its main on install folders of its own (no collector run). */
class EgAgentsIniTest {

	/** An eg_agents.ini line of a test for a host, with the given flags. */
	static String line(String test, String host, String flags) {
		// The host appears both before NULL= and after -host; the flags end with "-egMeasPeriod
		// n," and the line ends with a newline.
		return test + ":" + host + ":NULL=-host " + host + " -port NULL " + flags + "\n";
	}

	static final String FULL = "-Filter_by Traffic_percentage -Minimum_percent 5 -Report_Top_N_Flows 10"
			+ " -Show_dd_for_Top_N_Flows 5 -Exclude_Sources 10.1.1.1|10.2.0.0-10.2.0.9 -Exclude_Destinations 10.3.3.3"
			+ " -Exclude_Interfaces 3#Gi0/3|4#Gi0/4 -Process_tainted_packets yes -enable_logs no -Sampling yes"
			+ " -Sampling_rate_(1_out_of_x_packets) 100 -cluster_ips 127.0.0.51|127.0.0.52 -egMeasPeriod 120,";

	/**
	 * Lays out install folder target/update-name, writes its eg_agents.ini, sets a NetFlow.properties
	 * key, runs UpdateNetflowProperty's main and returns {NetFlow.properties, serverSampling.properties,
	 * output}. Names resolve from /etc/hosts only, so no lookup leaves the machine.
	 */
	static Object[] update(String name, String key, String value, String ini) throws Exception {
		// Deleting first means each call starts from the layout's files, whatever an earlier run
		// left.
		File dir = new File("target/update-" + name).getAbsoluteFile();
		CollectorRun.delete(dir);
		AgentLauncher.layout(dir);
		File props = new File(dir, "NetFlow/config/NetFlow.properties");
		// Multiline mode anchors ^ and $ at each line, so only the key's own line is replaced; a
		// key without a line in the file is left unset.
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replaceAll("(?m)^" + key + " =.*$", key + " = " + value));
		Files.writeString(new File(dir, "agent/config/eg_agents.ini").toPath(), ini);
		// The child gets the install folder as a system property and this JVM's class path, so its
		// main reads the folder just written.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Deg.install.dir=" + dir,
				"-Djdk.net.hosts.file=/etc/hosts", "-cp", System.getProperty("java.class.path"),
				UpdateNetflowProperty.class.getName()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a child that writes a lot cannot stall
		// on a full pipe; it then serves as the message if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return new Object[] { load(props), load(new File(dir, "NetFlow/config/serverSampling.properties")), out };
	}

	static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(f)) {
			p.load(r);
		}
		return p;
	}

	@Test
	void mainRewritesNetFlowAndSamplingPropertiesFromEgAgentsIni() throws Exception {
		String lowFlags = "-Filter_by Bandwidth -Minimum_percent 0 -Report_Top_N_Flows 3 -Show_dd_for_Top_N_Flows 2"
				+ " -Exclude_Sources none -Exclude_Destinations none -Exclude_Interfaces none -Process_tainted_packets no"
				+ " -enable_logs no -Sampling no -cluster_ips none -egMeasPeriod 300,";
		Object[] r = update("rewrite", "net.bind.port", "12345", "[NETFLOW]\n"
				+ line("TopSourceTest", "127.0.0.50", FULL.replace("logs no", "logs yes")) + line("TopDestTest", "127.0.0.50", FULL)
				+ line("TopSitesTest", "127.0.0.53", lowFlags) + line("TopSourceTest", "nonexistent.invalid", lowFlags)
				+ "[HDX]\n" + line("AFHDXAppsTest", "127.0.0.54", "-enable_logs yes -egMeasPeriod 60,")
				+ "[WEB]\n" + line("AfNsWebHttpReqTest", "127.0.0.55", "-enable_logs no -Sampling no -egMeasPeriod 300,"));
		Properties p = (Properties) r[0], s = (Properties) r[1];
		String[][] expected = { { "collector.component.127.0.0.50#127.0.0.51~&~127.0.0.52#NETFLOW", "120" },
				{ "collector.component.127.0.0.53#NETFLOW", "300" }, { "collector.component.127.0.0.54#HDX_APPFLOW", "60" },
				{ "collector.component.127.0.0.55#WEB_APPFLOW", "300" },
				{ "ip.source.excludes_for_127.0.0.50", "10.1.1.1,10.2.0.0-10.2.0.9" }, { "ip.dst.excludes_for_127.0.0.50", "10.3.3.3" },
				{ "ip.source.excludes_for_127.0.0.53", "" }, { "ip.source.includes_for_127.0.0.50", "" },
				{ "interface_excludes_for_127.0.0.50", "3,4," }, { "interface_excludes_for_127.0.0.53", "" },
				{ "filter_by_traffic_percentage_for_127.0.0.50", "true" }, { "filter_by_traffic_percentage_for_127.0.0.53", "false" },
				{ "minimum_percent_for_127.0.0.50", "5.0" }, { "minimum_percent_for_127.0.0.53", "0.0" },
				{ "report_limit_for_127.0.0.50", "100" }, { "report_limit_for_127.0.0.53", "12" },
				{ "process_tainted_packets_for_127.0.0.50", "yes" }, { "process_tainted_packets_for_127.0.0.53", "no" },
				{ "write_actual_NETFLOW_csv_data_for_127.0.0.50", "false" }, { "write_actual_HDX_APPFLOW_csv_data_for_127.0.0.54", "true" },
				// The last line with -enable_logs decides: .50's second line and, for the debug flag, the Web router's "no".
				{ "write_actual_WEB_APPFLOW_csv_data_for_127.0.0.55", "false" },
				{ "KeySite_Enabled_127.0.0.53", "true" }, { "KeySite_Enabled_127.0.0.50", "false" }, { "KeySite_Enabled_127.0.0.55", "false" },
				{ "Show_Office365_Traffic_127.0.0.50", "false" }, { "InterchangeAddress_for_127.0.0.53", "false" },
				{ "enable_collector_debug", "false" }, { "net.bind.port", "12345" }, { "flow.collector.config_recheck_period", "2m" } };
		for (String[] kv : expected)
			assertEquals(kv[1], p.getProperty(kv[0]), kv[0] + " in " + p);
		assertEquals(4, p.stringPropertyNames().stream().filter(k -> k.startsWith("collector.component.")).count(), p.toString());
		// The host that does not resolve is reported and left out.
		assertTrue(r[2].toString().contains("unknown host 'nonexistent.invalid'"), r[2].toString());
		assertFalse(p.toString().contains("null") || p.toString().contains("invalid"), p.toString());
		// Rates are written for the NetFlow routers, whose counters they scale.
		assertEquals("{127.0.0.50=100, 127.0.0.53=none}", new java.util.TreeMap<>(s).toString());
	}

	@Test
	void aLaterUpdateTakesAnIniEditedInJanuaryAfterDecemberAndDropsRemovedRouters() throws Exception {
		File dir = new File("target/update-again").getAbsoluteFile();
		CollectorRun.delete(dir);
		AgentLauncher.layout(dir);
		File ini = new File(dir, "agent/config/eg_agents.ini"), props = new File(dir, "NetFlow/config/NetFlow.properties");
		// In this JVM the install folder is the collector run's: point the update at this one.
		UpdateNetflowProperty unp = new UpdateNetflowProperty();
		unp.eg_agentsFile = ini.getPath();
		unp.NetflowPropertyFile = props.getPath();
		unp.serverSamplingFilePath = dir + "/NetFlow/config/";
		int year = java.time.Year.now().getValue();
		Files.writeString(ini.toPath(), "[NETFLOW]\n" + line("TopSourceTest", "127.0.0.50", FULL));
		ini.setLastModified(java.sql.Timestamp.valueOf((year - 1) + "-12-31 23:59:00").getTime());
		unp.Update("");
		Files.writeString(ini.toPath(), "[NETFLOW]\n" + line("TopSourceTest", "127.0.0.53", FULL));
		ini.setLastModified(java.sql.Timestamp.valueOf(year + "-01-01 00:01:00").getTime());
		unp.Update(unp.getPreviousModifiedTime());
		String p = load(props).toString();
		assertTrue(p.contains("collector.component.127.0.0.53#"), p);
		assertFalse(p.contains("127.0.0.50"), p);
	}

	@Test
	void flagParsersTakeAbsentAndMalformedValues() throws Exception {
		Object[] r = update("flags", "enable_collector_debug", "false", "[NETFLOW]\n"
				+ line("TopSourceTest", "127.0.0.61", "-Filter_by Volume -Minimum_percent abc -Report_Top_N_Flows ten"
						+ " -Show_dd_for_Top_N_Flows 5 -Exclude_Sources 10.1.1.1 -Exclude_Interfaces 7 -Process_tainted_packets"
						+ " -enable_logs YES -Sampling true -Sampling_rate_(1_out_of_x_packets) many -cluster_ips none -egMeasPeriod soon,")
				+ line("TopSourceTest", "127.0.0.60", "-egMeasPeriod 300,"));
		// By these expectations "soon" still yields the period 300, "abc" the minimum 3.0, "ten"
		// the limit 20, and YES turns CSV writing on.
		Properties p = (Properties) r[0], s = (Properties) r[1];
		// Malformed values take the parsers' defaults; an excludes list without its end flag is skipped.
		String[][] expected = { { "collector.component.127.0.0.61#NETFLOW", "300" }, { "filter_by_traffic_percentage_for_127.0.0.61", "false" },
				{ "minimum_percent_for_127.0.0.61", "3.0" }, { "report_limit_for_127.0.0.61", "20" },
				{ "process_tainted_packets_for_127.0.0.61", "" }, { "write_actual_NETFLOW_csv_data_for_127.0.0.61", "true" },
				{ "interface_excludes_for_127.0.0.61", "7" }, { "ip.source.excludes_for_127.0.0.61", null },
				// Absent flags: defaults, no key for what has no default, the file's debug flag kept.
				{ "collector.component.127.0.0.60#NETFLOW", "300" }, { "filter_by_traffic_percentage_for_127.0.0.60", "true" },
				{ "minimum_percent_for_127.0.0.60", null }, { "report_limit_for_127.0.0.60", null },
				{ "process_tainted_packets_for_127.0.0.60", "no" }, { "write_actual_NETFLOW_csv_data_for_127.0.0.60", "false" },
				{ "interface_excludes_for_127.0.0.60", null }, { "KeySite_Enabled_127.0.0.60", "false" }, { "enable_collector_debug", "false" } };
		for (String[] kv : expected)
			assertEquals(kv[1], p.getProperty(kv[0]), kv[0] + " in " + p);
		// -Sampling true with rate "many" stores 1, and a router without -Sampling stores none.
		assertEquals("1", s.getProperty("127.0.0.61"));
		assertEquals("none", s.getProperty("127.0.0.60"));
	}
}
