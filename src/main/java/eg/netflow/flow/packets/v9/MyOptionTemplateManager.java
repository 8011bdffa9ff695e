/*
 * Holds a process-wide table of option template records keyed by router IP, source ID and template
 * ID joined with underscores. Each record is an Integer[fieldCount][2] of (code, length). Five
 * element IDs get codes 1 to 5 and all other IDs get 0. MyOptionFlow reads these arrays through
 * getTemplate. Any exception while parsing is printed and ends the walk, and records already
 * stored remain.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.utils.Util;

import java.util.Hashtable;

public class MyOptionTemplateManager {

	public static MyOptionTemplateManager templateManager = null;
	
	Hashtable optionTemplateHash;

	public static synchronized MyOptionTemplateManager getInstance()
	{
	if  (templateManager == null) //if there is no instance available... create new one
	templateManager = new MyOptionTemplateManager();

	return templateManager;
	}

	
	public MyOptionTemplateManager() {
	
		optionTemplateHash = new Hashtable();
	}
	
	/**
	 * bufloc points at the set header; the set length is read 2 bytes in.
	 */
	public void addTemplate(String routerIP, long sourceId, byte[] buf, int bufloc) {
		
		try {
			int lengthOfTemplate = (int)Util.to_number(buf, bufloc + 2 , 2);  //Total Length of Template record
			
	        int totalBytesConsumed = 4;
	       	bufloc += 4;
	       
			while(totalBytesConsumed < lengthOfTemplate) {
				
				Integer templateID = new Integer((int)Util.to_number(buf, bufloc , 2)); //Template ID
				String tempID = routerIP + "_" + sourceId + "_" + templateID;
		        
				int tcount = (int)Util.to_number(buf, bufloc + 2, 2); //Number of Fields
				// The 6 covers the record header: template ID, field count and scope length.
				if(tcount * 4 > buf.length - bufloc - 6) {
					break;
				}
				// With the 2 scope-length bytes added below, the header is 6 bytes, plus 4 per
				// field.
				int ptlen = tcount * 4 + 4;  //length of template record with field type and field length- 4 bytes
				totalBytesConsumed += ptlen;
				
				int scopecount = (int)Util.to_number(buf, bufloc + 4, 2);  //Option Scope Length 
				bufloc += 6;
				totalBytesConsumed += 2;
				
				Integer[][] tempArr =  new Integer[tcount][2];
				
				for (int i = 0; i < tcount; i++) {
					
					int fieldID = (int)Util.to_number(buf, bufloc , 2); //Field ID
					Integer fieldLen = new Integer((int)Util.to_number(buf, bufloc + 2, 2)); //Field Length for the Field ID
					bufloc += 4;
						
					// Enterprise-specific field IDs are followed by a 4-byte enterprise number
					if(fieldID > 32767) {
						int enterprise = (int)Util.to_number(buf, bufloc, 4); 
						bufloc += 4;
						totalBytesConsumed += 4;
					}
			 
					// Codes 2, 3 and 4 are what MyOptionFlow reads as Inc, app ID and app name.
					switch(fieldID) {
					 case 149:   tempArr[i][0] = new Integer(1); tempArr[i][1] = fieldLen; break;
					 case 32918: tempArr[i][0] = new Integer(2); tempArr[i][1] = fieldLen; break; 	//incar
					 case 32919: tempArr[i][0] = new Integer(3); tempArr[i][1] = fieldLen; break; 	//appID	
					 case 32920: tempArr[i][0] = new Integer(4); tempArr[i][1] = fieldLen; break; 	//appName	
					 case 32935: tempArr[i][0] = new Integer(5); tempArr[i][1] = fieldLen; break;
					 default:    tempArr[i][0] = new Integer(0); tempArr[i][1] = fieldLen; break;
					}
				}
				
				// Replaces any earlier record under the same key.
				optionTemplateHash.put(tempID, tempArr);
			}
		
        } catch(Exception e) {
        	// Reading past the buffer lands here; parsing stops and earlier records stay stored.
        	e.printStackTrace();
        	System.out.println("Exception-"+e);
        }
	}

	public Hashtable getTemplates() {

		return optionTemplateHash;
	}
	
	public Integer[][] getTemplate(String tempID) {
		
		if(optionTemplateHash.containsKey(tempID)){
			return (Integer[][])optionTemplateHash.get(tempID);
		}
		else{
			return null;
		}
	}

}
