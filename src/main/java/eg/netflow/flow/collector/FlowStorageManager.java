/*
 * Routes flow records to aggregation tasks and to per-device, per-component writers. savePacket
 * passes this manager to the packet's saveFlows. submitToTaskQ finds the enabled tasks for a
 * device and component in Collector's shared map, submits the record to each, then has that task
 * component's binary writer flush aggregated items. Binary and CSV writers are created on first
 * use, stored in fileWriterTable and each given a ServiceThread running its maintenance loop. A
 * binary writer is removed from the table when its loop reports maximum idle time, so the next
 * call creates a new one.
 */
package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.aggregator.NfInterfaceGroupAggregator;
import eg.netflow.flow.packets.FlowPacket;
import eg.netflow.utils.ServiceThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class FlowStorageManager {
	
	/**
	 * Uses BinaryFileWriter's class name, so messages appear under that logger category.
	 */
	static Logger logger = Logger.getLogger(BinaryFileWriter.class.getName());
	
	/**
	 * Keys are device IP, component type and a "dat" or "csv" suffix, keeping both writer kinds
	 * for one device apart. Hashtable methods are synchronized, so lookups outside the locks below
	 * see entries put inside them.
	 */
	private Hashtable fileWriterTable = new Hashtable(); 
	NfInterfaceGroupAggregator aggregator = null;
	/**
	 * Separate lock objects, so creating a binary writer does not block creating a CSV writer.
	 */
	private static String f_lock = new String ("fileWriterLock");
	private static String csv_lock = new String ("csvWriterLock");
	
	public void savePacket (FlowPacket packet) {
		packet.saveFlows (this);
	}
	
	public void submitToTaskQ(String deviceIP, ComponentType cType, FlowRecord record) {
		//Check if we need to submit the contents of this flow packet to the task queue
		HashMap<String, HashMap<ComponentType, HashSet<AggregationTask>>> deviceComponentsWithTasks = Collector.EnabledTasksForAllComponents;
		// With no task map yet, the record is not aggregated.
		if (deviceComponentsWithTasks == null )
			return;
		HashMap<ComponentType, HashSet<AggregationTask>> componentTasksForOneDevice = deviceComponentsWithTasks.get(deviceIP);
		if (componentTasksForOneDevice == null)
			return;
		HashSet<AggregationTask> taskList = componentTasksForOneDevice.get(cType);
		if (taskList != null) {
			for (AggregationTask task : taskList)
				if (task != null) {
					task.submit(record);
					// Uses the task's own component type, which decides which binary writer is
					// flushed.
					saveProcessedItem(deviceIP, task.getComponentType());
				}
		}
	}
	
	public void saveProcessedItem (String deviceIP, ComponentType cType) {					
			/* Make sure we have a writer available for the input device */
			final String folderPath = deviceIP + cType + "dat";
			BinaryFileWriter fWriter = (BinaryFileWriter)fileWriterTable.get (folderPath);
			if (fWriter == null) {
				synchronized (f_lock) {
				    fWriter = (BinaryFileWriter)fileWriterTable.get (folderPath);
					if (fWriter == null) {
						fWriter = new BinaryFileWriter (deviceIP, cType);
						fileWriterTable.put (folderPath, fWriter);
						//run as a service
						ServiceThread service_thread = new ServiceThread (fWriter, "File Handler for " + deviceIP + "/" + cType + "/dat", "") {
							
							@Override
							public void exec() throws Throwable {
								BinaryFileWriter fWriter = (BinaryFileWriter)this.obj;
								// Blocks for the writer's life; the returned status decides
								// whether the table entry is dropped.
								BinaryFileWriter.RETURN_STATUS retVal = fWriter.maintenance_loop();
								if (retVal == BinaryFileWriter.RETURN_STATUS.MAX_IDLE_TIME_REACHED) {
									//File writer has been idle for some time. Remove it
									//from the hash table
									fileWriterTable.remove (folderPath);
									logger.debug("MAX_IDLE_TIME has been reached. Removing the writer from fileWriterTable");
								} else {
									//FILE_COUNT has been reached. Exit
									logger.debug("MAX_FILE_COUNT has been reached. Exiting.");
								}
							}
						};
						service_thread.setName (service_thread.getName() + " - " + "Binary file handler");
						service_thread.start();
					}
				}
			}
			// Runs on every call, including the one that just created the writer.
			fWriter.flushAggregatedItems(cType); 
	}
		

	public void saveActualCsv (String deviceIP, ComponentType cType, FlowRecord rec) {	
		//no file needs to be created if csv is not enabled.
		try {
			// get returns null for a missing key, and unboxing that null throws
			// NullPointerException, so a device and type without a flag is treated as disabled.
			if(!Collector.csvWriterFlags.get(deviceIP+cType)) return;
		} catch(NullPointerException ec) {
			return;
		}
		/* Make sure we have a CSVWriter available for the input device */
		final String folderPath = deviceIP + cType + "csv";
		CSVFileWriter csvWriter = (CSVFileWriter)fileWriterTable.get (folderPath);
		if (csvWriter == null) {
			synchronized (csv_lock) {
				csvWriter = (CSVFileWriter)fileWriterTable.get (folderPath);
				if (csvWriter == null) {
					csvWriter = new CSVFileWriter (deviceIP, cType);
					fileWriterTable.put (folderPath, csvWriter);
					//run as a service
					ServiceThread service_thread = new ServiceThread (csvWriter, "File Handler for " + deviceIP + "/" + cType + "/actual_csv", "") {
						
						@Override
						public void exec() throws Throwable {		
							CSVFileWriter csvWriter = (CSVFileWriter)this.obj;
							// The CSV loop returns only on an exception, and its writer stays in
							// the table afterwards.
							csvWriter.maintenance_loop();
						}
					};
					service_thread.setName (service_thread.getName() + " - " + "CSV file handler");
					service_thread.start();
				}
			}
		}
		csvWriter.saveFlow(rec);	
	}
	
}
