/*
 * Decodes the records of an options data flowset using the option template that
 * MyOptionTemplateManager stored under templateID. From each record it takes the values mapped to
 * codes 2, 3 and 4. It persists an "Inc" value and an app-ID-to-name entry to a per-device
 * properties file under config/optionTemplates. The constructor loads any existing file, walks the
 * records and calls updateAppnameMappings, which rewrites the whole file. The two share property
 * and PropFilePath. If no template is stored, nothing is read or written.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.flow.collector.Collector;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

public class MyOptionFlow {
	
	/**
	 * Starts as the directory; the constructor appends the device file name, which
	 * updateAppnameMappings later writes to.
	 */
	public String PropFilePath = Params.path+"/config/optionTemplates/";
	private static final String PROP_FILE_EXT = ".properties";
	Properties property = new Properties();
	MyOptionTemplateManager optionTemplate = MyOptionTemplateManager.getInstance();
	Hashtable appnameMapping = new Hashtable();
	
	/**
	 * bufloc points at the flowset's 2-byte length field.
	 */
	public MyOptionFlow(String deviceIP, String templateID, byte[] buf, int bufloc) {

		
		// Stays 0 when the file is new or its Inc cannot be read.
		long oldIncar = 0;
		long flowsetLength = Util.to_number(buf, bufloc, 2); //Total Length of Flowset for Options Template
        bufloc = bufloc + 2;
        Integer[][] templateArray = optionTemplate.getTemplate(templateID);
        
        if(templateArray!=null && templateArray.length>0) {
			try {
				
				File propFileDir = new File(PropFilePath);
				if(!Files.exists(propFileDir.toPath())) {
					Files.createDirectories(propFileDir.toPath());
				}
		        
				PropFilePath = PropFilePath+deviceIP+PROP_FILE_EXT;
				File propFile = new File(PropFilePath);
			
				if(propFile.exists()) {
					
			        try (InputStream propIn = new FileInputStream(propFile)) {
			        	property.load(propIn);
			        }
			        // A missing or non-numeric Inc throws, is caught below, and leaves oldIncar at
			        // 0.
			        oldIncar = Long.parseLong(property.getProperty("Inc"));
				}
				
				else {
					propFile.createNewFile();
				}
				
		       } catch(Exception ex) {
		       	if(Collector.debug)
		       		System.err.println("Exception has occured while reading Inc property from "+PropFilePath);
			 }

			// Starts at 4 for the flowset ID and length bytes, which flowsetLength includes.
			int consumed = 4;
	        // Also stops once fewer bytes remain than the template has rows.
	        while(consumed < flowsetLength && (flowsetLength-consumed>=templateArray.length) && bufloc < buf.length) {
	        	
	        	int templateArrayLength = templateArray.length;
	        	int consumedBefore = consumed;
	        	
	    		long incar = 0;
	    		long appid = 0;
	    		String appname = "-";
	    		for(int i=0; i<templateArrayLength; i++) {
	    			
	    			if(templateArray[i][0] != null && templateArray[i][1] != null) {
	    				
	    				try {
		    				long val;
		    				
		    				int fieldType = templateArray[i][0];
		    				int fieldLength = templateArray[i][1];
		    				// Fixed-length values are kept only for code 2 (Inc) and code 3 (app
		    				// ID).
		    				if(fieldLength != 65535) { //fixed length
		    					val = Util.to_number(buf, bufloc, fieldLength);
		    					
		    					if(fieldType == 2) {
		    						incar = val;
		    					} else if(fieldType == 3) {
		    						appid = val;
		    					}
		    				} else { //variable length
		    					// A variable-length field starts with a 1-byte length, and 255
		    					// means the real length is in the next 2 bytes. For example, 5
		    					// means 5 bytes follow, while 255 and then 288 means 288 bytes
		    					// follow.
		    					int length = (int)Util.to_number(buf, bufloc , 1);
		    					bufloc = bufloc + 1;
		    					consumed = consumed + 1;
		    					
		    					if(length >= 255) { //length follows in the next 2 bytes
		    						length = (int)Util.to_number(buf, bufloc , 2);
		    						bufloc = bufloc + 2;
		    						consumed = consumed + 2;
		    					}
		    					fieldLength = length;
		    					if(fieldType == 4) {
		    						appname = Util.toStringFromBytes(buf, bufloc, length);
		    					}
		    				}
		    				
		    				bufloc = bufloc + fieldLength;
		    				consumed = consumed + fieldLength;
	    				} catch(IndexOutOfBoundsException aioe) {
	    						aioe.printStackTrace();
	    						// Resetting consumed makes the check below end the walk.
	    						consumed = consumedBefore;
	    						break;
	    				}
	    			}
	    		}

	    		// A record that read no bytes would repeat forever, so the walk ends.
	    		if(consumed == consumedBefore) {
	    			break;
	    		}

	    		// A loaded file is written only when Inc is nonzero and differs from the Inc read
	    		// at the start. After the first write property is no longer empty, so later
	    		// records in this flowset also pass this test.
	    		if(!property.isEmpty()) {
	    			if(incar != 0 && (oldIncar != incar)) {
	    				updateAppnameMappings(incar, appid, appname);
	    			}
	    		} else {
	    			updateAppnameMappings(incar, appid, appname);
	    		}
	        }
	        // Cleared so the loaded values do not outlive this flowset.
	        property.clear();
		}
	}	
	
	/**
	 * Sets Inc and appId=appName, then rewrites the file with every property in memory; write
	 * errors are printed, not thrown.
	 */
	private void updateAppnameMappings(long newIncar, long appId, String appName) {

			try {
				property.setProperty("Inc", Long.toString(newIncar));
				property.setProperty(Long.toString(appId), appName);
				
				try (OutputStream propOut = new FileOutputStream(PropFilePath)) {
					property.store(propOut, "NetScaler Web Application ID-Name mapping");
				}
			} catch(IOException io) {
				io.printStackTrace();
			}	
	}

}
