/*
 * Stand-in for the monitoring agent's launch of the NetFlow collector: it lays out the agent's
 * install folder (agent/config, NetFlow/config with the shipped defaults when absent, NetFlow/lib
 * with the built jars, NetFlow/logs, NetFlow/data) and starts
 * eg.netflow.flow.collector.Run -EgAgentInstallPath <install> with eg.install.dir set to it.
 *
 * Usage: java -cp "target/netflow-collector.jar:target/lib/*" com.eg.AgentLauncher <install folder>
 */
package com.eg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AgentLauncher {

	/** Creates the install folders and the default settings that are not there yet. */
	public static void layout(File install) throws IOException {
		for (String dir : new String[] { "agent/config", "NetFlow/config", "NetFlow/lib", "NetFlow/logs", "NetFlow/data" })
			Files.createDirectories(new File(install, dir).toPath());
		for (String name : new String[] { "NetFlow.properties", "serverSampling.properties" }) {
			File target = new File(install, "NetFlow/config/" + name);
			if (target.exists())
				continue;
			try (InputStream in = AgentLauncher.class.getResourceAsStream("/config/" + name)) {
				Files.copy(in, target.toPath());
			}
		}
	}

	/** Copies the jar holding this class and the jars of the lib folder beside it. */
	static void installJars(File install) throws Exception {
		File jar = new File(AgentLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (!jar.isFile())
			throw new IllegalStateException("run the launcher from the packaged jar (mvn package), not from " + jar);
		File lib = new File(install, "NetFlow/lib");
		Files.copy(jar.toPath(), new File(lib, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File[] deps = new File(jar.getParentFile(), "lib").listFiles();
		if (deps != null)
			for (File dep : deps)
				Files.copy(dep.toPath(), new File(lib, dep.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: AgentLauncher <install folder>");
			System.exit(2);
		}
		File install = new File(args[0]).getAbsoluteFile();
		layout(install);
		installJars(install);
		String java = System.getProperty("java.home") + "/bin/java";
		Process collector = new ProcessBuilder(java, "-D" + EgInstallInfo.INSTALL_DIR_PROPERTY + "=" + install,
				"-cp", new File(install, "NetFlow/lib") + "/*", "eg.netflow.flow.collector.Run",
				"-EgAgentInstallPath", install.getPath()).inheritIO().start();
		System.exit(collector.waitFor());
	}
}
