package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/**
 * Key sites of eg_netflow.ini (router 127.0.0.57) and the Office 365 list (router 127.0.0.58), whose
 * endpoint JSON a server on 127.0.0.1 serves. The eg_netflow.ini is over a day old, so the first
 * key-site flush refreshes it.
 */
@Execution(ExecutionMode.CONCURRENT)
class KeySitesTest {

	/** The endpoint JSON; the Common entry is left out of the list. */
	static final String ENDPOINTS = "[{\"id\":1,\"serviceArea\":\"Exchange\",\"urls\":[\"outlook.office365.com\"],"
			+ "\"ips\":[\"10.58.0.0/24\"],\"tcpPorts\":\"80,443\"},{\"id\":2,\"serviceArea\":\"Common\","
			+ "\"urls\":[\"common.office.com\"],\"ips\":[\"10.58.5.0/24\"],\"tcpPorts\":\"443\"}]";
	static HttpServer server;

	static HttpServer serve(String json) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/endpoints", x -> {
			byte[] body = json.getBytes();
			x.sendResponseHeaders(200, body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		});
		s.start();
		return s;
	}

	@BeforeAll
	static void sites() throws Exception {
		start();
		server = serve(ENDPOINTS);
		File ini = write("agent/config/eg_netflow.ini", "[127.0.0.57]\nBranch=10.57.0.1,10.57.1.0-10.57.1.255\n\n"
				+ "[Office365_URLS_Api]\nUrlString=http://127.0.0.1:" + server.getAddress().getPort() + "/endpoints\n");
		ini.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static boolean site(Map<String, Object> r, String src, String dst) {
		return r.get("src").equals(src) && r.get("dst").equals(dst) && (long) r.get("totalOctets") == -4567;
	}

	@Test
	void keySitesNameTheFlowsAndGetTotals() throws Exception {
		send("127.0.0.57", v5(now(), v5Flow("10.9.0.1", "10.57.0.1", 1, 2, 10, 1000, 5000, 80, 6),
				v5Flow("10.57.1.20", "10.9.0.2", 1, 2, 3, 300, 6000, 443, 6), v5Flow("10.9.0.3", "10.9.0.4", 1, 2, 1, 50, 1, 2, 17)));
		// A file takes the flows aggregated before it opened, so the three may come in two rotations.
		List<Map<String, Object>> rs = await("127.0.0.57", "netflow", l -> l.stream().anyMatch(r -> site(r, "10.9.0.1", "Branch"))
				&& l.stream().anyMatch(r -> site(r, "Branch", "10.9.0.2")) && l.stream().anyMatch(r -> r.get("src").equals("10.9.0.3")));
		// The matched address is replaced by its site; a flow with no site gets no key-site record.
		Map<String, Object> toSite = rs.stream().filter(r -> site(r, "10.9.0.1", "Branch")).findFirst().get();
		assertEquals(1000L, toSite.get("inOctets"));
		assertEquals(80, toSite.get("srcPort"));
		assertEquals(6000, rs.stream().filter(r -> site(r, "Branch", "10.9.0.2")).findFirst().get().get("srcPort"));
		assertFalse(rs.stream().anyMatch(r -> (long) r.get("totalOctets") == -4567 && r.get("src").equals("10.9.0.3")), rs.toString());
		// Site totals: octets and packets from the site, then to it.
		long[] total = new long[4];
		rs.stream().filter(r -> site(r, "Branch", "-")).forEach(r -> {
			total[0] += (long) r.get("inOctets");
			total[1] += (long) r.get("inPkts");
			total[2] += (long) r.get("outOctets");
			total[3] += (long) r.get("outPkts");
		});
		assertEquals("[300, 3, 1000, 10]", java.util.Arrays.toString(total), rs.toString());
	}

	@Test
	void office365ListNamesTheFlowsToItsRangesAndPorts() throws Exception {
		// Sent later than the other router's flows, so that the two routers' files rotate apart.
		Thread.sleep(10_000);
		send("127.0.0.58", v5(now(), v5Flow("10.9.1.1", "10.58.0.7", 1, 2, 15, 1500, 5555, 443, 6)));
		List<Map<String, Object>> rs = await("127.0.0.58", "netflow", l -> l.stream().anyMatch(r -> site(r, "Office 365!outlook.office365.com", "-")));
		assertTrue(rs.stream().anyMatch(r -> site(r, "10.9.1.1", "Office 365!outlook.office365.com") && (long) r.get("inOctets") == 1500), rs.toString());
		String ini = new String(java.nio.file.Files.readAllBytes(new File(INSTALL, "agent/config/eg_netflow.ini").toPath()));
		assertTrue(ini.contains("outlook.office365.com=10.58.0.0-10.58.0.255") && !ini.contains("common"), ini);
	}
}
