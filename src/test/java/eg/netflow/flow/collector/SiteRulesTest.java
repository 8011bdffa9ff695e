package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.Rule;
import eg.netflow.flow.analyzer.iniReader;
import eg.netflow.utils.Params;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The Office 365 list, site and port matching of Params (JVM of its own: they keep static state; no collector). */
@Tag("own-fork")
class SiteRulesTest {

	@Test
	void cidrBlocksExpandToRanges() throws Exception {
		assertEquals("10.1.2.0-10.1.2.255,10.9.9.9,10.0.0.0-10.255.255.255,2001:db8:0:0:0:0:0:0-2001:db8:0:0:0:0:0:3",
				Params.getIpRanges(new String[] { "10.1.2.77/24", "10.9.9.9/32", "10.0.0.0/8", "2001:db8::/126" }));
		assertThrows(IllegalArgumentException.class, () -> Params.getIpRanges(new String[] { "10.1.1.1" }));
	}

	/** The name that Params gives the flow's address on the given side, null when it has none. */
	static String site(String src, String dst, int dstPort, String side) throws Exception {
		AggregateItem item = new AggregateItem(new Object[] { src, 5000, dst, dstPort, 6 }, 2, 100, 0, 0, 1, 2, 0);
		return Params.compareIpToSites(item, "192.0.2.1", side, true) ? null : Params.SitesForIp;
	}

	static Map<String, String> section(String name) {
		Map<String, String> m = new TreeMap<String, String>();
		for (Rule r : new iniReader().iniReader("eg_netflow", name))
			m.put(r.key, r.value);
		return m;
	}

	@Test
	void office365ListIsWrittenToEgNetflowIniAndNamesSitesByAddressAndPort() throws Exception {
		layout();
		HttpServer server = KeySitesTest.serve("[{\"serviceArea\":\"Exchange\",\"urls\":[\"outlook.office.com\",\"*.outlook.com\"],"
				+ "\"ips\":[\"10.60.0.0/24\"],\"tcpPorts\":\"80,443\"},{\"serviceArea\":\"Exchange\",\"urls\":[\"smtp.office365.com\"],"
				+ "\"ips\":[\"10.60.0.0/24\"],\"tcpPorts\":\"25\"},{\"serviceArea\":\"Common\",\"urls\":[\"*.common.com\"],"
				+ "\"ips\":[\"10.61.0.0/24\"],\"tcpPorts\":\"443\"},{\"serviceArea\":\"SharePoint\",\"urls\":[\"*.sharepoint.com\"],"
				+ "\"ips\":[\"10.62.0.0/24\",\"10.62.1.1/32\"],\"tcpPorts\":\"443\"},{\"serviceArea\":\"SharePoint\","
				+ "\"urls\":[\"*.files.sharepoint.com\"],\"ips\":[\"10.63.0.0/24\"],\"tcpPorts\":\"443\"}]");
		try {
			File ini = write("agent/config/eg_netflow.ini", "[192.0.2.1]\nLab=10.70.0.5,10.70.1.0-10.70.1.255\n\n"
					+ "[Office365_URLS_Api]\nUrlString=http://127.0.0.1:" + server.getAddress().getPort() + "/endpoints\n");
			ini.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
			assertEquals("Office 365!*.outlook.com", site("10.9.9.9", "10.60.0.9", 443, "Destination"));
		} finally {
			server.stop(0);
		}
		// The refreshed sections: the last URL of an entry names its ranges; an entry with the same
		// ranges adds its ports under its own URL; Common is left out; a URL under a listed
		// wildcard has its ports under that wildcard.
		assertEquals("{*.files.sharepoint.com=10.63.0.0-10.63.0.255, *.outlook.com=10.60.0.0-10.60.0.255, "
				+ "*.sharepoint.com=10.62.0.0-10.62.0.255,10.62.1.1}", section("Office365_URLS").toString());
		Map<String, String> ports = section("Office365_URLS_PORT");
		assertEquals("[Office 365!*.outlook.com, Office 365!*.sharepoint.com, Office 365!smtp.office365.com]", ports.keySet().toString());
		assertEquals("*.outlook.com:80,443", ports.get("Office 365!*.outlook.com"));
		assertEquals("*.outlook.com:25", ports.get("Office 365!smtp.office365.com"));
		assertEquals("{Lab=10.70.0.5,10.70.1.0-10.70.1.255}", section("192.0.2.1").toString());

		// A listed range with a listed port names the flow after that port's key; another port keeps the URL.
		assertEquals("Office 365!smtp.office365.com", site("10.9.9.9", "10.60.0.200", 25, "Destination"));
		assertEquals("*.outlook.com", site("10.9.9.9", "10.60.0.9", 8080, "Destination"));
		assertNull(site("10.9.9.9", "10.61.0.1", 443, "Destination"));
		// Sites by single address and inclusive range, on the source side.
		assertEquals("Lab", site("10.70.0.5", "10.9.9.9", 443, "Source"));
		assertEquals("Lab", site("10.70.1.255", "10.9.9.9", 443, "Source"));
		assertNull(site("10.70.2.0", "10.9.9.9", 443, "Source"));
		assertNull(site("10.9.9.9", "10.70.0.5", 443, "Source"));
		// Totals of a site: source octets and packets, then destination ones; taken once.
		assertEquals("[200, 4, 0, 0]", java.util.Arrays.toString(Params.getTotalValues("Lab")));
		assertNull(Params.getTotalValues("Lab"));
		// A source flow's outbound counters are not taken as traffic to the site.
		Params.compareIpToSites(new AggregateItem(new Object[] { "10.70.0.5", 5000, "10.9.9.9", 443, 6 }, 2, 100, 3, 50, 1, 2, 0), "192.0.2.1", "Source", true);
		assertEquals("[100, 2, 0, 0]", java.util.Arrays.toString(Params.getTotalValues("Lab")));
	}

