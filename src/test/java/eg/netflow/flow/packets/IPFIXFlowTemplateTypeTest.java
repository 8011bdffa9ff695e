package eg.netflow.flow.packets;

import static eg.netflow.flow.analyzer.TemplateType.*;
import static org.junit.jupiter.api.Assertions.*;

import eg.netflow.CollectorRun;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.TemplateType;
import eg.netflow.flow.collector.FlowStorageManager;

import org.junit.jupiter.api.Test;

/** The template type IPFIX_Flow gives each kind of NetScaler record, as FlowRecord maps it. */
class IPFIXFlowTemplateTypeTest {

	/**
	 * The template type of the record IPFIX_Flow stores for a router (127.0.0.30 is managed as
	 * HDX, 127.0.0.31 as Web) from slot/value pairs, or null when it stores none.
	 */
	static TemplateType type(String router, int enterprise, Object... slotValues) throws Exception {
		long[] vals = new long[120];
		String[] svals = new String[120];
		for (int i = 0; i < slotValues.length; i += 2)
			if (slotValues[i + 1] instanceof String)
				svals[(int) slotValues[i]] = (String) slotValues[i + 1];
			else
				vals[(int) slotValues[i]] = ((Number) slotValues[i + 1]).longValue();
		FlowRecord[] stored = new FlowRecord[1];
		FlowStorageManager capture = new FlowStorageManager() {
			@Override
			public void submitToTaskQ(String deviceIP, ComponentType cType, FlowRecord record) {
				stored[0] = record;
			}

			@Override
			public void saveActualCsv(String deviceIP, ComponentType cType, FlowRecord rec) {
			}
		};
		new IPFIX_Flow(router, null, 0, vals, svals, "t", enterprise, 0).save_raw4Ipfix(System.currentTimeMillis(), 0,
				0, 0, capture);
		return stored[0] == null ? null
				: router.endsWith(".30") ? stored[0].getHDXTemplateType() : stored[0].getWebTemplateType();
	}

	static TemplateType hdx(Object... slotValues) throws Exception {
		return type("127.0.0.30", 5951, slotValues);
	}

	static TemplateType web(Object... slotValues) throws Exception {
		return type("127.0.0.31", 5951, slotValues);
	}

	@Test
	void hdxTemplateTypes() throws Exception {
		CollectorRun.start();
		assertEquals(HDX_ICA_SESSION_SETUP, hdx(67, "alice"));
		assertEquals(HDX_ICA_NETWORK_UPDATE, hdx(33, 20));
		assertEquals(HDX_ICA_APP_LAUNCH, hdx(21, "Word"));
		assertEquals(HDX_ICA_APP_TEMINATION, hdx(29, 5));
		assertEquals(HDX_ICA_SESSION_UPDATE, hdx(64, 1));
		assertEquals(HDX_ICA_SESSION_END, hdx(53, 5));
		assertEquals(HDX_ICA_CHANNEL_UPDATE, hdx(59, 100));
		assertEquals(HDX_ICA_LICENSE, hdx(70, 3));
		// Later checks take precedence.
		assertEquals(HDX_ICA_SESSION_SETUP, hdx(33, 20, 67, "alice"));
		assertEquals(HDX_ICA_APP_LAUNCH, hdx(67, "alice", 21, "Word"));
		assertEquals(HDX_ICA_SESSION_END, hdx(29, 5, 64, 1, 53, 6));
		assertEquals(HDX_ICA_LICENSE, hdx(54, 1, 68, 2));
		// Unclassified records, a licence maximum of 4000000000 or more, other enterprises: none.
		assertNull(hdx(19, 77));
		assertNull(hdx(69, 4000000000L));
		assertNull(type("127.0.0.30", -1, 67, "alice"));
	}

	@Test
	void webTemplateTypes() throws Exception {
		CollectorRun.start();
		assertEquals(WEB_CLIENT_TO_NETSCALER, web(84, "GET", 94, 200, 72, 4));
		assertEquals(WEB_SERVER_TO_NETSCALER, web(94, 200, 111, 5));
		assertEquals(WEB_CLIENT_RENDER_INFO, web(118, 5, 110, 5));
		assertEquals(WEB_CLIENT_LOADTIME_INFO, web(109, 5, 72, 1));
		// Records known only by their flow flags; the end of a transaction wins.
		assertEquals(WEB_NETSCALER_TO_SERVER, web(72, 1));
		assertEquals(WEB_NETSCALER_TO_CLIENT, web(72, 2));
		assertEquals(WEB_END_OF_TRANSACTION, web(72, 4));
		assertEquals(WEB_END_OF_TRANSACTION, web(72, 5));
		assertNull(web(72, 8));
		assertNull(web(71, 7));
		assertNull(type("127.0.0.31", -1, 84, "GET"));
	}
}
