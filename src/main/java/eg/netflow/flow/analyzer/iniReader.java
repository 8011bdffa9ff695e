package eg.netflow.flow.analyzer;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import eg.netflow.utils.Params;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Reads the agent's ini files, <install>/agent/config/<ini>.ini, for the collector.
 */
public class iniReader {

	static Logger logger = Logger.getLogger(iniReader.class.getName());

	private IniFile open(String ini) {
		return new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/" + ini + ".ini");
	}

	public String iniReaderGetValue(String ini, String section, String key) {
		return open(ini).getValue(section, key);
	}

	/** The key=value lines of a section, in file order. */
	public LinkedList<Rule> iniReader(String ini, String section) {
		LinkedList<Rule> rules = new LinkedList<Rule>();
		for (String line : open(ini).getLinesUnderSubject(section)) {
			int eq = line.indexOf('=');
			if (eq > 0)
				rules.add(new Rule(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
		}
		return rules;
	}

	/**
	 * Adds the sites of a section, lines "Site=addr,addr-addr,...", to the list (a new one when
	 * null): index 0 maps single addresses to their site, index 1 holds each range as its start
	 * and end keys in turn, with the site under both.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList iniReaderForCollector(String ini, String section, LinkedList list) {
		if (list == null) {
			list = new LinkedList();
			list.add(new LinkedHashMap<BigInteger, String>());
			list.add(new LinkedHashMap<BigInteger, String>());
		}
		LinkedHashMap<BigInteger, String> single = (LinkedHashMap<BigInteger, String>) list.get(0);
		LinkedHashMap<BigInteger, String> ranges = (LinkedHashMap<BigInteger, String>) list.get(1);
		for (Rule rule : iniReader(ini, section)) {
			for (String addr : rule.value.split(",")) {
				addr = addr.trim();
				if (addr.length() == 0)
					continue;
				int dash = addr.indexOf('-');
				try {
					if (dash > 0) {
						ranges.put(Params.ipToBigInteger(addr.substring(0, dash).trim()), rule.key);
						ranges.put(Params.ipToBigInteger(addr.substring(dash + 1).trim()), rule.key);
					} else {
						single.put(Params.ipToBigInteger(addr), rule.key);
					}
				} catch (NullPointerException e) {
					logger.error("Invalid address '" + addr + "' for site " + rule.key + " in " + ini + ".ini [" + section + "]");
				}
			}
		}
		return list;
	}
}
