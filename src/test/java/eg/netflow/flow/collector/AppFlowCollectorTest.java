package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import eg.netflow.Flows;
import eg.netflow.flow.analyzer.HdxAppFlowRecord;
import eg.netflow.flow.analyzer.WebAppFlowRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/** NetScaler AppFlow (IPFIX enterprise 5951) from HDX and Web routers, through to the .dat and CSV files. */
@Execution(ExecutionMode.CONCURRENT)
class AppFlowCollectorTest {

	/**
	 * A field length of 65535 marks an IPFIX field as variable-length, so the values of such
	 * fields are written with str or longStr.
	 */
	static final int V = 65535;
	/**
	 * The 16 GUID bytes; their hex in 8-4-4-4-12 groups is GUID_STR, which the written records
	 * must show.
	 */
	static final byte[] GUID = b().n(8, 0x0011223344556677L).n(8, 0x8899aabbccddeeffL).bytes();
	static final String GUID_STR = "00112233-4455-6677-8899-aabbccddeeff";

	/** A NetScaler (enterprise 5951) field of the given element id and length. */
	static int[] e(int id, int len) {
		// The third element makes ipfixTemplate set the enterprise bit on the id and append 5951.
		return new int[] { id, len, 5951 };
	}

	/** A variable-length string in the three-byte length form. */
	static byte[] longStr(String s) {
		// A 255 byte followed by a two-byte length is the long form, needed beyond 254 bytes; the
		// length counts chars, so it matches the bytes only for single-byte text such as the ASCII
		// strings used here.
		return b().n(1, 255).n(2, s.length()).raw(s.getBytes()).bytes();
	}

	static Map<String, Object> first(List<Map<String, Object>> rs, Predicate<Map<String, Object>> p) {
		return rs.stream().filter(p).findFirst().orElse(null);
	}

	static Predicate<Map<String, Object>> is(String field, Object value) {
		// Equality is type-sensitive, so values must be the boxed types the records hold: 900L
		// matches a Long, 900 would not.
		return r -> value.equals(r.get(field));
	}

	/** Opens the HDX router's data file once, so that the records each test sends next share a rotation. */
	static synchronized void primeHdx() throws Exception {
		// Synchronized so that, of the two concurrent HDX tests, one primes while the other waits,
		// then finds the router's data folder and returns.
		if (new File(NETFLOW, "data/127.0.0.30").exists())
			return;
		Flows.prime("127.0.0.30", "hdxappflow", ipfix(now(), ipfixTemplate(261, e(133, 4), e(200, 16), e(242, 4)),
				set(261, b().n(4, 1).raw(GUID).n(4, 5).bytes())));
	}

	@Test
	void hdxSessionRecordsMergeIntoOneGuidConnectionAppRecord() throws Exception {
		start();
		primeHdx();
		// The key every record of this test repeats: connection 77, the GUID and process 900,
		// matching fields e(133), e(200) and e(245) in all three templates.
		byte[] key = b().n(4, 77).raw(GUID).n(4, 900).bytes();
		send("127.0.0.30", ipfix(now(),
				ipfixTemplate(256, new int[] { 8, 4 }, new int[] { 12, 4 }, e(133, 4), e(200, 16), e(245, 4), e(250, V),
						e(202, 2), e(201, V), e(207, V), e(210, V)),
				ipfixTemplate(257, e(133, 4), e(200, 16), e(245, 4), e(215, 4), e(221, 4), e(243, 4)),
				ipfixTemplate(258, e(133, 4), e(200, 16), e(245, 4), e(238, V), e(239, 4)),
				set(256, b().addr("10.1.0.1").addr("10.1.0.2").raw(key).str("alice").n(2, 3).str("19.3").str("CORP")
						.str("xa-srv").bytes()),
				set(257, b().raw(key).n(4, 20).n(4, 5).n(4, 2).bytes(), b().raw(key).n(4, 30).n(4, 7).n(4, 3).bytes()),
				set(258, b().raw(key).str("Notepad").n(4, 1234).bytes())));

		Map<String, Object> r = first(await("127.0.0.30", "hdxappflow",
				rs -> first(rs, is("processId", 900L)) != null), is("processId", 900L));
		assertEquals("guid_connectionid_appid", r.get("templateType"), r.toString());
		assertEquals(GUID_STR, r.get("guid"));
		assertEquals(77L, r.get("connectionId"));
		assertEquals("10.1.0.1", r.get("src"));
		assertEquals("alice", r.get("userName"));
		assertEquals(3, r.get("clientType"));
		assertEquals("19.3", r.get("clientVersion"));
		assertEquals("CORP", r.get("domain"));
		assertEquals("xa-srv", r.get("serverName"));
		// The two 257 records carry 20/5/2 and 30/7/3, which sum to the asserted 50, 12 and 5.
		assertEquals(50L, r.get("icaRTT"));
		assertEquals(12L, r.get("clientRTT"));
		assertEquals(5L, r.get("clientJitter"));
		assertEquals("Notepad", r.get("appName"));
		assertEquals(1234L, r.get("startupTime"));
	}

