/*
 * Accumulates NetFlow items per network interface for top-N reporting. netflowProcess credits each
 * item to its input and output interface. Per interface it keeps running totals and a map of
 * merged flows for each direction. Getters then drain that state: getTotalValues and
 * getOriginalList remove what they return. reset or init must run before the first netflowProcess,
 * because the tables are only created there.
 */
package eg.netflow.flow.aggregator;

import eg.netflow.flow.analyzer.AggregateItem;
import eg.netflow.flow.analyzer.Aggregator;
import eg.netflow.flow.analyzer.TemplateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NfInterfaceGroupAggregator extends Aggregator
{
	/**
	 * Outer key is the interface index. The inner map merges items whose group-by element lists
	 * are equal.
	 */
	private Hashtable<Integer,Map<List<Object>,AggregateItem>> ifInputIndexTrafficTable;
	private Hashtable<Integer,Map<List<Object>,AggregateItem>> ifOutputIndexTrafficTable;
	/**
	 * Per interface, slot 0 holds octets and slot 2 packets of items entering through it; slots 1
	 * and 3 hold those of items leaving through it.
	 */
	private Hashtable<Integer,long[]> totalCounterTable;

	@Override
	public NfInterfaceGroupAggregator getInstance() {
		return this;
	}

	@Override
	public	void reset()
	{
		init();
	}

	void init(){
		// Replacing the tables drops all accumulated state at once. Lists already handed out are
		// copies and stay intact.
		this.ifInputIndexTrafficTable = new Hashtable<Integer, Map<List<Object>, AggregateItem>>();
		this.ifOutputIndexTrafficTable = new Hashtable<Integer, Map<List<Object>, AggregateItem>>();
		this.totalCounterTable	=	new Hashtable<Integer, long[]>();
	}

	@Override
	public void netflowProcess(AggregateItem originalItem){

		// Within one interface, items with equal group-by elements are merged as the same flow.
		List<Object> groupByKey	=	Arrays.asList(originalItem.getGroupByElements());

		Integer inputIfIndex	=	new Integer(originalItem.getInput());
		Integer outputIfIndex	=	new Integer(originalItem.getOutput());

		// Example: an item with input 3, output 7, 500 in-octets and 4 in-packets yields table[3]
		// = {500,0,4,0} and table[7] = {0,500,0,4}. If input equals output, both updates land in
		// the same array.
		long[] counters = totalCounterTable.get(inputIfIndex);
		if(counters == null)
		{
			counters = new long[4];
			counters[0] = originalItem.getInOctets();
			counters[1] = 0;
			counters[2] = originalItem.getInPackets();
			counters[3] = 0;
			totalCounterTable.put(inputIfIndex, counters);
		}else{
			counters[0] += originalItem.getInOctets();
			counters[2] += originalItem.getInPackets();
		}

		counters = totalCounterTable.get(outputIfIndex);
		if(counters == null)
		{
			counters = new long[4];
			counters[0] = 0;
			counters[1] = originalItem.getInOctets();
			counters[2] = 0;
			counters[3] = originalItem.getInPackets();
			totalCounterTable.put(outputIfIndex, counters);
		}else{
			counters[1] += originalItem.getInOctets();
			counters[3] += originalItem.getInPackets();
		}
		
		// The first item for a key is stored as is and later ones are added into it. The caller's
		// first object is therefore mutated.
		Map<List<Object>, AggregateItem> map = this.ifInputIndexTrafficTable.get(inputIfIndex);
		if(map != null)
		{
			if(map.containsKey(groupByKey))
			{
				AggregateItem existItem = map.get(groupByKey);
				existItem.setInOctets(existItem.getInOctets()+originalItem.getInOctets());
				existItem.setInPackets(existItem.getInPackets()+originalItem.getInPackets());
			}else{
				map.put(groupByKey, originalItem);
			}
		}else{
			map = new HashMap<List<Object>,AggregateItem>();
			map.put(groupByKey, originalItem);
			this.ifInputIndexTrafficTable.put(inputIfIndex, map);
		}

		map = this.ifOutputIndexTrafficTable.get(outputIfIndex);
		if(map != null)
		{
			if(map.containsKey(groupByKey))
			{
				AggregateItem existItem = map.get(groupByKey);
				existItem.setOutOctets(existItem.getOutOctets()+originalItem.getInOctets());
				existItem.setOutPackets(existItem.getOutPackets()+originalItem.getInPackets());
			}else{
				// On the output side, the item's in-counters are placed in the out-packet and
				// out-octet positions and its in-counters are zeroed. This keeps
				// direction-specific values apart from the input map's item.
				AggregateItem item = new AggregateItem(originalItem.getGroupByElements(),
						0,
						0,
						originalItem.getInPackets(),
						originalItem.getInOctets(),
						originalItem.getInput(),
						originalItem.getOutput(),
						originalItem.totalOctets);
				map.put(groupByKey, item);
				this.ifOutputIndexTrafficTable.put(outputIfIndex, map);
			}
		}else{
			map = new HashMap<List<Object>,AggregateItem>();
			AggregateItem item = new AggregateItem(originalItem.getGroupByElements(),
					0,
					0,
					originalItem.getInPackets(),
					originalItem.getInOctets(),
					originalItem.getInput(),
					originalItem.getOutput(),
					originalItem.totalOctets);
			map.put(groupByKey, item);
			this.ifOutputIndexTrafficTable.put(outputIfIndex, map);
		}
	}

	@Override
	public void HDXAppflowProcess(AggregateItem originalItem,TemplateType type){

	}


	/*****************************************
	 *              Web Stats                *
	 *****************************************/

    @Override
    public void WebAppflowProcess(AggregateItem originalItem, TemplateType type){
        
    }

	/**
	 * Lists every interface seen as input or output, in Hashtable order, which is not sorted.
	 */
	public int[] getInterfaceIDs() {

		Set<Integer> intfKeySet = this.totalCounterTable.keySet();
		Integer [] intfKeyArray = this.totalCounterTable.keySet().toArray(new Integer[intfKeySet.size()]);

		int i = 0;
		
		int intfs[] = new int[intfKeyArray.length];
		for(Integer intfId : intfKeyArray)
		{
			intfs[i] = intfId;
			i++;
		}
		return intfs;
	}

	/**
	 * 
	 * @param ifindex
	 * @return	long array with no. of octets processed and Pkts processed of the interface
	 */
	public long[] getTotalValues(int ifindex)
	{
		// Removes the entry, so a second call for the same index returns null. The interface also
		// drops out of getInterfaceIDs and getTotalIfOctets.
		return this.totalCounterTable.remove(new Integer(ifindex));
	}
	
	/**
	 * Adds slots 0 and 1, so each item counts once at its input and once at its output. One
	 * 500-octet item gives 1000.
	 */
	public long getTotalIfOctets()
	{
		long octets = 0;
		
		Iterator<Integer> intfKeyIterator = totalCounterTable.keySet().iterator();
		while(intfKeyIterator.hasNext())
		{
			Integer intfKey = intfKeyIterator.next();
			long[] volumes = totalCounterTable.get(intfKey);
			octets += volumes[0] + volumes[1];
		}
		return octets;
	}
	
	/**
	 * Direction 0 selects the input map; any other value selects the output map. The map is
	 * removed, so a repeat call returns an empty list.
	 */
	public List<AggregateItem> getOriginalList(int ifIndex,int direction)
	{
		try
		{
			Map<List<Object>,AggregateItem> intfTrafficMap =	null;
			if(direction == 0)
				intfTrafficMap =	this.ifInputIndexTrafficTable.remove(new Integer(ifIndex));
			else
				intfTrafficMap =	this.ifOutputIndexTrafficTable.remove(new Integer(ifIndex));
			
			if(intfTrafficMap != null)
				return new ArrayList<AggregateItem>(intfTrafficMap.values());
			else
				return new ArrayList<AggregateItem>();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return new ArrayList<AggregateItem>();
	}

	/**
	 * Sorts the caller's list in place by AggregateItem's natural order and returns a view of its
	 * first min(n, size) entries. A NullPointerException during sorting yields an empty list.
	 */
	@Override
	public List<AggregateItem> getTopN(int n,List<AggregateItem> list){
		synchronized(this){

			if(list.size() == 0)
			{
				return new ArrayList<AggregateItem>();
			}else{
				try
				{
					Collections.sort(list);
					int length = list.size() >n ? n:list.size();
					return list.subList(0, length);
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
					return new ArrayList<AggregateItem>();
				}
			}
		}
	}
}
