package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class V5CollectorTest {

	@Test
	void v5FlowsReachTheDatFileByInterface() throws Exception {
		start();
		send("127.0.0.2", v5(now(),
				v5Flow("10.0.0.1", "10.0.0.2", 1, 2, 10, 1000, 1234, 80, 6),
				v5Flow("10.0.0.3", "10.0.0.4", 2, 1, 5, 500, 5555, 443, 17)));
		send("127.0.0.99", v5(now(), v5Flow("10.9.9.9", "10.9.9.8", 1, 2, 1, 100, 1, 2, 6)));
		// A datagram too short for the header's count is rejected, and the thread that took it goes on.
		send("127.0.0.2", new byte[] { 0, 5, 0 });
		eg.netflow.Flows.awaitLog("Incomplete V5 header");

		List<Map<String, Object>> records = await("127.0.0.2", "netflow", rs -> rs.stream()
				.filter(r -> r.get("src").equals("10.0.0.3")).count() == 2);
		// Interface 1 took 1000 octets in and 500 out, whichever rotations its totals fell in.
		assertEquals(1500L, records.stream().filter(r -> r.get("src").equals("-") && r.get("input").equals(1))
				.mapToLong(r -> (long) r.get("totalOctets")).sum(), records.toString());
		Map<String, Object> top = records.stream().filter(r -> r.get("src").equals("10.0.0.1")
				&& (long) r.get("inOctets") == 1000).findFirst().get();
		assertEquals("127.0.0.2", top.get("router"));
		assertEquals("10.0.0.2", top.get("dst"));
		assertEquals(1234, top.get("srcPort"));
		assertEquals(80, top.get("dstPort"));
		assertEquals(6, top.get("protocol"));
		assertEquals(1, top.get("input"));
		assertEquals(2, top.get("output"));
		assertEquals(10L, top.get("inPkts"));
		// The unmanaged sender is dropped with one warning and gets no data folder.
		assertTrue(log().contains("The /127.0.0.99 component is not managed yet"));
		assertFalse(new File(NETFLOW, "data/127.0.0.99").exists());
		// A component whose name does not resolve is reported, and the others are managed.
		assertTrue(log().contains("unknown host 'null' in 'collector.component.nonexistent.invalid#NETFLOW' entry"));
	}
}
