package eg.netflow.utils;

import com.eg.EgInstallInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * One settings file, <install>/NetFlow/config/<name>.properties, read afresh by every
 * construction. A key without a value read through integer, getDouble or getInterval throws a
 * NullPointerException.
 */
public class Resources {

	static Logger logger = Logger.getLogger(Resources.class.getName());

	private ResourceBundle bundle;

	public Resources(String name) {
		String file = EgInstallInfo.getInstallDir() + "/NetFlow/config/" + name + ".properties";
		try (InputStream in = new FileInputStream(file)) {
			bundle = new PropertyResourceBundle(in);
		} catch (IOException e) {
			logger.error("Unable to read " + file + ": " + e);
			throw new DoneException("Unable to read " + file);
		}
	}

	public ResourceBundle getResourceBundle() {
		return bundle;
	}

	/** The trimmed value, or null when the key is absent. */
	public String getAndTrim(String key) {
		if (!bundle.containsKey(key))
			return null;
		return bundle.getString(key).trim();
	}

	private String value(String key) {
		String value = getAndTrim(key);
		if (value == null)
			throw new NullPointerException("no value for " + key);
		return value;
	}

	public int integer(String key) {
		return Integer.parseInt(value(key));
	}

	public double getDouble(String key) {
		return Double.parseDouble(value(key));
	}

	/** true, yes, on, enable or rulez, in any case. */
	public boolean isTrue(String key) {
		String value = getAndTrim(key);
		if (value == null)
			return false;
		for (String yes : new String[] { "true", "yes", "on", "enable", "rulez" })
			if (value.equalsIgnoreCase(yes))
				return true;
		return false;
	}

	/** An interval in seconds: a number with an optional suffix h, m or s, e.g. 10m or 30. */
	public int getInterval(String key) {
		String value = value(key).toLowerCase();
		int unit = 1;
		if (value.endsWith("h"))
			unit = 3600;
		else if (value.endsWith("m"))
			unit = 60;
		if (!Character.isDigit(value.charAt(value.length() - 1)))
			value = value.substring(0, value.length() - 1).trim();
		return Integer.parseInt(value) * unit;
	}
}
