/*
 * Drives single analyzer tasks directly, with no collector or sockets, to check how records that
 * share a key fold into one AggregateItem. Each test builds records with hdx or web, sets only the
 * fields it asserts, passes them through merge in an interleaved order, and checks the items merge
 * returns sorted by key. Whether a field is summed, kept from the first record or replaced by the
 * latest depends on each record's template type.
 */
package eg.netflow.flow.aggregator;

import static eg.netflow.flow.analyzer.AggregationType.*;
import static org.junit.jupiter.api.Assertions.*;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.HdxAppFlowRecord;
import eg.netflow.flow.analyzer.WebAppFlowRecord;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How the HDX and Web tasks merge the records of one key, per template type. */
class AppFlowMergeTest {

	/** The items one task of a device no router uses gives for the records, in key order. */
	static List<AggregateItem> merge(AggregationType type, FlowRecord... records) {
		// The task belongs to the analyzer of one fixed device address; each record goes to the
		// aggregator's HDX or Web entry point, chosen by the task's component type, together with
		// the record's own template type.
		AggregationTask task = NfAnalyzer.getInstance("192.0.2.40").getTask(type);
		for (FlowRecord r : records)
			if (task.getComponentType() == ComponentType.HDX_APPFLOW)
				task.getAggregator().HDXAppflowProcess(task.createAggregateItem(r), r.getHDXTemplateType());
			else
				task.getAggregator().WebAppflowProcess(task.createAggregateItem(r), r.getWebTemplateType());
		List<AggregateItem> items = task.getAggregator().getOriginalList();
		// Sorting the aggregator's list in place by its printed key fixes the order: the Web keys
		// come out C2N, CLIENT_RENDER, N2S, S2N, since '2' sorts before 'L'.
		items.sort(Comparator.comparing(i -> java.util.Arrays.toString(i.groupByElements)));
		return items;
	}

	/**
	 * Every HDX record here has GUID "g" and connection 1, so only the process id splits the keys.
	 */
	static FlowRecord hdx(String type, long processId) {
		FlowRecord r = new HdxAppFlowRecord();
		r.setNetscalerIcaSessionGuid("g");
		r.setConnectionId(1);
		r.setNetscalerIcaAppProcessID(processId);
		r.setHDXTemplateType(type);
		return r;
	}

	static FlowRecord web(String type, long octets) {
		FlowRecord r = new WebAppFlowRecord();
		r.setNetscalerTransactionId(7);
		r.setInOctets(octets);
		r.setWebTemplateType(type);
		return r;
	}

	@Test
	void hdxSessionRecordsOfOneKeyMergePerTemplateType() {
		FlowRecord nw1 = hdx("nwUpdate", 2), setup = hdx("sessionSetup", 2), nw2 = hdx("nwUpdate", 2);
		FlowRecord launch1 = hdx("AppLaunch", 2), launch2 = hdx("AppLaunch", 2), update1 = hdx("sessionUpdate", 2);
		FlowRecord update2 = hdx("sessionUpdate", 2), end = hdx("sessionEnd", 2), other = hdx("sessionSetup", 3);
		// The nwUpdate RTTs sum, 20+30 = 50, as do the jitters, 3+4 = 7, while the sessionSetup
		// RTT of 100 stays out of that sum.
		nw1.setNetscalerIcaRTT(20);
		nw1.setNetscalerClientsideJitter(3);
		nw2.setNetscalerIcaRTT(30);
		nw2.setNetscalerClientsideJitter(4);
		setup.setNetscalerICAUserName("alice");
		setup.setNetscalerServerName("srv");
		setup.setNetscalerIcaRTT(100);
		// Only launch1 names the application, and "Word" survives launch2, whose startup time 6
		// replaces 5 rather than adding to it.
		launch1.setICAApplicationName("Word");
		launch1.setNetscalerIcaApplicationStartupTime(5);
		launch2.setNetscalerIcaApplicationStartupTime(6);
		// Session status takes the later 2, while reconnect counts add, 2+1 = 3.
		update1.setNetscalerNsicaSessionStatus(1);
		update1.setNetscalerNsicaReconnectCount(2);
		update2.setNetscalerNsicaSessionStatus(2);
		update2.setNetscalerNsicaReconnectCount(1);
		end.setNetscalerIcaSessionEndTime(8);
		List<AggregateItem> items = merge(HDX_GUID_CONNECTIONID_APPID, nw1, setup, nw2, launch1, launch2, update1,
				update2, end, other);
		assertEquals(2, items.size());
		AggregateItem i = items.get(0);
		assertEquals(50, i.netscalerIcaRTT);
		assertEquals(7, i.netscalerClientsideJitter);
		assertEquals(2, i.noOfNWUpdateRecords);
		assertEquals("alice", i.netscalerICAUserName);
		assertEquals("srv", i.netscalerServerName);
		assertEquals("Word", i.ICAApplicationName);
		assertEquals(6, i.netscalerIcaApplicationStartupTime);
		assertEquals(2, i.netscalerNsicaSessionStatus);
		assertEquals(3, i.netscalerNsicaReconnectCount);
		assertEquals(8, i.netscalerIcaSessionEndTime);
		// Process id 3 forms the second item, and its id sits at index 3 of the key.
		assertEquals(3L, items.get(1).groupByElements[3]);
	}

