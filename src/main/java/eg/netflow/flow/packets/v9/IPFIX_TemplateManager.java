/*
 * Holds a process-wide table of IPFIX template records keyed by device IP, source ID and template
 * ID joined with underscores. addTemplate walks every record in a template set. It turns each
 * field's element ID into an internal code through a fixed switch, where unknown IDs become 0, and
 * pairs the code with the field length. The result is an Integer[fieldCount+1][2], whose last row
 * holds the record's enterprise number and 5951. getTemplate hands back that array or null, and
 * getTemplates exposes the live table.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.utils.Util;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class IPFIX_TemplateManager {

	static Logger logger = Logger.getLogger(IPFIX_TemplateManager.class.getName());
	
	/**
	 * Created lazily by getInstance; the public constructor can still make separate instances.
	 */
	public static IPFIX_TemplateManager templateManager = null;
	
	/**
	 * Raw Hashtable from key string to Integer[][]; adding a key that already exists replaces its
	 * entry.
	 */
	Hashtable ipfixTemplateHash;

	/**
	 * Synchronized so two first calls cannot each create an instance.
	 */
	public static synchronized IPFIX_TemplateManager getInstance()
	{
	if  (templateManager == null) //if there is no instance available... create new one
	templateManager = new IPFIX_TemplateManager();

	return templateManager;
	}

	
	public IPFIX_TemplateManager() {
	
		ipfixTemplateHash = new Hashtable();
	}
	
	/**
	 * Returns the stored array itself, so changes a caller makes show in later lookups; returns
	 * null for an unknown key.
	 */
	public Integer[][] getTemplate(String tempID) {
		if(ipfixTemplateHash.containsKey(tempID)){
			return (Integer[][])ipfixTemplateHash.get(tempID);
		}
		else{
			return null;
		}
	}

	/**
	 * Returns the live table, not a copy.
	 */
	public Hashtable getTemplates() {

		return ipfixTemplateHash;
	}
	
	/**
	 * bufloc points at the set header, whose length is read 2 bytes in. Returns the count of
	 * records stored. A record cut short inside its fields returns the count minus one and is not
	 * stored.
	 */
	public int addTemplate(String deviceIP, long sourceID, byte[] buf, int bufloc) {

		int lengthOfTemplate = (int)Util.to_number(buf, bufloc + 2, 2);  //Total Length of Template record
		int template_count = 0 ;
		
        // Counts set bytes already read, starting after the 4-byte set header.
        int curLen=4; 
       	bufloc = bufloc + 4;
       	
		while(curLen < lengthOfTemplate)
		{
			// Reset for each record, so -1 in the last row means that record had no enterprise
			// field.
			int enterprise = -1;
			if (bufloc + 4 > buf.length) {
				break;
			}
			Integer templateID = new Integer((int)Util.to_number(buf, bufloc , 2)); //Template ID
			String tempID = deviceIP + "_" + sourceID + "_" + templateID;
	
			int tcount = (int)Util.to_number(buf, bufloc + 2, 2); //Number of fields in this template
			// Stops if the declared fields cannot fit in the buffer, e.g. 5 fields need 20 bytes
			// after the record header.
			if (tcount * 4 > buf.length - bufloc - 4) {
				break;
			}
			// 4 header bytes plus 4 per field; enterprise numbers add their own 4 bytes at the
			// curLen update below.
			int ptlen = tcount * 4 + 4;
			curLen += ptlen;
	
			template_count++;
			bufloc = bufloc + 4;
		
			// One extra row for the enterprise number and marker.
			Integer[][] tempArr =  new Integer[tcount+1][2];
			
			for (int i=0; i<tcount; i++)
			{
			if (bufloc + 4 > buf.length) {
				// Returns before the put, so this partly read record is dropped and left out of
				// the count.
				return template_count - 1;
			}
			int fieldID = (int)Util.to_number(buf, bufloc , 2); //Field ID
			Integer fieldLen = new Integer((int)Util.to_number(buf, bufloc +2 , 2)); //Field Length for the Field ID
			bufloc = bufloc + 4;
				
			// Enterprise-specific field IDs are followed by a 4-byte enterprise number
			if (fieldID > 32767) 
			{
				// The enterprise number must also fit in the buffer.
				if (bufloc + 4 > buf.length) {
					return template_count - 1;
				}
				// If a record has several enterprise fields, only the last number read is kept.
				enterprise = (int)Util.to_number(buf, bufloc, 4); 
				bufloc = bufloc + 4;
				curLen = curLen + 4 ;
			}
	 
			// Each row pairs an internal code with the field's byte length; the length is stored
			// even when the code is 0.
			switch(fieldID) {
			 case 1: tempArr[i][0] = new Integer(8); tempArr[i][1] = fieldLen; break;
			 case 2: tempArr[i][0] = new Integer(11); tempArr[i][1] = fieldLen; break;
			 case 4: tempArr[i][0] = new Integer(5); tempArr[i][1] = fieldLen; break;
			 case 6: tempArr[i][0] = new Integer(18); tempArr[i][1] = fieldLen; break;
			 case 7: tempArr[i][0] = new Integer(6); tempArr[i][1] = fieldLen; break;
			 case 8: tempArr[i][0] = new Integer(1); tempArr[i][1] = fieldLen; break;
			 case 9: tempArr[i][0] = new Integer(14); tempArr[i][1] = fieldLen; break;
			 case 10: tempArr[i][0] = new Integer(3); tempArr[i][1] = fieldLen; break;
			 case 11: tempArr[i][0] = new Integer(7); tempArr[i][1] = fieldLen; break;
			 case 12: tempArr[i][0] = new Integer(2); tempArr[i][1] = fieldLen; break;
			 case 13: tempArr[i][0] = new Integer(15); tempArr[i][1] = fieldLen; break;
			 case 14: tempArr[i][0] = new Integer(4); tempArr[i][1] = fieldLen; break;
			 case 15: tempArr[i][0] = new Integer(16); tempArr[i][1] = fieldLen; break;
			 case 16: tempArr[i][0] = new Integer(12); tempArr[i][1] = fieldLen; break;
			 case 17: tempArr[i][0] = new Integer(13); tempArr[i][1] = fieldLen; break;
			 case 21: tempArr[i][0] = new Integer(10); tempArr[i][1] = fieldLen; break;
			 case 22: tempArr[i][0] = new Integer(9); tempArr[i][1] = fieldLen; break;
			 case 55: tempArr[i][0] = new Integer(17); tempArr[i][1] = fieldLen; break;
			 
			 // IDs above 32767 carry the enterprise bit and are mapped through the same table.
			 case 32896: tempArr[i][0] = new Integer(76); tempArr[i][1] = fieldLen; break;
			 case 32897: tempArr[i][0] = new Integer(71); tempArr[i][1] = fieldLen; break;
			 case 32898: tempArr[i][0] = new Integer(81); tempArr[i][1] = fieldLen; break;
			 case 32900: tempArr[i][0] = new Integer(72); tempArr[i][1] = fieldLen; break;
			 case 32901: tempArr[i][0] = new Integer(19); tempArr[i][1] = fieldLen; break;
			 
			 case 32909: tempArr[i][0] = new Integer(84); tempArr[i][1] = fieldLen; break;
			 case 32911: tempArr[i][0] = new Integer(86); tempArr[i][1] = fieldLen; break;
			 case 32912: tempArr[i][0] = new Integer(94); tempArr[i][1] = fieldLen; break;
 
			 case 32919: tempArr[i][0] = new Integer(73); tempArr[i][1] = fieldLen; break;
			 case 32924: tempArr[i][0] = new Integer(101); tempArr[i][1] = fieldLen; break;
			  
			 case 32931: tempArr[i][0] = new Integer(110); tempArr[i][1] = fieldLen; break;
			 case 32932: tempArr[i][0] = new Integer(118); tempArr[i][1] = fieldLen; break;
			 case 32933: tempArr[i][0] = new Integer(111); tempArr[i][1] = fieldLen; break;
			 case 32936: tempArr[i][0] = new Integer(109); tempArr[i][1] = fieldLen; break;
			 case 32937: tempArr[i][0] = new Integer(105); tempArr[i][1] = fieldLen; break;

			 case 32968: tempArr[i][0] = new Integer(20); tempArr[i][1] = fieldLen; break;
			 case 32969: tempArr[i][0] = new Integer(25); tempArr[i][1] = fieldLen; break;
			 case 32970: tempArr[i][0] = new Integer(24); tempArr[i][1] = fieldLen; break;
			 case 32975: tempArr[i][0] = new Integer(26); tempArr[i][1] = fieldLen; break;
			 case 32977: tempArr[i][0] = new Integer(23); tempArr[i][1] = fieldLen; break;
			 case 32978: tempArr[i][0] = new Integer(27); tempArr[i][1] = fieldLen; break;

			 case 32983: tempArr[i][0] = new Integer(33); tempArr[i][1] = fieldLen; break;
			 case 32984: tempArr[i][0] = new Integer(34); tempArr[i][1] = fieldLen; break;
			 case 32985: tempArr[i][0] = new Integer(35); tempArr[i][1] = fieldLen; break;
			 case 32987: tempArr[i][0] = new Integer(36); tempArr[i][1] = fieldLen; break;
			 case 32988: tempArr[i][0] = new Integer(37); tempArr[i][1] = fieldLen; break;
			 case 32989: tempArr[i][0] = new Integer(38); tempArr[i][1] = fieldLen; break;
			 case 32990: tempArr[i][0] = new Integer(39); tempArr[i][1] = fieldLen; break;
					
			 case 32993: tempArr[i][0] = new Integer(54); tempArr[i][1] = fieldLen; break;
			 case 32994: tempArr[i][0] = new Integer(55); tempArr[i][1] = fieldLen; break;
			 case 32995: tempArr[i][0] = new Integer(56); tempArr[i][1] = fieldLen; break;
			 case 32996: tempArr[i][0] = new Integer(57); tempArr[i][1] = fieldLen; break;
			 case 32997: tempArr[i][0] = new Integer(58); tempArr[i][1] = fieldLen; break;
			 case 32998: tempArr[i][0] = new Integer(59); tempArr[i][1] = fieldLen; break;
			 case 32999: tempArr[i][0] = new Integer(60); tempArr[i][1] = fieldLen; break;
			 case 33000: tempArr[i][0] = new Integer(61); tempArr[i][1] = fieldLen; break;
			 case 33001: tempArr[i][0] = new Integer(62); tempArr[i][1] = fieldLen; break;
			 case 33002: tempArr[i][0] = new Integer(63); tempArr[i][1] = fieldLen; break;
				 	 	
		        	 
			 case 33004:  tempArr[i][0] = new Integer(30); tempArr[i][1] = fieldLen; break;
			 case 33006:  tempArr[i][0] = new Integer(21); tempArr[i][1] = fieldLen; break;
			 case 33007:  tempArr[i][0] = new Integer(31); tempArr[i][1] = fieldLen; break;
			 case 33009:  tempArr[i][0] = new Integer(29); tempArr[i][1] = fieldLen; break;
			 case 33010:  tempArr[i][0] = new Integer(53); tempArr[i][1] = fieldLen; break;
			 case 33011:  tempArr[i][0] = new Integer(40); tempArr[i][1] = fieldLen; break;
			 case 33012:  tempArr[i][0] = new Integer(41); tempArr[i][1] = fieldLen; break;
			 case 33013:  tempArr[i][0] = new Integer(28); tempArr[i][1] = fieldLen; break;
			 case 33014:  tempArr[i][0] = new Integer(32); tempArr[i][1] = fieldLen; break;
			 case 33017:  tempArr[i][0] = new Integer(22); tempArr[i][1] = fieldLen; break;
			 case 33018:  tempArr[i][0] = new Integer(67); tempArr[i][1] = fieldLen; break;
			 case 33019:  tempArr[i][0] = new Integer(68); tempArr[i][1] = fieldLen; break;
			 case 33020:  tempArr[i][0] = new Integer(69); tempArr[i][1] = fieldLen; break;
			 case 33021:  tempArr[i][0] = new Integer(70); tempArr[i][1] = fieldLen; break;
			 case 33022:  tempArr[i][0] = new Integer(98); tempArr[i][1] = fieldLen; break;
			 case 33023:  tempArr[i][0] = new Integer(99); tempArr[i][1] = fieldLen; break;
			 case 33024:  tempArr[i][0] = new Integer(42); tempArr[i][1] = fieldLen; break;
			 case 33025:  tempArr[i][0] = new Integer(43); tempArr[i][1] = fieldLen; break;
			 case 33026:  tempArr[i][0] = new Integer(44); tempArr[i][1] = fieldLen; break;
			 case 33027:  tempArr[i][0] = new Integer(45); tempArr[i][1] = fieldLen; break;
			 case 33028:  tempArr[i][0] = new Integer(46); tempArr[i][1] = fieldLen; break;
			 case 33029:  tempArr[i][0] = new Integer(47); tempArr[i][1] = fieldLen; break;
			 case 33030:  tempArr[i][0] = new Integer(48); tempArr[i][1] = fieldLen; break;
			 case 33031:  tempArr[i][0] = new Integer(49); tempArr[i][1] = fieldLen; break;
			 case 33032:  tempArr[i][0] = new Integer(50); tempArr[i][1] = fieldLen; break;
			 case 33033:  tempArr[i][0] = new Integer(51); tempArr[i][1] = fieldLen; break;
			 case 33034:  tempArr[i][0] = new Integer(52); tempArr[i][1] = fieldLen; break;
				  
			 case 33088: tempArr[i][0] = new Integer(64); tempArr[i][1] = fieldLen; break;
			 case 33092:  tempArr[i][0] = new Integer(65); tempArr[i][1] = fieldLen; break;
			 case 33093:  tempArr[i][0] = new Integer(66); tempArr[i][1] = fieldLen; break;
				 	  	
			 // Unlisted IDs get code 0 but keep their length.
			 default: tempArr[i][0] = new Integer(0); tempArr[i][1] = fieldLen; break;
			}
		}
			// Last row holds the enterprise number and a fixed marker value
			tempArr[tcount][0] = new Integer(enterprise); tempArr[tcount][1] = 5951;
			// Replaces any earlier template stored under the same key.
			ipfixTemplateHash.put(tempID, tempArr);
		}
		
		
		
		return template_count;
	}
		

}
