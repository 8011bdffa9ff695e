package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Flows.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/** The per-router rules of routers/v9-ipfix-rules.properties, each on a router of its own. */
@Execution(ExecutionMode.CONCURRENT)
class RouterRulesCollectorTest {

	@Test
	void addressAndInterfaceFiltersAndOldPackets() throws Exception {
		start();
		long old = now() - 11 * 60;
		for (String router : new String[] { "127.0.0.12", "127.0.0.13" })
			send(router, v5(old, v5Flow("10.12.5.8", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6)),
					v9(old, v9FlowTemplate(300), set(300, v9Flow("10.12.5.9", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6, 0))));
		send("127.0.0.12", v5(now(),
				v5Flow("10.12.5.1", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6),
				v5Flow("10.12.0.1", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6), // source excluded: single address
				v5Flow("10.12.1.5", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6), // source excluded: range
				v5Flow("10.12.2.7", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6), // source excluded: prefix
				v5Flow("10.13.0.1", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6), // source not included
				v5Flow("10.12.5.2", "10.20.0.9", 1, 2, 1, 100, 1, 2, 6), // destination excluded
				v5Flow("10.12.5.3", "10.21.0.1", 1, 2, 1, 100, 1, 2, 6), // destination not included
				v5Flow("10.12.5.4", "10.20.0.5", 3, 2, 1, 100, 1, 2, 6), // interface excluded
				v5Flow("10.12.5.5", "10.20.0.5", 5, 6, 1, 100, 1, 2, 6), // neither interface included
				v5Flow("10.12.5.6", "10.20.0.5", 5, 1, 1, 100, 1, 2, 6)),
				v9(now(), v9FlowTemplate(300), set(300,
						v9Flow("10.12.5.7", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6, 0),
						v9Flow("10.12.2.8", "10.20.0.5", 1, 2, 1, 100, 1, 2, 6, 0), // source excluded: prefix
						v9Flow("10.12.5.10", "10.20.0.5", 2, 3, 1, 100, 1, 2, 6, 0)))); // interface excluded

		List<Map<String, Object>> kept = await("127.0.0.12", "netflow", rs -> rows(rs, "10.12.5.1").size() == 2
				&& rows(rs, "10.12.5.6").size() == 2 && rows(rs, "10.12.5.7").size() == 2);
		// The packets exported 11 minutes ago are dropped, but from 127.0.0.13, which processes them.
		assertEquals("[10.12.5.1, 10.12.5.6, 10.12.5.7, if1, if2, if5]", written(kept).toString());
		await("127.0.0.13", "netflow", rs -> written(rs).toString().equals("[10.12.5.8, 10.12.5.9, if1, if2]"));
	}

	@Test
	void trafficShareBandwidthAndReportLimit() throws Exception {
		start();
		write("NetFlow/config/templates/127.0.0.16.properties", "1=1000,ge-0/1\n2=1000,ge-0/2\n3=1000000000,xe-0/3\n4=1000000000,xe-0/4\n");
		prime("127.0.0.15", "netflow", v5(now(), v5Flow("10.15.0.3", "10.15.0.9", 1, 2, 10, 1000, 1, 2, 6)));
		prime("127.0.0.17", "netflow", v5(now(), v5Flow("10.17.0.5", "10.17.0.9", 9, 10, 1, 100, 1, 2, 6)));
		// Interfaces 3 and 4 carry 10 of the 2020 (or 4020) octets counted in and out: under 20%.
		send("127.0.0.15", v5(now(), v5Flow("10.15.0.1", "10.15.0.9", 1, 2, 10, 1000, 1, 2, 6),
				v5Flow("10.15.0.2", "10.15.0.9", 3, 4, 1, 10, 1, 2, 6)));
		// 3000 octets in 30 s use 80% of 1000 bit/s and nearly none of 1 Gbit/s (50% needed);
		// interfaces 5 and 6 have no speed and are left out.
		send("127.0.0.16", v5(now(), v5Flow("10.16.0.1", "10.16.0.9", 1, 2, 10, 3000, 1, 2, 6),
				v5Flow("10.16.0.2", "10.16.0.9", 3, 4, 10, 3000, 1, 2, 6),
				v5Flow("10.16.0.3", "10.16.0.9", 5, 6, 10, 3000, 1, 2, 6)));
		// Two top flows per interface.
		send("127.0.0.17", v5(now(), v5Flow("10.17.0.3", "10.17.0.9", 1, 2, 1, 200, 1, 2, 6),
				v5Flow("10.17.0.1", "10.17.0.9", 1, 2, 1, 400, 1, 2, 6),
				v5Flow("10.17.0.4", "10.17.0.9", 1, 2, 1, 100, 1, 2, 6),
				v5Flow("10.17.0.2", "10.17.0.9", 1, 2, 1, 300, 1, 2, 6)));

		assertEquals("[10.15.0.1, 10.15.0.3, if1, if2]", written(await("127.0.0.15", "netflow",
				rs -> rows(rs, "10.15.0.1").size() == 2 && rows(rs, "10.15.0.3").size() == 2)).toString());
		assertEquals("[10.16.0.1, if1, if2]", written(await("127.0.0.16", "netflow",
				rs -> rows(rs, "10.16.0.1").size() == 2)).toString());
		assertEquals("[10.17.0.1, 10.17.0.2, 10.17.0.5, if1, if10, if2, if9]", written(await("127.0.0.17", "netflow",
				rs -> rows(rs, "10.17.0.1").size() == 2 && rows(rs, "10.17.0.2").size() == 2
						&& rows(rs, "10.17.0.5").size() == 2)).toString());
	}