	@Test
	void hdxLicenceAndChannelRecords() throws Exception {
		start();
		primeHdx();
		// Template 259 has no GUID or connection fields, only type 2, max 500 and consumed 120;
		// template 260 is connection 78 and the GUID, then five pairs of a 2-byte channel id and a
		// 4-byte count, 10/1000 up to 50/5000.
		send("127.0.0.30", ipfix(now(),
				ipfixTemplate(259, e(251, 4), e(252, 4), e(253, 4)),
				ipfixTemplate(260, e(133, 4), e(200, 16), e(225, 2), e(226, 4), e(227, 2), e(228, 4), e(229, 2),
						e(230, 4), e(231, 2), e(232, 4), e(233, 2), e(234, 4)),
				set(259, b().n(4, 2).n(4, 500).n(4, 120).bytes()),
				set(260, b().n(4, 78).raw(GUID).n(2, 10).n(4, 1000).n(2, 20).n(4, 2000).n(2, 30).n(4, 3000).n(2, 40)
						.n(4, 4000).n(2, 50).n(4, 5000).bytes())));

		List<Map<String, Object>> rs = await("127.0.0.30", "hdxappflow",
				x -> first(x, is("templateType", "license_template")) != null
						&& first(x, is("templateType", "channelUpdate")) != null);
		Map<String, Object> lic = first(rs, is("templateType", "license_template"));
		assertEquals(2L, lic.get("licenseType"), lic.toString());
		assertEquals(500L, lic.get("maxLicense"));
		assertEquals(120L, lic.get("licenseConsumed"));
		Map<String, Object> ch = first(rs, is("templateType", "channelUpdate"));
		assertEquals(78L, ch.get("connectionId"), ch.toString());
		assertEquals(GUID_STR, ch.get("guid"));
		// Channel ids come back as Integer and byte counts as Long, hence i * 10 against i *
		// 1000L.
		for (int i = 1; i <= 5; i++) {
			assertEquals(i * 10, ch.get("channel" + i));
			assertEquals(i * 1000L, ch.get("channel" + i + "Bytes"));
		}
	}

