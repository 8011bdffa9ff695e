/*
 * Drives the running collector end to end with NetFlow v9 and IPFIX packets sent from separate
 * loopback router addresses. It then polls the netflow output until the expected source addresses
 * appear, and compares their rendered rows. A template arrives in the same packet as the data sets
 * that use it, or in an earlier one. Data for an unknown template id, or with direction 1,
 * produces no row. Each test calls start() first and sends from its own router address, so its
 * await and row checks see only its own flows.
 */
package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Flows.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/**
 * Tests can run concurrently because each one filters the output by its own router address and its
 * own source addresses.
 */
@Execution(ExecutionMode.CONCURRENT)
class V9IpfixCollectorTest {

	@Test
	void v9FlowsReachTheDatFileThroughTheirTemplate() throws Exception {
		start();
		send("127.0.0.10", v9(now(), v9FlowTemplate(300),
				set(300, v9Flow("10.10.0.1", "10.10.0.2", 1, 2, 10, 1000, 1234, 80, 6, 0),
						v9Flow("10.10.0.3", "10.10.0.4", 1, 2, 10, 1000, 1234, 80, 6, 1)),
				set(301, v9Flow("10.10.0.5", "10.10.0.6", 1, 2, 10, 1000, 1234, 80, 6, 0))));
		// A later packet's data flowset uses the template received before.
		send("127.0.0.10", v9(now(), set(300, v9Flow("10.10.0.7", "10.10.0.8", 2, 1, 5, 500, 5555, 53, 17, 0))));

		List<Map<String, Object>> records = await("127.0.0.10", "netflow",
				rs -> rows(rs, "10.10.0.1").size() == 2 && rows(rs, "10.10.0.7").size() == 2);
		// Each accepted flow yields two rows: its 10 packets/1000 bytes appear once in the last
		// slot and once in the slot before it.
		assertEquals(List.of("127.0.0.10 10.10.0.1>10.10.0.2 1234>80 6 1>2 0/0 10/1000",
				"127.0.0.10 10.10.0.1>10.10.0.2 1234>80 6 1>2 10/1000 0/0"), rows(records, "10.10.0.1"));
		assertEquals("127.0.0.10 10.10.0.7>10.10.0.8 5555>53 17 2>1 5/500 0/0", rows(records, "10.10.0.7").get(1));
		// The egress flow (DIRECTION 1) and the flowset of the unknown template 301 are dropped.
		assertEquals("[10.10.0.1, 10.10.0.7, if1, if2]", written(records).toString());
	}

	@Test
	void ipfixFlowsReachTheDatFile() throws Exception {
		start();
		send("127.0.0.11", ipfix(now(), ipfixFlowTemplate(256), set(256,
				ipfixFlow("10.11.0.1", "10.11.0.2", 3, 4, 7, 700, 4321, 443, 6),
				ipfixFlow("10.11.0.3", "10.11.0.4", 4, 3, 2, 200, 53, 5353, 17))));

		List<Map<String, Object>> records = await("127.0.0.11", "netflow",
				rs -> rows(rs, "10.11.0.1").size() == 2 && rows(rs, "10.11.0.3").size() == 2);
		assertEquals(List.of("127.0.0.11 10.11.0.1>10.11.0.2 4321>443 6 3>4 0/0 7/700",
				"127.0.0.11 10.11.0.1>10.11.0.2 4321>443 6 3>4 7/700 0/0"), rows(records, "10.11.0.1"));
		assertEquals("127.0.0.11 10.11.0.3>10.11.0.4 53>5353 17 4>3 2/200 0/0", rows(records, "10.11.0.3").get(1));
	}

	@Test
	void samplingRateMultipliesV5V9AndIpfixCounts() throws Exception {
		start();
		// serverSampling.properties: 127.0.0.14=10
		send("127.0.0.14", v5(now(), v5Flow("10.14.0.5", "10.14.0.1", 1, 2, 2, 200, 1, 2, 6)),
				v9(now(), v9FlowTemplate(300), set(300, v9Flow("10.14.0.9", "10.14.0.1", 1, 2, 3, 300, 1, 2, 6, 0))),
				ipfix(now(), ipfixFlowTemplate(256), set(256, ipfixFlow("10.14.0.10", "10.14.0.1", 1, 2, 4, 400, 1, 2, 6))));

		List<Map<String, Object>> records = await("127.0.0.14", "netflow", rs -> rows(rs, "10.14.0.5").size() == 2
				&& rows(rs, "10.14.0.9").size() == 2 && rows(rs, "10.14.0.10").size() == 2);
		assertEquals("127.0.0.14 10.14.0.5>10.14.0.1 1>2 6 1>2 20/2000 0/0", rows(records, "10.14.0.5").get(1));
		assertEquals("127.0.0.14 10.14.0.9>10.14.0.1 1>2 6 1>2 30/3000 0/0", rows(records, "10.14.0.9").get(1));
		assertEquals("127.0.0.14 10.14.0.10>10.14.0.1 1>2 6 1>2 40/4000 0/0", rows(records, "10.14.0.10").get(1));
	}

	@Test
	void flowsWhoseGroupByHashCodesAreEqualStayApart() throws Exception {
		start();
		// The template goes out in its own packet, so the colliding flows below arrive in a packet
		// that holds only data.
		prime("127.0.0.40", "netflow", v9(now(), v9FlowTemplate(300), set(300, v9Flow("10.40.0.1", "10.40.0.99", 1, 2,
				1, 100, 1, 80, 6, 0))));
		// Arrays.hashCode of [src, src port, dst, dst port, protocol] is the same for these two flows.
		send("127.0.0.40", v9(now(), set(300, v9Flow("10.40.0.12", "10.40.0.99", 1, 2, 10, 1000, 1930, 80, 6, 0),
				v9Flow("10.40.0.21", "10.40.0.99", 1, 2, 5, 500, 1000, 80, 6, 0))));

		List<Map<String, Object>> records = await("127.0.0.40", "netflow",
				rs -> rows(rs, "10.40.0.12").size() == 2 && rows(rs, "10.40.0.21").size() == 2);
		// Separate rows with 10/1000 and 5/500 show the two flows were not merged under their
		// equal hash.
		assertEquals("127.0.0.40 10.40.0.12>10.40.0.99 1930>80 6 1>2 10/1000 0/0", rows(records, "10.40.0.12").get(1));
		assertEquals("127.0.0.40 10.40.0.21>10.40.0.99 1000>80 6 1>2 5/500 0/0", rows(records, "10.40.0.21").get(1));
	}
}