	@Test
	void interchangeAddressWritesSourceAndDestinationSwapped() throws Exception {
		start();
		send("127.0.0.18", v5(now(), v5Flow("10.18.0.1", "10.18.0.2", 1, 2, 5, 500, 1111, 80, 6)));
		List<Map<String, Object>> records = await("127.0.0.18", "netflow", rs -> rows(rs, "10.18.0.2").size() == 2);
		assertEquals(List.of("127.0.0.18 10.18.0.2>10.18.0.1 80>1111 6 2>1 0/0 5/500",
				"127.0.0.18 10.18.0.2>10.18.0.1 80>1111 6 2>1 5/500 0/0"), rows(records, "10.18.0.2"));
	}

	@Test
	void actualCsvFilesAndRawPacketLog() throws Exception {
		start();
		File dir = new File(NETFLOW, "data/127.0.0.19/netflow/actual_csv");
		send("127.0.0.19", v5(now(), v5Flow("10.19.0.1", "10.19.0.9", 1, 2, 1, 100, 1, 2, 6)),
				v5(now(), v5Flow("10.19.0.2", "10.19.0.9", 1, 2, 2, 200, 3, 4, 17)));
		// base.properties: 2 records a file, 1 file kept, 4 packets logged.
		String first = awaitFile(dir, ".csv", "");
		List<String> lines = Files.readAllLines(new File(dir, first).toPath());
		assertEquals("RouterIP,SrcAddress,DstAddress,SrcPort,DstPort,Protocol,Input,Output,InPkts,InOctets,OutPkts,OutOctets",
				lines.get(0));
		assertEquals(List.of("127.0.0.19,10.19.0.1,10.19.0.9,1,2,6,1,2,1,100,0,0",
				"127.0.0.19,10.19.0.2,10.19.0.9,3,4,17,1,2,2,200,0,0"), lines.subList(1, lines.size()).stream().sorted().toList());
		send("127.0.0.19", v5(now(), v5Flow("10.19.0.3", "10.19.0.9", 1, 2, 1, 100, 1, 2, 6)),
				v5(now(), v5Flow("10.19.0.4", "10.19.0.9", 1, 2, 1, 100, 1, 2, 6)));
		String second = awaitFile(dir, ".csv", first);
		assertEquals(List.of(second), files(dir, ".csv"));
		List<String> raw = Files.readAllLines(new File(NETFLOW, "logs/netflowdata.log").toPath());
		assertEquals(4, raw.size(), raw.toString());
		assertTrue(raw.stream().allMatch(l -> l.matches("\\[0, (5|9|10), [-, 0-9]*\\]")), raw.toString());
	}

	@Test
	void aCsvFileThatCannotBeRenamedDoesNotStopTheWriter() throws Exception {
		start();
		File dir = new File(NETFLOW, "data/127.0.0.22/netflow/actual_csv");
		byte[] two = v5(now(), v5Flow("10.22.0.1", "10.22.0.9", 1, 2, 1, 100, 1, 2, 6),
				v5Flow("10.22.0.2", "10.22.0.9", 1, 2, 1, 100, 1, 2, 6));
		send("127.0.0.22", two);
		String tmp = awaitFile(dir, ".tmp", "");
		// A folder stands at the name the full file is renamed to; the next file is opened all the same.
		assertTrue(new File(dir, tmp.replace(".tmp", ".csv")).mkdir());
		awaitFile(dir, ".tmp", tmp);
		send("127.0.0.22", two);
		assertTrue(new File(dir, awaitFile(dir, ".csv", tmp.replace(".tmp", ".csv"))).isFile());
	}

	@Test
	void statisticsLogEveryRouterAndItsInterfaces() throws Exception {
		start();
		send("127.0.0.20", v5(now(), v5Flow("10.20.1.1", "10.20.1.2", 7, 8, 1, 100, 1, 2, 6)));
		awaitLog("127\\.0\\.0\\.20 - Pkts 1/1, 0\\.1 pkts/sec, Flows 1, 0\\.1 flows/sec, Queue Length=\\d+");
		awaitLog("127\\.0\\.0\\.20 - Unique interfaces-0, interfaces/flows Uncategorized flows-1");
		// The thread goes on after the V5 router's line: a V9 flow of interface 7 (2 flowsets).
		send("127.0.0.20", v9(now(), v9FlowTemplate(300), set(300, v9Flow("10.20.1.1", "10.20.1.2", 7, 8, 1, 100, 1, 2, 6, 0))));
		awaitLog("127\\.0\\.0\\.20 - Unique interfaces-1, interfaces/flows 7/1, Uncategorized flows-1");
		assertTrue(log().contains("packets not received from 127.0.0.21"));
	}

	/** Waits for a newest file of the extension other than the given one and returns its name. */
	private static String awaitFile(File dir, String ext, String other) throws Exception {
		for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; Thread.sleep(1000)) {
			List<String> names = files(dir, ext);
			if (!names.isEmpty() && !names.get(names.size() - 1).equals(other)) {
				Thread.sleep(1000); // the older files are deleted right after the rename
				return names.get(names.size() - 1);
			}
		}
		throw new AssertionError("no new " + ext + " in " + dir);
	}

	private static List<String> files(File dir, String ext) {
		String[] names = dir.list((d, n) -> n.endsWith(ext));
		return names == null ? List.of() : Arrays.stream(names).sorted().toList();
	}
}
