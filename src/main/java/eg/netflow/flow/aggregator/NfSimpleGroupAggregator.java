/*
 * Merges flow records in memory by their group-by elements, so every record with the same key is
 * folded into the first item stored under it, which is mutated in place. HDX records are merged by
 * the key's first element and the template type: channel updates add value arrays, license records
 * overwrite counts, and session-keyed records overwrite or sum different fields per template. Web
 * records are merged by template, with bytes and timings summed and descriptive fields replaced
 * only when the new value is present. getOriginalList hands back the merged entries and empties
 * the table, so each call returns only what arrived since the previous one.
 */
package eg.netflow.flow.aggregator;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.Aggregator;
import eg.netflow.flow.analyzer.TemplateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Merges records that share their group-by elements into one entry per key. The first record
 * for a key is stored whole, and later records are folded into it.
 */
public class NfSimpleGroupAggregator  extends Aggregator {

	/**
	 * Keyed by the item's group-by elements, so only items with equal elements are merged into
	 * one entry.
	 */
	private Hashtable<List<Object>, AggregateItem> trafficTable;

	/**
	 * init must run here so that every processing method can use trafficTable without a null
	 * check.
	 */
	NfSimpleGroupAggregator() {
		init();
	}

	@Override
	public NfSimpleGroupAggregator getInstance() {
		// Returns this same object, so every caller shares one table rather than getting a fresh
		// aggregator.
		return this;
	}

	/**
	 * Replaces the table with an empty one, dropping any entries not yet fetched through
	 * getOriginalList.
	 */
	public void reset() {
		init();
	}

	private void init() {
		trafficTable = new Hashtable<List<Object>, AggregateItem>();
	}


	@Override
	public void netflowProcess(AggregateItem item) {
		
	}

