package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Flows.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import eg.netflow.flow.packets.V9_Packet;
import eg.netflow.flow.packets.v9.IPFIX_TemplateManager;
import eg.netflow.flow.packets.v9.Template;
import eg.netflow.flow.packets.v9.TemplateManager;
import eg.netflow.utils.Params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The address, interface, packet age and template rules, on hosts (192.0.2.x) that no router of the running collector uses. */
class RulesTest {

	@BeforeAll
	static void install() throws Exception {
		layout(); // before anything logs into the install folder
	}

	@Test
	void addressListsMatchSingleAddressRangeAndPrefix() {
		// Source excludes, source includes (none), destination excludes, destination includes.
		Params.HostIpIncExc.put("192.0.2.1", new ArrayList<String[]>(Arrays.asList(
				new String[] { "10.0.0.1", "10.1.0.1-10.1.0.9", "10.2.*" }, null, null, new String[] { "10.3.0.1" })));
		assertEquals(List.of(true, true, true, true, false, false, false),
				Stream.of("10.0.0.1", "10.1.0.1", "10.1.0.9", "10.2.7.7", "10.0.0.2", "10.1.0.10", "10.22.0.1")
						.map(ip -> Params.isExcludes(ip, "Source_Exclude", "192.0.2.1")).toList());
		assertFalse(Params.isExcludes("10.0.0.1", "Destination_Exclude", "192.0.2.1"));
		assertTrue(Params.isIncludes("10.9.9.9", "Source_Include", "192.0.2.1"));
		assertTrue(Params.isIncludes("10.3.0.1", "Destination_Include", "192.0.2.1"));
		assertFalse(Params.isIncludes("10.3.0.2", "Destination_Include", "192.0.2.1"));
		// A router without lists excludes nothing and includes everything.
		assertFalse(Params.isExcludes("10.0.0.1", "Source_Exclude", "192.0.2.99"));
		assertTrue(Params.isIncludes("10.0.0.1", "Source_Include", "192.0.2.99"));
	}

	@Test
	void interfaceIncludesAndExcludes() {
		Params.includeInterfaceMap.put("192.0.2.2", new HashSet<Integer>(Set.of(1, 2)));
		Params.excludeInterfaceMap.put("192.0.2.2", new HashSet<Integer>(Set.of(3)));
		assertEquals(List.of(true, false, true, false), List.of(Params.isInterfaceInclude(1, "192.0.2.2"),
				Params.isInterfaceInclude(3, "192.0.2.2"), Params.isInterfaceExclude(3, "192.0.2.2"),
				Params.isInterfaceExclude(1, "192.0.2.2")));
		// Without sets every interface is included and none excluded.
		assertTrue(Params.isInterfaceInclude(9, "192.0.2.99"));
		assertFalse(Params.isInterfaceExclude(9, "192.0.2.99"));
	}

	@Test
	void packetsOlderThanTenMinutesAreDroppedUnlessTaintedOnesAreProcessed() throws Exception {
		Collector.processTaintedRecords.put("192.0.2.3", false);
		Collector.processTaintedRecords.put("192.0.2.4", true);
		// A V9 packet that is processed leaves its template; 192.0.2.5 has no flag at all.
		for (String host : new String[] { "192.0.2.3", "192.0.2.4", "192.0.2.5" }) {
			byte[] old = v9(now() - 11 * 60, v9FlowTemplate(400)), fresh = v9(now(), v9FlowTemplate(401));
			new V9_Packet(host, old, old.length, null);
			new V9_Packet(host, fresh, fresh.length, null);
		}
		TemplateManager templates = TemplateManager.getTemplateManager();
		assertEquals(List.of(false, true, true, true, false, false), Stream.of("192.0.2.3", "192.0.2.4", "192.0.2.5")
				.flatMap(h -> Stream.of(templates.getTemplate(h, 400) != null, templates.getTemplate(h, 401) != null)).toList());
	}

	@Test
	void templateGivesFieldOffsetsAndLengths() {
		TemplateManager templates = TemplateManager.getTemplateManager();
		templates.acceptTemplate("192.0.2.6", v9Template(500, 8, 4, 7, 2, 2, 8, 4, 1), 4);
		Template t = templates.getTemplate("192.0.2.6", 500);
		assertEquals(List.of(0, 4, 4, 2, 6, 8, 14, 1, 15, -1, 0), List.of(t.getTypeOffset(8), t.getTypeLen(8),
				t.getTypeOffset(7), t.getTypeLen(7), t.getTypeOffset(2), t.getTypeLen(2), t.getTypeOffset(4),
				t.getTypeLen(4), t.getTypeOffset(-1), t.getTypeOffset(12), t.getTypeLen(12)));
		// A template of the same id replaces the older one.
		templates.acceptTemplate("192.0.2.6", v9Template(500, 12, 4), 4);
		assertEquals(4, templates.getTemplate("192.0.2.6", 500).getTypeOffset(-1));
	}

	@Test
	void ipfixTemplateMapsElementsToFlowSlots() {
		IPFIX_TemplateManager templates = IPFIX_TemplateManager.getInstance();
		// Elements 8, 12, 1, 2, an unread one (152) and NetScaler's 5951/128.
		assertEquals(1, templates.addTemplate("192.0.2.7", 1, ipfixTemplate(256, new int[] { 8, 4 },
				new int[] { 12, 4 }, new int[] { 1, 4 }, new int[] { 2, 8 }, new int[] { 152, 8 },
				new int[] { 128, 4, 5951 }), 0));
		assertEquals("[[1, 4], [2, 4], [8, 4], [11, 8], [0, 8], [76, 4], [5951, 5951]]",
				Arrays.deepToString(templates.getTemplate("192.0.2.7_1_256")));
		// Without an enterprise element the last row holds -1: a NetFlow record, no AppFlow fields.
		templates.addTemplate("192.0.2.7", 2, ipfixFlowTemplate(257), 0);
		assertEquals("[[1, 4], [2, 4], [3, 2], [4, 2], [11, 4], [8, 4], [6, 2], [7, 2], [5, 1], [0, 8], [-1, 5951]]",
				Arrays.deepToString(templates.getTemplate("192.0.2.7_2_257")));
	}
}
