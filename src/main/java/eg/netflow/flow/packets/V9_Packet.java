/*
 * Parses one NetFlow v9 export packet entirely inside the constructor. It reads the header,
 * records the router's uptime with Variation, and drops the packet if its export time is more than
 * ten minutes behind the local clock, unless the router is configured to accept such records. It
 * then walks the flowsets. Template flowsets go to TemplateManager. Data flowsets whose template
 * is already stored are cut into fixed-size records, and each record is decoded as a V5_Flow and
 * saved through the FlowStorageManager. Data arriving before its template is silently skipped.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.Template;
import eg.netflow.flow.packets.v9.TemplateManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;
import eg.netflow.utils.Variation;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class V9_Packet {

	/**
	 * Header count, used below as the number of flowsets to walk; the walk also stops at
	 * bufLength.
	 */
	long count;
	String routerIP;
	long SysUptime;
	long unix_secs;
	long pktExportTime;
	public static final int V9_Header_Size = 20;
	static Logger logger = Logger.getLogger(V9_Packet.class.getName());
	/**
	 * Maps router IP to the time in ms of its last out-of-sync log line; static, so the
	 * once-per-hour limit holds across all packets.
	 */
	static HashMap<String,Long> taintedRouters = new HashMap<String,Long>();

	/**
	 * Throws DoneException for a short header or bad flowset lengths; a packet dropped for timing
	 * returns normally with nothing saved.
	 */
	public V9_Packet(String routerIP, byte[] buf, int bufLength, FlowStorageManager fsm) throws DoneException {

		if (bufLength < V9_Header_Size) {
			throw new DoneException("Incomplete  V9 header ");
		}
		this.routerIP = routerIP;
		count = Util.to_number(buf, 2, 2); // Number of records to follow
		SysUptime = Util.to_number(buf, 4, 4); // ms since last boot
		Variation.getInstance().setVary( Util.convertIPS2Long(routerIP), SysUptime);
		unix_secs = Util.to_number(buf, 8, 4); // secs
		// Converts seconds to ms to compare with currentTimeMillis, e.g. unix_secs 1,000 gives
		// 1,000,000.
		pktExportTime = unix_secs * 1000;
		
		//*****************Handling of tainted packet(s) from exporter*****************************
		try {
			// Process the packet if tainted records are allowed for this router or the export time is within the margin
			long systemTime = System.currentTimeMillis();
			long marginInMilliSeconds = 10 * 60 * 1000; // 10 minutes
			// The Boolean from processTaintedRecords is unboxed first, so a router missing from
			// that map throws a NullPointerException before the time test and ends at the outer
			// catch. For a configured router set to false, a packet exported 9 minutes ago passes
			// and one exported 11 minutes ago is dropped.
			if((Collector.processTaintedRecords.get(routerIP)) || (systemTime - pktExportTime) <= (marginInMilliSeconds)) {
				//process the packet accordingly
			} else {
				try {
					// On a router's first drop get returns null, and the inner catch records the
					// time and logs; later drops log at most once per hour.
					if((System.currentTimeMillis() - taintedRouters.get(routerIP)) > 3600000) { //1hr = 3600000
						logger.error("The data from "+routerIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
						taintedRouters.put(routerIP,System.currentTimeMillis());
					}
				} catch(NullPointerException e) {
					taintedRouters.put(routerIP,System.currentTimeMillis());
					logger.error("The data from "+routerIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
				}
				return;
			}
		} catch(NullPointerException e) {
			logger.error("process_tainted_packets_for_"+routerIP+" property missing from Netflow.properties, please configure the property to process the packet");
			return;
		}
		//*****************End of handling of tainted packet(s) from exporter*****************************

		
		int offset = V9_Header_Size;
		for (int i = 0; i < count && offset < bufLength; i++) { // for each flowset in the packet
			
			long flowsetId = Util.to_number(buf, offset, 2);
			long flowsetLen = Util.to_number(buf, offset + 2, 2);
			
			// A zero length would leave offset unchanged and repeat the same flowset.
			if (flowsetLen == 0) { // This can not be
				throw new DoneException("there is a flowset len=0, packet invalid");
			}
			if (offset + flowsetLen > bufLength) {
				throw new DoneException("flowset length exceeds packet length, packet invalid");
			}
			if (flowsetId == 0) { // Template

				// Skips the 4-byte flowset header (ID and length).
				int templateLoc = offset + 4;

				do { // get all template records in this flowset

					long templateId = Util.to_number(buf, templateLoc, 2);
					long fieldCount = Util.to_number(buf, templateLoc + 2, 2);
					// A stored template is kept unless overwriting is enabled; a failed parse is
					// logged and the next record is still read.
					Template template = TemplateManager.getTemplateManager().getTemplate(this.routerIP, (int) templateId);
					if (template == null || Params.v9TemplateOverwrite) {
						try {
							TemplateManager.getTemplateManager().acceptTemplate(this.routerIP, buf, templateLoc);
						} catch (Exception e) {
							logger.error(routerIP + " : unable to read template " + templateId + ": " + e);
							if (Params.DEBUG)
								e.printStackTrace();
						}
					}
					// Each template record is 4 header bytes plus 4 per field (type, length), e.g.
					// 3 fields take 16 bytes.
					templateLoc += (fieldCount * 4) + 4;

				} while ((templateLoc - offset) < flowsetLen);

			} else {
				if (flowsetId == 1) { // Option template

				} else {
					// IDs 0 to 255 are not data; higher IDs name the template used to decode the
					// records.
					if (flowsetId > 255) { // Data template
						Template template = TemplateManager.getTemplateManager().getTemplate(this.routerIP, (int) flowsetId);

						if (template != null) {
							int fcount = 0;
							int typeOffset = template.getTypeOffset(-1);
							
							// getTypeOffset(-1) is the record stride; a stride of 0 or less skips
							// the flowset. With flowsetLen 100 and stride 24, records start at 4,
							// 28, 52 and 76, and the trailing bytes are ignored.
							for (int j = offset + 4; typeOffset > 0 && (j - offset) + typeOffset <= flowsetLen; j = j + typeOffset) {
							
								try {
									V5_Flow flow = new V5_Flow(routerIP, buf, j, template);
									flow.save_raw4v9(fsm);
								} catch (DoneException e) {
									if (Params.DEBUG) {
										e.printStackTrace();
									}
								}
								fcount++;
							}
						}
					}
				}
			}

			// Moves to the next flowset by the declared length, which was checked against
			// bufLength above.
			offset += flowsetLen;
		}
	}
}