	@Override
	public void HDXAppflowProcess(AggregateItem item, TemplateType templateType) {
		try
		{
			// List equality compares element by element, so two items whose groupByElements arrays
			// are different objects but hold equal values map to the same entry.
			List<Object> groupByKey=Arrays.asList(item.groupByElements);
			// A channel-matrix item that arrives with any other template matches none of the
			// branches, so it is neither merged nor stored.
			if(item.groupByElements[0]==AggregationType.HDX_CHANNELID_MATRIX&& templateType==TemplateType.HDX_ICA_CHANNEL_UPDATE){
				if(trafficTable.containsKey(groupByKey)){ //record exists
					AggregateItem oldItem=trafficTable.get(groupByKey);
					// Loops over the stored item's length and adds position by position: stored
					// {10, 5} plus incoming {3, 2} leaves {13, 7}.
					int size=oldItem.values.length;
					for(int i=0;i<size;i++)
					{
						oldItem.values[i]+=item.values[i];
					}
				} 
				else
				{
					trafficTable.put(groupByKey, item);//The first record
				}
			}
			
			else if(item.groupByElements[0]==AggregationType.HDX_LICENSE_MATRIX&& templateType==TemplateType.HDX_ICA_LICENSE){
				
				if(trafficTable.containsKey(groupByKey)){ //record exists
					AggregateItem oldItem=trafficTable.get(groupByKey);
					// License counts are overwritten, not summed, so the entry keeps the most
					// recently reported values.
					oldItem.netscalerMaxLicenseCount=item.netscalerMaxLicenseCount;
					oldItem.netscalerCurrentLicenseConsumed=item.netscalerCurrentLicenseConsumed;
				} 
				else
				{
					trafficTable.put(groupByKey, item);//The first record
				}
			}
			else if(item.groupByElements[0]==AggregationType.HDX_GUID_CONNECTIONID_APPID){
				
				if(trafficTable.containsKey(groupByKey)){ //record exists
					AggregateItem oldItem=trafficTable.get(groupByKey);
					// Each template updates only its own subset of fields and leaves the rest as
					// earlier records set them; a template matching none of these checks changes
					// nothing.
					if(templateType==TemplateType.HDX_ICA_SESSION_SETUP){
						oldItem.netscalerIcaFlags=item.netscalerIcaFlags;
						oldItem.netscalerServerName=item.netscalerServerName;
						oldItem.netscalerIcaSessionSetupTime=item.netscalerIcaSessionSetupTime;
						oldItem.netscalerICAUserName=item.netscalerICAUserName;
						oldItem.sourceIPv4Address=item.sourceIPv4Address;
						oldItem.netscalerIcaClientType=item.netscalerIcaClientType;
						oldItem.destinationIPv4Address=item.destinationIPv4Address;
						oldItem.netscalerIcaClientVersion=item.netscalerIcaClientVersion;
						oldItem.netscalerIcaDomainName=item.netscalerIcaDomainName;
					}
					
					if(templateType==TemplateType.HDX_ICA_NETWORK_UPDATE){
						
						// Network metrics are summed, not averaged: two updates with RTT 40 and 60
						// leave 100, and noOfNWUpdateRecords grows by each item's own count.
						oldItem.netscalerIcaRTT+=item.netscalerIcaRTT;
						oldItem.netscalerClientsideRTT+=item.netscalerClientsideRTT;
						oldItem.netscalerServersideRTT+=item.netscalerServersideRTT;
						
						oldItem.netscalerClientsideSRTT+=item.netscalerClientsideSRTT;
						oldItem.netscalerServersideSRTT+=item.netscalerServersideSRTT;
						
						oldItem.netscalerClientsideJitter+=item.netscalerClientsideJitter;
						oldItem.netscalerServersideJitter+=item.netscalerServersideJitter;
						
						oldItem.netscalerClientsideDelay+=item.netscalerClientsideDelay;
						oldItem.netscalerServersideDelay+=item.netscalerServersideDelay;
						
						oldItem.netscalerL7ClientLatency+=item.netscalerL7ClientLatency;
						oldItem.netscalerL7ServerLatency+=item.netscalerL7ServerLatency;
						
						oldItem.netscalerClientsidePacketsRetransmit+=item.netscalerClientsidePacketsRetransmit;
						oldItem.netscalerServersidePacketsRetransmit+=item.netscalerServersidePacketsRetransmit;
						oldItem.netscalerServerSideRTOCount+=item.netscalerServerSideRTOCount;
						oldItem.netscalerClientSideRTOCount+=item.netscalerClientSideRTOCount;
						oldItem.netscalerClientSideZeroWindowCount+=item.netscalerClientSideZeroWindowCount;
						oldItem.netscalerServerSideZeroWindowCount+=item.netscalerServerSideZeroWindowCount;
						
						
						oldItem.netscalerClientsideRXBytes+=item.netscalerClientsideRXBytes;
						oldItem.netscalerServersideRXBytes+=item.netscalerServersideRXBytes;
						
						oldItem.netscalerHostDelay+=item.netscalerHostDelay;
						oldItem.noOfNWUpdateRecords+=item.noOfNWUpdateRecords;
					}
					if(templateType==TemplateType.HDX_ICA_APP_LAUNCH){
						// The name and module path are replaced only by a usable value, so a later
						// launch carrying an empty string or "-" keeps the earlier value; the
						// startup time and duration are always overwritten.
						if(isValid(item.ICAApplicationName))
						oldItem.ICAApplicationName=item.ICAApplicationName;
						
						oldItem.netscalerIcaApplicationStartupDuration=item.netscalerIcaApplicationStartupDuration;
						oldItem.netscalerIcaApplicationStartupTime=item.netscalerIcaApplicationStartupTime;
						if(isValid(item.netscalerIcaAppModulePath)){
						oldItem.netscalerIcaAppModulePath=item.netscalerIcaAppModulePath;
						}
					}
					
					if(templateType==TemplateType.HDX_ICA_APP_TEMINATION){
						oldItem.netscalerIcaApplicationTerminationTime=item.netscalerIcaApplicationTerminationTime;
					}
					
					if(templateType==TemplateType.HDX_ICA_SESSION_UPDATE){
						oldItem.netscalerNsicaSessionStatus=item.netscalerNsicaSessionStatus;
						// Status takes the latest value, while the ACR and reconnect counts
						// accumulate across updates.
						oldItem.netscalerNsicaACRCount+=item.netscalerNsicaACRCount;
						oldItem.netscalerNsicaReconnectCount+=item.netscalerNsicaReconnectCount;
					}
					if(templateType==TemplateType.HDX_ICA_SESSION_END){
						oldItem.netscalerIcaSessionEndTime=item.netscalerIcaSessionEndTime;
					}
					
				} 
				else
				{
					trafficTable.put(groupByKey, item);//The first record
				}
			}
			
			
	
		}
		
		
		catch(Exception ex)
		{
			// Any exception, such as from a null or empty groupByElements array, is printed and
			// the item is skipped; the caller is not told.
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * This method has no group-by check and no catch, so every item is merged by its group-by
	 * elements and any exception reaches the caller.
	 */
	public void WebAppflowProcess(AggregateItem item, TemplateType templateType){
		List<Object> groupByKey=Arrays.asList(item.groupByElements);
		
		if (trafficTable.containsKey(groupByKey)) { //Record exists
			AggregateItem oldItem = trafficTable.get(groupByKey);
			// Each template is one leg or phase of a web transaction, and it decides which fields
			// of the stored entry change.
			switch(templateType){
			
			case WEB_CLIENT_TO_NETSCALER:
				
				// in_octets is added for all four transfer legs, so the entry ends up holding the
				// bytes summed over every leg for the key.
				oldItem.in_octets+=item.in_octets;
			
				if(isValid(item.netscalerHttpReqMethod)){
				oldItem.netscalerHttpReqMethod=item.netscalerHttpReqMethod;
				}
			
				if(isValid(item.netscalerHttpReqUserAgent)){
				oldItem.netscalerHttpReqUserAgent=item.netscalerHttpReqUserAgent;
				}
			
				if(isValid(item.netscalerHttpReqUrl)){
				oldItem.netscalerHttpReqUrl=item.netscalerHttpReqUrl;
				}
				
				if(isValid(item.webappname)){
				oldItem.webappname=item.webappname;
				}
				// A webAppID of 0 counts as absent and does not replace a known ID.
				if(item.webAppID!=0){
				oldItem.webAppID=item.webAppID;
				}
				if(isValid(item.sourceIPv4Address)){
				oldItem.sourceIPv4Address=item.sourceIPv4Address;
				}
				if(isValid(item.destinationIPv4Address)){
				oldItem.destinationIPv4Address=item.destinationIPv4Address;
				}
				if(isValid(item.protocol)){
				oldItem.protocol=item.protocol;
				}
				break;
			case WEB_NETSCALER_TO_SERVER:
				oldItem.in_octets+=item.in_octets;
			
				oldItem.netscalerRoundTripTime+=item.netscalerRoundTripTime;

				if(isValid(item.destinationIPv4Address)){
				oldItem.destinationIPv4Address=item.destinationIPv4Address;
				}
				break;
				
			case WEB_SERVER_TO_NETSCALER:
				oldItem.in_octets+=item.in_octets;
				oldItem.netscalerHttpReqForwFB+=item.netscalerHttpReqForwFB;
				oldItem.netscalerHttpResRcvLB+=item.netscalerHttpResRcvLB;
				// Only a positive status code replaces the stored one, so a record with 0 keeps
				// the earlier code.
				if(item.netscalerHttpRspStatus>0){
				oldItem.netscalerHttpRspStatus=item.netscalerHttpRspStatus;
				}
				
				break;
				
			case WEB_NETSCALER_TO_CLIENT:
				oldItem.in_octets+=item.in_octets;
				oldItem.netscalerRoundTripTime+=item.netscalerRoundTripTime;

				break;
			case WEB_CLIENT_RENDER_INFO:
				// These timestamps are added rather than overwritten, so the entry holds their sum
				// over all render records for the key.
				oldItem.netscalerHttpClientRenderStartTime+=item.netscalerHttpClientRenderStartTime;
				oldItem.netscalerHttpClientRenderEndTime+=item.netscalerHttpClientRenderEndTime;

				break;
			case WEB_CLIENT_LOADTIME_INFO:
				oldItem.netscalerHttpClientInteractionEndTime+=item.netscalerHttpClientInteractionEndTime;
				oldItem.netscalerHttpClientInteractionStartTime+=item.netscalerHttpClientInteractionStartTime;

				break;
			case WEB_END_OF_TRANSACTION:
				
				// The end flag is copied whatever its value, so the latest end-of-transaction
				// record decides it.
				oldItem.isTransactionEnd=item.isTransactionEnd;
				break;
				
			// Any other template leaves the stored entry unchanged.
			default:
				break;
			
			}
		}
		else{
			// The first item for a key is stored whole whatever its template, and it becomes the
			// object later records are merged into.
			trafficTable.put(groupByKey, item);//The first record
		}
		
	}

	@Override
	public List<AggregateItem> getOriginalList() {

		List<AggregateItem> items = null;
		try {
			// The values are copied into a new list before clearing, so the returned list keeps
			// its entries; they are the same objects that were stored.
			items = new ArrayList<AggregateItem>(trafficTable.values());
			// Clearing means the next record for any key starts a new entry instead of adding to
			// totals already handed out.
			trafficTable.clear(); // clear table
			if (items != null) {
				return items;
			} else {
				return new ArrayList<AggregateItem>();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<AggregateItem>();
		}

	}
	
	private boolean isValid(String data){
		
		// The null check comes first so that equals and length are never called on null; "-" and
		// "" both count as missing values.
		if(data !=null &&!data.equals("-") && data.length() >0){
			return true;
		}
		return false;
	}

}
