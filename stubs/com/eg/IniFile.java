/*
 * Stand-in for the monitoring agent's ini file class, which the collector uses to read
 * eg_agents.ini and eg_tests.ini and to rewrite eg_netflow.ini. A plain reader and writer of
 * "[subject]" headers followed by "key=value" lines; keys may hold spaces and '!'.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IniFile {

	private final String path;
	/** Subjects in file order, each with its raw key=value lines in file order. */
	private final LinkedHashMap<String, List<String>> subjects = new LinkedHashMap<String, List<String>>();

	public IniFile(String path) {
		this(path, true);
	}

	/**
	 * @param load false starts from an empty file instead of reading the one at path
	 */
	public IniFile(String path, boolean load) {
		this.path = path;
		if (load)
			load();
	}

	private void load() {
		File file = new File(path);
		if (!file.isFile())
			return;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			List<String> lines = null;
			String line;
			while ((line = in.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith(";") || trimmed.startsWith("#"))
					continue;
				if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
					lines = subject(trimmed.substring(1, trimmed.length() - 1).trim());
				} else if (lines != null) {
					lines.add(trimmed);
				}
			}
		} catch (IOException e) {
			System.err.println("Unable to read " + path + ": " + e);
		}
	}

	private List<String> subject(String name) {
		List<String> lines = subjects.get(name);
		if (lines == null) {
			lines = new ArrayList<String>();
			subjects.put(name, lines);
		}
		return lines;
	}

	public String[] getSubjects() {
		return subjects.keySet().toArray(new String[0]);
	}

	/** The raw key=value lines of a subject; an unknown subject has none. */
	public String[] getLinesUnderSubject(String subject) {
		List<String> lines = subjects.get(subject);
		return lines == null ? new String[0] : lines.toArray(new String[0]);
	}

	public String getValue(String subject, String key) {
		List<String> lines = subjects.get(subject);
		if (lines == null)
			return null;
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(key))
				return line.substring(eq + 1).trim();
		}
		return null;
	}

	public void setValue(String subject, String key, String value) {
		List<String> lines = subject(subject);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
				lines.set(i, key + "=" + value);
				return;
			}
		}
		lines.add(key + "=" + value);
	}

	public void deleteSubject(String subject) {
		subjects.remove(subject);
	}

	public void saveFile() {
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			for (Map.Entry<String, List<String>> s : subjects.entrySet()) {
				out.println("[" + s.getKey() + "]");
				for (String line : s.getValue())
					out.println(line);
				out.println();
			}
		} catch (IOException e) {
			System.err.println("Unable to write " + path + ": " + e);
		}
	}
}