	@Test
	void hdxLicenceKeepsTheLatestCountsAndChannelsSumTheirBytes() {
		FlowRecord lic1 = hdx("license_template", 0), lic2 = hdx("license_template", 0);
		FlowRecord lic3 = hdx("license_template", 0), notLicence = hdx("nwUpdate", 0);
		lic1.setNetscalerLicenseType(2);
		lic1.setNetscalerMaxLicenseCount(500);
		lic1.setNetscalerCurrentLicenseConsumed(100);
		lic2.setNetscalerLicenseType(2);
		lic2.setNetscalerMaxLicenseCount(600);
		lic2.setNetscalerCurrentLicenseConsumed(120);
		lic3.setNetscalerLicenseType(3);
		// lic1 and lic2 share type 2 and keep lic2's later counts, lic3 adds a type 3 item, and
		// the nwUpdate record adds nothing to this task.
		List<AggregateItem> lic = merge(HDX_LICENSE_MATRIX, lic1, lic2, lic3, notLicence);
		assertEquals(2, lic.size());
		assertEquals(600, lic.get(0).netscalerMaxLicenseCount);
		assertEquals(120, lic.get(0).netscalerCurrentLicenseConsumed);

		FlowRecord ch1 = hdx("channelUpdate", 0), ch2 = hdx("channelUpdate", 0), notChannel = hdx("sessionEnd", 0);
		for (FlowRecord ch : new FlowRecord[] { ch1, ch2, notChannel }) {
			ch.setNetscalerIcaChannelId1(10);
			ch.setNetscalerIcaChannelId1Bytes(1000);
			ch.setNetscalerIcaChannelId5(50);
			ch.setNetscalerIcaChannelId5Bytes(5000);
		}
		// Only the two channelUpdate records count: channel 1 sums to 2000 and channel 5 to 10000,
		// channels 2 to 4 stay 0, and values holds no channel ids.
		List<AggregateItem> channels = merge(HDX_CHANNELID_MATRIX, ch1, ch2, notChannel);
		assertEquals(1, channels.size());
		assertArrayEquals(new long[] { 2000, 0, 0, 0, 10000 }, channels.get(0).values);
	}

	@Test
	void webRecordsMergeByTransactionAndTemplateType() {
		FlowRecord c2n1 = web("C2N", 100), c2n2 = web("C2N", 50), s2n1 = web("S2N", 10), s2n2 = web("S2N", 10);
		FlowRecord render1 = web("CLIENT_RENDER", 0), render2 = web("CLIENT_RENDER", 0), n2s1 = web("N2S", 1);
		FlowRecord n2s2 = web("N2S", 1);
		// C2N octets add to 150; the method that only c2n1 sets stays "GET", while the URL takes
		// c2n2's later "/b".
		c2n1.setNetscalerHttpReqMethod("GET");
		c2n1.setNetscalerHttpReqUrl("/a");
		c2n2.setNetscalerHttpReqUrl("/b");
		// S2N keeps s2n1's status 200 and sums both its octets, to 20, and its ForwFB values, 3+4
		// = 7.
		s2n1.setNetscalerHttpRspStatus(200);
		s2n1.setNetscalerHttpReqForwFB(3);
		s2n2.setNetscalerHttpReqForwFB(4);
		// Render start times add to 11; N2S round-trip times add to 15 and their octets to 2.
		render1.setNetscalerHttpClientRenderStartTime(5);
		render2.setNetscalerHttpClientRenderStartTime(6);
		n2s1.setNetscalerRoundTripTime(7);
		n2s2.setNetscalerRoundTripTime(8);
		List<AggregateItem> items = merge(WEB_TRANSACTIONID_TEMPLATETYPE, c2n1, s2n1, c2n2, render1, s2n2, render2,
				n2s1, n2s2);
		assertEquals(4, items.size());
		AggregateItem c2n = items.get(0), render = items.get(1), n2s = items.get(2), s2n = items.get(3);
		assertEquals(150, c2n.in_octets);
		assertEquals("GET", c2n.netscalerHttpReqMethod);
		assertEquals("/b", c2n.netscalerHttpReqUrl);
		assertEquals(20, s2n.in_octets);
		assertEquals(200, s2n.netscalerHttpRspStatus);
		assertEquals(7, s2n.netscalerHttpReqForwFB);
		assertEquals(11, render.netscalerHttpClientRenderStartTime);
		assertEquals(2, n2s.in_octets);
		assertEquals(15, n2s.netscalerRoundTripTime);
	}
}
