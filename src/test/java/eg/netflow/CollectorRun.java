package eg.netflow;

import com.eg.AgentLauncher;

import eg.netflow.flow.collector.Run;
import eg.netflow.utils.Params;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The one collector run of a test JVM, started as the agent starts it (Run -EgAgentInstallPath)
 * on the install folder named by eg.install.dir. Its NetFlow.properties is base.properties plus
 * every routers/*.properties of the test resources; its serverSampling.properties is
 * sampling.properties. Packets go to it from loopback addresses.
 */
public class CollectorRun {

	public static final File INSTALL = new File(System.getProperty("eg.install.dir")).getAbsoluteFile();
	public static final File NETFLOW = new File(INSTALL, "NetFlow");
	/** The collector's UDP port, 29996 unless -Dtest.port says otherwise. */
	public static final int PORT = Integer.getInteger("test.port", 29996);
	/** Files are rotated every 30 s; a record reaches a .dat file within two rotations. */
	public static final long WAIT_MS = 150_000;

	private static boolean laidOut, started;

	/** A fresh install folder with the test settings; done once. */
	public static synchronized void layout() throws IOException {
		if (laidOut)
			return;
		delete(INSTALL);
		AgentLauncher.layout(INSTALL);
		StringBuilder props = new StringBuilder(resource("base.properties").replace("29996", "" + PORT));
		File[] routers = new File(CollectorRun.class.getResource("/routers").getFile()).listFiles();
		java.util.Arrays.sort(routers);
		for (File router : routers)
			props.append('\n').append(new String(Files.readAllBytes(router.toPath()), StandardCharsets.UTF_8));
		write("NetFlow/config/NetFlow.properties", props.toString());
		write("NetFlow/config/serverSampling.properties", resource("sampling.properties"));
		laidOut = true;
	}

	/** Deletes a folder and everything in it, if it exists. */
	public static void delete(File dir) throws IOException {
		if (dir.exists())
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
	}

	/** Starts the collector once per JVM and waits until its port is bound. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		layout();
		// The agent installs the jar in NetFlow/lib, which makes Params.path the NetFlow folder.
		Params.path = NETFLOW.getPath();
		Thread run = new Thread(() -> {
			try {
				Run.main(new String[] { "-EgAgentInstallPath", INSTALL.getPath() });
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, "collector");
		run.setDaemon(true);
		run.start();
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end && !log().contains("Starting Reader"))
			Thread.sleep(100);
		Thread.sleep(500);
		started = true;
	}

	public static String resource(String name) throws IOException {
		try (InputStream in = CollectorRun.class.getResourceAsStream("/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static File write(String path, String content) throws IOException {
		File file = new File(INSTALL, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String log() throws IOException {
		File log = new File(NETFLOW, "logs/collector.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Sends each packet from the given loopback address to the collector's port. */
	public static void send(String from, byte[]... packets) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
			for (byte[] p : packets)
				socket.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), PORT));
		}
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Waits until the records of the router's .dat files (component folder netflow, hdxappflow or
	 * webappflow) satisfy the condition, and returns them.
	 */
	public static List<Map<String, Object>> await(String router, String component,
			Predicate<List<Map<String, Object>>> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MS;
		List<Map<String, Object>> records;
		do {
			records = records(router, component);
			if (condition.test(records))
				return records;
			Thread.sleep(1000);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no matching records for " + router + "/" + component + " in " + records);
	}

	/** The records of every .dat file of the router, read by FlushToFile's layout. */
	public static List<Map<String, Object>> records(String router, String component) throws IOException {
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		File[] files = new File(NETFLOW, "data/" + router + "/" + component + "/dat").listFiles((d, n) -> n.endsWith(".dat"));
		if (files == null)
			return records;
		java.util.Arrays.sort(files);
		for (File f : files)
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				while (in.available() > 0) {
					byte[] rec = new byte[in.readInt()];
					in.readFully(rec);
					records.add(parse(component, new DataInputStream(new java.io.ByteArrayInputStream(rec))));
				}
			}
		return records;
	}

	private static final String[] NETFLOW_LAYOUT = { "protocol:I", "srcPort:I", "dstPort:I", "input:I", "output:I",
			"inPkts:J", "outOctets:J", "outPkts:J", "totalOctets:J" };
	private static final String[] WEB_LAYOUT = { "protocol:I", "srcPort:I", "dstPort:I", "transactionId:J",
			"method:S", "url:S", "status:I", "userAgent:S", "reqForwFB:J", "resRcvLB:J", "roundTripTime:J",
			"appName:S", "renderEnd:J", "renderStart:J", "interactionEnd:J", "interactionStart:J", "templateType:S" };
	private static final String[] HDX_LAYOUT = { "connectionId:J", "guid:S", "appName:S", "icaFlags:J",
			"sessionSetupTime:J", "clientType:I", "clientVersion:S", "domain:S", "serverName:S", "processId:J",
			"terminationTime:J", "startupDuration:J", "startupTime:J", "modulePath:S", "icaRTT:J",
			"clientRXBytes:J", "serverRXBytes:J", "clientRetransmit:I", "serverRetransmit:I", "clientRTT:J",
			"serverRTT:J", "clientJitter:J", "serverJitter:J", "clientSRTT:J", "serverSRTT:J", "clientDelay:J",
			"serverDelay:J", "hostDelay:J", "clientZeroWindow:I", "serverZeroWindow:I", "clientRTO:I",
			"serverRTO:I", "l7ClientLatency:J", "l7ServerLatency:J", "sessionEndTime:J", "channel1:I",
			"channel1Bytes:J", "channel2:I", "channel2Bytes:J", "channel3:I", "channel3Bytes:J", "channel4:I",
			"channel4Bytes:J", "channel5:I", "channel5Bytes:J", "sessionStatus:I", "reconnectCount:I",
			"acrCount:I", "userName:S", "licenseType:J", "maxLicense:J", "licenseConsumed:J", "nwUpdates:I",
			"nwStart:J", "nwEnd:J", "templateType:S" };

	private static Map<String, Object> parse(String component, DataInputStream in) throws IOException {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("router", in.readUTF());
		r.put("src", in.readUTF());
		r.put("dst", in.readUTF());
		r.put("inOctets", in.readLong());
		String[] layout = component.equals("netflow") ? NETFLOW_LAYOUT : component.equals("webappflow") ? WEB_LAYOUT : HDX_LAYOUT;
		for (String field : layout) {
			String[] nt = field.split(":");
			r.put(nt[0], nt[1].equals("I") ? (Object) in.readInt() : nt[1].equals("J") ? (Object) in.readLong() : in.readUTF());
		}
		if (in.available() != 0)
			throw new IOException(in.available() + " bytes left after a " + component + " record: " + r);
		return r;
	}
}