	@Test
	void webTransactionRecordsByTemplateType() throws Exception {
		start();
		// The priming record is transaction 1, which the filter on transaction 7 below leaves out.
		Flows.prime("127.0.0.31", "webappflow", ipfix(now(), ipfixTemplate(299, e(129, 4), e(141, V)),
				set(299, b().n(4, 1).str("HEAD").bytes())));
		// Transaction 7 is spread over templates 300 to 304; in 304 the first field, 1, 2 or 4, is
		// what the asserts tie to N2S, N2C and END_OF_TRANSACTION, with round-trip times 5, 6 and
		// 0.
		send("127.0.0.31", ipfix(now(),
				ipfixTemplate(300, new int[] { 8, 4 }, new int[] { 12, 4 }, new int[] { 7, 2 }, new int[] { 11, 2 },
						new int[] { 4, 1 }, new int[] { 1, 4 }, e(129, 4), e(141, V), e(130, V), e(143, V)),
				ipfixTemplate(301, e(129, 4), e(144, 2), e(156, 4), e(169, 4)),
				ipfixTemplate(302, e(129, 4), e(165, 4), e(164, 4)),
				ipfixTemplate(303, e(129, 4), e(163, 4), e(168, 4)),
				ipfixTemplate(304, e(129, 4), e(132, 4), e(128, 4)),
				set(300, b().addr("10.2.0.1").addr("10.2.0.2").n(2, 50000).n(2, 80).n(1, 6).n(4, 700).n(4, 7).str("GET")
						.str("/index.html").str("Mozilla/5.0").bytes()),
				set(301, b().n(4, 7).n(2, 200).n(4, 11).n(4, 22).bytes()),
				set(302, b().n(4, 7).n(4, 100).n(4, 150).bytes()),
				set(303, b().n(4, 7).n(4, 200).n(4, 260).bytes()),
				set(304, b().n(4, 7).n(4, 1).n(4, 5).bytes(), b().n(4, 7).n(4, 2).n(4, 6).bytes(),
						b().n(4, 7).n(4, 4).n(4, 0).bytes())));

		// Seven records are expected: C2N, S2N, CLIENT_RENDER, CLIENT_LOAD, N2S, N2C and
		// END_OF_TRANSACTION.
		List<Map<String, Object>> rs = await("127.0.0.31", "webappflow",
				x -> x.stream().filter(is("transactionId", 7L)).count() == 7).stream().filter(is("transactionId", 7L)).toList();
		Map<String, Object> c2n = first(rs, is("templateType", "C2N"));
		assertEquals("GET", c2n.get("method"), c2n.toString());
		assertEquals("/index.html", c2n.get("url"));
		assertEquals("Mozilla/5.0", c2n.get("userAgent"));
		assertEquals("10.2.0.1", c2n.get("src"));
		assertEquals(50000, c2n.get("srcPort"));
		assertEquals(80, c2n.get("dstPort"));
		assertEquals(6, c2n.get("protocol"));
		assertEquals(700L, c2n.get("inOctets"));
		Map<String, Object> s2n = first(rs, is("templateType", "S2N"));
		assertEquals(200, s2n.get("status"), s2n.toString());
		assertEquals(11L, s2n.get("reqForwFB"));
		assertEquals(22L, s2n.get("resRcvLB"));
		Map<String, Object> render = first(rs, is("templateType", "CLIENT_RENDER"));
		assertEquals(100L, render.get("renderStart"), render.toString());
		assertEquals(150L, render.get("renderEnd"));
		Map<String, Object> load = first(rs, is("templateType", "CLIENT_LOAD"));
		assertEquals(200L, load.get("interactionStart"), load.toString());
		assertEquals(260L, load.get("interactionEnd"));
		assertEquals(5L, first(rs, is("templateType", "N2S")).get("roundTripTime"));
		assertEquals(6L, first(rs, is("templateType", "N2C")).get("roundTripTime"));
		assertNotNull(first(rs, is("templateType", "END_OF_TRANSACTION")), rs.toString());
	}

