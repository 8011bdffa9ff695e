/*
 * Registers a NetScaler options template with MyOptionTemplateManager and feeds data sets for
 * template 400 to MyOptionFlow. It then reads back the per-device properties file under
 * config/optionTemplates, which maps application ids to names and records the incarnation under
 * Inc. Each test adds the template before it builds a MyOptionFlow for that device.
 */
package eg.netflow.flow.packets.v9;

import static eg.netflow.Packets.*;
import static org.junit.jupiter.api.Assertions.*;

import eg.netflow.CollectorRun;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The NetScaler application-name options template and the file its data sets write. */
class OptionTemplateTest {

	static final String DEVICE = "192.0.2.41";

	static Properties names(int incarnation, byte[]... records) throws Exception {
		byte[][] data = new byte[records.length][];
		// Every record gets the 4-byte scope value 9 and then the incarnation, ahead of its id and
		// name, which matches the field order of the template in the test below.
		for (int i = 0; i < records.length; i++)
			data[i] = b().n(4, 9).n(4, incarnation).raw(records[i]).bytes();
		new MyOptionFlow(DEVICE, DEVICE + "_0_400", set(400, data), 2);
		return load(DEVICE);
	}

	static Properties load(String device) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(
				new File(CollectorRun.NETFLOW, "config/optionTemplates/" + device + ".properties"))) {
			p.load(in);
		}
		return p;
	}

	@Test
	void applicationNamesFollowTheIncarnation() throws Exception {
		CollectorRun.start();
		// Scope: observation domain; then incarnation, application id and name (enterprise 5951).
		MyOptionTemplateManager.getInstance().addTemplate(DEVICE, 0, set(3, b().n(2, 400).n(2, 4).n(2, 1).n(2, 149)
				.n(2, 4).n(2, 150 | 0x8000).n(2, 4).n(4, 5951).n(2, 151 | 0x8000).n(2, 4).n(4, 5951).n(2, 152 | 0x8000)
				.n(2, 65535).n(4, 5951).bytes()), 0);
		// At 300 bytes the name needs the long variable-length form: the 255 marker, then a 2-byte
		// length of 300.
		String longName = "n".repeat(300);
		Properties p = names(1, b().n(4, 42).str("Payroll").bytes(),
				b().n(4, 43).n(1, 255).n(2, 300).raw(longName.getBytes()).bytes());
		assertEquals("Payroll", p.getProperty("42"));
		assertEquals(longName, p.getProperty("43"));
		assertEquals("1", p.getProperty("Inc"));
		// The same incarnation again changes nothing; a new one replaces the names it carries.
		assertEquals("Payroll", names(1, b().n(4, 42).str("Other").bytes()).getProperty("42"));
		p = names(2, b().n(4, 42).str("Billing").bytes());
		assertEquals("Billing", p.getProperty("42"));
		assertEquals("2", p.getProperty("Inc"));
	}

	@Test
	void fieldsOtherThanTheFiveAreSkippedByTheirLength() throws Exception {
		CollectorRun.start();
		// Scope: the exporting process id (144), then application id and name.
		MyOptionTemplateManager.getInstance().addTemplate("127.0.0.41", 0, set(3, b().n(2, 400).n(2, 3).n(2, 1)
				.n(2, 144).n(2, 4).n(2, 151 | 0x8000).n(2, 4).n(4, 5951).n(2, 152 | 0x8000).n(2, 65535).n(4, 5951)
				.bytes()), 0);
		// The 4-byte scope value 7 has to be skipped by its declared length for 42 to be read as
		// the application id.
		new MyOptionFlow("127.0.0.41", "127.0.0.41_0_400", set(400, b().n(4, 7).n(4, 42).str("Payroll").bytes()), 2);
		assertEquals("Payroll", load("127.0.0.41").getProperty("42"));
	}
}
