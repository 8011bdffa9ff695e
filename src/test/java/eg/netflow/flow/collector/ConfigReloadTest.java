package eg.netflow.flow.collector;

import static eg.netflow.CollectorRun.*;
import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A collector whose config recheck runs every second (JVM of its own). */
@Tag("own-fork")
class ConfigReloadTest {

	@Test
	void aRouterAddedToEgAgentsIniIsManagedWithoutRestart() throws Exception {
		layout();
		File props = new File(NETFLOW, "config/NetFlow.properties");
		write("NetFlow/config/NetFlow.properties", Files.readString(props.toPath())
				.replace("config_recheck_period = 0", "config_recheck_period = 1s"));
		// Loaded at the end of December; the rewrite below, in a later year, is newer.
		props.setLastModified(java.sql.Timestamp.valueOf((java.time.Year.now().getValue() - 1) + "-12-31 23:59:00").getTime());
		start();
		byte[] packet = v5(now(), v5Flow("10.56.0.1", "10.56.0.2", 1, 2, 4, 400, 1000, 80, 6));
		send("127.0.0.56", packet);
		for (int i = 0; i < 50 && !log().contains("The /127.0.0.56 component is not managed yet"); i++)
			Thread.sleep(100);
		assertTrue(log().contains("The /127.0.0.56 component is not managed yet"));
		// The recheck compares modification times to the second: the rewrite must come a second later.
		Thread.sleep(1100);

		write("agent/config/eg_agents.ini", "[NETFLOW]\n" + EgAgentsIniTest.line("TopSourceTest", "127.0.0.56",
				"-Filter_by Traffic_percentage -Minimum_percent 0 -Report_Top_N_Flows 5 -Show_dd_for_Top_N_Flows 1"
						+ " -Exclude_Sources none -Exclude_Destinations none -Exclude_Interfaces none -egMeasPeriod 300,"));
		// Sent again each second until the reloaded collector has written the flow.
		await("127.0.0.56", "netflow", rs -> {
			try {
				send("127.0.0.56", packet);
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			return rs.stream().anyMatch(r -> r.get("src").equals("10.56.0.1") && r.get("dst").equals("10.56.0.2"));
		});
		assertTrue(Files.readString(props.toPath()).contains("collector.component.127.0.0.56#NETFLOW 300"));
	}
}