	@Test
	void optionTemplateNamesTheApplicationOfLaterWebRecords() throws Exception {
		start();
		int[] incarnation = e(150, 4), appId = e(151, 4), appName = e(152, V);
		// Set id 3 is an IPFIX options template set, written by hand because ipfixTemplate only
		// makes sets of id 2: template 400, three fields, one scope field, each id with the
		// enterprise bit and 5951. Its record maps application id 42 to "Payroll".
		send("127.0.0.32", ipfix(now(),
				set(3, b().n(2, 400).n(2, 3).n(2, 1).n(2, incarnation[0] | 0x8000).n(2, 4).n(4, 5951)
						.n(2, appId[0] | 0x8000).n(2, 4).n(4, 5951).n(2, appName[0] | 0x8000).n(2, V).n(4, 5951).bytes()),
				set(400, b().n(4, 1).n(4, 42).str("Payroll").bytes())));
		// Waits up to 20 seconds for the stored names before sending the Web record that refers to
		// id 42.
		File names = new File(NETFLOW, "config/optionTemplates/127.0.0.32.properties");
		long end = System.currentTimeMillis() + 20_000;
		while (!(names.exists() && new String(Files.readAllBytes(names.toPath())).contains("42=Payroll"))) {
			assertTrue(System.currentTimeMillis() < end, "no application names in " + names);
			Thread.sleep(200);
		}
		// This template 300 carries only transaction, method and application id, so "Payroll" can
		// only come from the stored names.
		send("127.0.0.32", ipfix(now(), ipfixTemplate(300, e(129, 4), e(141, V), appId),
				set(300, b().n(4, 9).str("POST").n(4, 42).bytes())));

		Map<String, Object> r = first(await("127.0.0.32", "webappflow",
				rs -> first(rs, is("transactionId", 9L)) != null), is("transactionId", 9L));
		assertEquals("Payroll", r.get("appName"), r.toString());
		assertEquals("C2N", r.get("templateType"));
	}

	@Test
	void appFlowCsvWithItsHeader() throws Exception {
		start();
		// Both strings exceed 254 bytes and so need longStr; at about 1.8 KB per record, twelve
		// rounds write over 21 KB per router.
		String path = "/Citrix/" + "x".repeat(1800), url = "/shop/" + "y".repeat(1800);
		// The CSV writer's buffers (two of 8 KB) reach the .tmp file only once they are full.
		for (int i = 0; i < 12; i++) {
			// The round number i is the connection id here and the transaction id below, giving
			// each round its own key.
			send("127.0.0.33", ipfix(now(), ipfixTemplate(258, e(133, 4), e(200, 16), e(245, 4), e(238, V), e(246, V)),
					set(258, b().n(4, i).raw(GUID).n(4, 1).str("Word").raw(longStr(path)).bytes())));
			send("127.0.0.34", ipfix(now(), ipfixTemplate(300, e(129, 4), e(141, V), e(130, V)),
					set(300, b().n(4, i).str("GET").raw(longStr(url)).bytes())));
		}
		assertCsv("127.0.0.33/hdxappflow", new HdxAppFlowRecord().getHeader(), "127.0.0.33,0.0.0.0,0.0.0.0,0,",
				"," + GUID_STR + ",Word,", "," + path + ",", ",AppLaunch,");
		assertCsv("127.0.0.34/webappflow", new WebAppFlowRecord().getHeader(), "127.0.0.34,", ",GET," + url + ",",
				",C2N,");
	}

	/** The collector's CSV of the router holds the header, then a line with all the given parts. */
	static void assertCsv(String dir, String header, String... parts) throws Exception {
		// Reads only the first file of the router's actual_csv folder, every half second for up to
		// 60 seconds, until one line holds all the parts.
		File csvDir = new File(NETFLOW, "data/" + dir + "/actual_csv");
		long end = System.currentTimeMillis() + 60_000;
		String text = "";
		while (System.currentTimeMillis() < end) {
			File[] files = csvDir.listFiles();
			text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
			if (text.lines().anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains)))
				break;
			Thread.sleep(500);
		}
		// On a timeout the loop just ends, and these asserts fail with the last text read, cut to
		// 600 characters.
		assertEquals(header, text.lines().findFirst().orElse(""), dir);
		assertTrue(text.lines().anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains)), dir + ": " + text.substring(0, Math.min(600, text.length())));
	}
}
