/*
 * Decodes one IPFIX message in its constructor. It checks the 16-byte header, then walks the sets
 * that follow. Template and option-template sets are registered with the shared singleton
 * managers. Records in data sets become IPFIX_Flow objects that are saved through the given
 * FlowStorageManager. Templates stored from earlier messages are looked up by router, source id
 * and set id, so a data set is decoded only after its template has been registered.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.IPFIX_TemplateManager;
import eg.netflow.flow.packets.v9.MyOptionFlow;
import eg.netflow.flow.packets.v9.MyOptionTemplateManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.util.Hashtable;

public class IPFIX_Packet
{
	//HEADER
	String routerIP;
	/**
	 * Read from header bytes 2..3; together with p < len it bounds the set loop.
	 */
	long count;

	long SysUptime;
	long unix_secs ;

	long pktExportTime ;
	long packageSequence;
	long sourceId;

	//Whole packet
	int datasets=0;
	long time=0;
	public static final int IPFIX_HEADER_SIZE = 16;

	public IPFIX_Packet(String routerIP,byte [] packet,int len,FlowStorageManager fm ) throws DoneException
	{
		if(len<IPFIX_HEADER_SIZE)
			throw new DoneException("Incomplete IPFIX header *");
		this.routerIP = routerIP;
		count = Util.to_number(packet,2,2);
		// Header bytes 4..7 hold seconds; multiplying gives milliseconds, e.g. 1000 becomes
		// 1,000,000, and the line below divides back to unix_secs 1000.
		pktExportTime = Util.to_number(packet,4,4)*1000;
		packageSequence = Util.to_number(packet,8,4);
		sourceId = Util.to_number(packet,12,4);

		time =System.currentTimeMillis();
		SysUptime = pktExportTime;	unix_secs = SysUptime/1000;

		long setid=0,setLen=0;

		IPFIX_TemplateManager v9Manager = IPFIX_TemplateManager.getInstance();
		MyOptionTemplateManager optionManager = MyOptionTemplateManager.getInstance();
		int p = IPFIX_HEADER_SIZE;

		// i advances by the value the last template set returned, or by 1 before any template set;
		// datasets keeps its value across sets. p advances by each set's length.
		for(int i=0; i< count && p <len; i+=(datasets>0?datasets:1),p+=setLen)
		{
			setid = Util.to_number(packet,p,2);
			setLen = Util.to_number(packet,p+2,2);

			// A zero length would leave p unchanged and the loop would read the same set again.
			if ( setLen == 0 ){
				throw new DoneException("There is a flowset len=0 ,packet invalid");
			}
			if ( p + setLen > len ){
				throw new DoneException("Flowset length "+setLen+" exceeds packet length "+len+" ,packet invalid");
			}

			//Template
			if(setid == 2 && setLen!=0)
				datasets = v9Manager.addTemplate( routerIP,sourceId,packet,p);
			//Option Template
			else if(setid == 3 && setLen!=0)
				optionManager.addTemplate( routerIP, sourceId, packet, p);
			// Data Sets
			else if (setid>255)//setid is the template Id for some data set
			{
				int consumed = 4;

				int off = p+consumed;
				Integer[][] template=null;
				Hashtable templates = v9Manager.getTemplates();
				String templateKey = routerIP+'_'+sourceId+'_'+setid;

				Hashtable optionTemplates = optionManager.getTemplates();
				// Option data goes to MyOptionFlow only for web-app routers; template stays null,
				// so no flow records are built from such a set.
				if(optionTemplates !=null && optionTemplates.containsKey(templateKey))
				{
					if ( Params.isWebAppFlowComponent(routerIP) ){
						new MyOptionFlow(routerIP, templateKey, packet, p+2);
					}
				}
				else if (templates !=null && templates.containsKey(templateKey))
					template = v9Manager.getTemplate(templateKey);

				if(template!=null && template.length >0)
				{
					//calculate no of flows in the set;
					//TODO considering the length of the last item in the record
					consumed = 4; // this value is setId(2)+setLen(2).
					// consumed starts after the 4-byte set header, and the loop stops once fewer
					// bytes than template rows remain, so that tail is treated as padding.
					while((consumed < setLen ) && (setLen-consumed >= template.length))//setlen=(Flows*LenOfFlow)+Padding
					{
						// The last template row carries the enterprise number and is left out of
						// the field loop below.
						int enterpriseId = template[template.length-1][0];//pen
						int recordStart = consumed;

						long vals[] = new long[120];
						String sval[] = new String[120];

						for(int s=0; s<template.length-1; s++)
						{
							if(template[s][0]==null || template[s][1] == null)
							{
								continue;
							}
							try
							{
								int    type = template[s][0];  //type
								int length = template[s][1];  //len
								// 65535 marks a variable-length element: one length byte follows,
								// and 255 there means the real length is in the next two bytes,
								// e.g. FF 01 00 gives 256 after skipping 3 prefix bytes.
								if ( length != 65535 )// varlen
								{
									vals[type] = Util.to_number(packet,off,length);
									// element 20 is also kept as a GUID string
									if(type==20){
										sval[type] = Util.getGuidFromByteArray(packet, off, length);
									}
								}
								else
								{ //Read varying length
									length= (int) Util.to_number(packet,off,1);

									off++;
									consumed++;
									if ( length >= 255 ){
										length = (int) Util.to_number(packet,off,2);
										off+=2;
										consumed+=2;
									}

									sval[type] = Util.toStringFromBytes(packet,off,length);
								}

								off+=length;
								consumed+=length;
							}
							catch(ArrayIndexOutOfBoundsException e)
							{
								System.err.println("information element is missing for the specific template "+setid );
							}

						} // End of forEach Field In Template

						// Stops when a pass read no bytes, e.g. every template row was null, which
						// would otherwise repeat the same record forever.
						if ( consumed <= recordStart ){
							break;
						}

						try
						{
							// A failure in one record is printed only in debug mode, so the
							// remaining records are still processed.
							new IPFIX_Flow(routerIP,packet,p,vals,sval,templateKey,enterpriseId,sourceId).save_raw4Ipfix(pktExportTime, unix_secs, packageSequence, sourceId, fm);
						}
						catch (DoneException ex)
						{
							if(Params.DEBUG)
							{
								ex.printStackTrace();
							}
						}

					}
				}
			}
		}//end for

	}
}