	@Test
	void endpointWithNoTcpPortListIsLeftOut() throws Exception {
		layout();
		HttpServer server = KeySitesTest.serve("[{\"serviceArea\":\"Skype\",\"urls\":[\"*.teams.com\"],\"ips\":[\"10.64.0.0/24\"],\"udpPorts\":\"3478\"},"
				+ "{\"serviceArea\":\"Exchange\",\"urls\":[\"mail.office.com\"],\"ips\":[\"10.65.0.0/24\"],\"tcpPorts\":\"443\"}]");
		try {
			write("agent/config/eg_netflow.ini", "[Office365_URLS_Api]\nUrlString=http://127.0.0.1:" + server.getAddress().getPort() + "/endpoints\n")
					.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
			AggregateItem item = new AggregateItem(new Object[] { "10.9.9.9", 5000, "10.65.0.9", 443, 6 }, 2, 100, 0, 0, 1, 2, 0);
			assertFalse(Params.compareIpToSites(item, "127.0.0.60", "Destination", true));
			assertEquals("Office 365!mail.office.com", Params.SitesForIp);
		} finally {
			server.stop(0);
		}
	}

	/** An ini changed in January is read again after one of December, and a site it no longer has names no flow. */
	@Test
	void iniChangedInJanuaryAfterDecemberIsReadAgain() throws Exception {
		layout();
		AggregateItem one = new AggregateItem(new Object[] { "10.80.0.1", 5000, "10.9.9.9", 443, 6 }, 2, 100, 0, 0, 1, 2, 0);
		AggregateItem two = new AggregateItem(new Object[] { "10.80.0.2", 5000, "10.9.9.9", 443, 6 }, 2, 100, 0, 0, 1, 2, 0);
		write("agent/config/eg_netflow.ini", "[127.0.0.61]\nOld=10.80.0.1\n").setLastModified(new GregorianCalendar(2023, Calendar.DECEMBER, 15).getTimeInMillis());
		assertFalse(Params.compareIpToSites(one, "127.0.0.61", "Source", false));
		write("agent/config/eg_netflow.ini", "[127.0.0.61]\nNew=10.80.0.2\n").setLastModified(new GregorianCalendar(2024, Calendar.JANUARY, 15).getTimeInMillis());
		assertFalse(Params.compareIpToSites(two, "127.0.0.61", "Source", false));
		assertEquals("New", Params.SitesForIp);
		assertTrue(Params.compareIpToSites(one, "127.0.0.61", "Source", false));
	}
}
