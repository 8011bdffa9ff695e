package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.ComponentType;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

//This class buffers flow records to temp files.
public class BinaryFileWriter {

	static Logger logger = Logger.getLogger(BinaryFileWriter.class.getName());
	
	/**
	 * Files live under DATA_DIR/<deviceIP>/<component>/dat.
	 */
	private static final String DATA_DIR = Run.geteGAgentInstallHome()+"/NetFlow/data";
 /* Used to periodically rotate the written file. */                                                                    
	private static final int FILE_ROTATION_INTERVAL = 30 * 1000; // 30 Secs
	private static final int FILE_CLEANUP_TASK_INTERVAL = 5 * 60 * 1000; // 5 Minutes
	/**
	 * 30 minutes (1,800,000 ms), counted as 60 consecutive empty 30-second rotations.
	 */
	private static final int MAX_IDLE_TIME = 30 * 60 * 1000;
	/**
	 * Once the data directory holds more than this many entries, maxFileCountReached is set.
	 */
	private static final int MAX_FILE_COUNT = 1000;
	private static final String TMPFILE_EXT = ".tmp";
	private static final String DATA_FILE_EXT = ".dat";
	private static int writeBufferSize = 256*1024;
	private String deviceIP;
	
	public enum RETURN_STATUS { MAX_FILE_COUNT_REACHED, MAX_IDLE_TIME_REACHED };

	DataOutputStream dataOut = null;
	private int recordCount = 0; // Count of the flows written so far
	// to current file.
	File tmpFile; // temp file name
	File dataDir; // Data directory
	StringBuilder pathBuilder = new StringBuilder(); // StringBuilder to handle
														// path name.
	boolean maxFileCountReached;
	/**
	 * Maps each temp file whose rename to .dat failed to its target name. The rename is retried at
	 * the start of every rotation.
	 */
	HashMap<Path,Path> pendingFileRenames = new HashMap<Path,Path>();
	
	String componentType = "";
	ComponentType cType;
	FlushToFile writer = null;

	public BinaryFileWriter(String deviceIP, ComponentType cType) {

		this.deviceIP = deviceIP;
		this.cType = cType;
		writer = new FlushToFile(this);

		// Any other cType leaves componentType empty, which leaves an empty segment in the path.
		if(cType==ComponentType.NETFLOW){
			componentType = "netflow";
		}else if(cType==ComponentType.HDX_APPFLOW){
			componentType = "hdxappflow";
		}else if(cType==ComponentType.WEB_APPFLOW){
			componentType = "webappflow";
		}

		dataDir = new File(DATA_DIR + "/" + deviceIP + "/" +  componentType + "/" + "dat"); //Data dir

		// Create the directory if deviceIP dir does not exist.
		try {
			if (!Files.exists(dataDir.toPath())) {
				Files.createDirectories(dataDir.toPath());
			} else {
				// Delete existing temporary files which does not have a .dat
				// extension.
				// This is to clean up the temp files if the collector was
				// shutdown abruptly in the past,
				// leaving temp data files in data directory.

				try(DirectoryStream<Path> dStream = Files.newDirectoryStream(dataDir.toPath())){
				// Leftover .tmp files from an earlier run are deleted here. Existing .dat files
				// are left for the cleanup pass.
				for (Path p : dStream) {
					String fileName = p.toFile().getName();
					if (fileName.endsWith(TMPFILE_EXT)) {
						Files.deleteIfExists(Paths.get(dataDir.getPath() + "/" + fileName));
					}	
				}
				}
			}
		} catch (Exception e) {
			logger.error("Creation of " + dataDir.getName() + " has failed.");
		}
	}

	// Save the flow to the file.
	public void saveFlow(byte[] b) {
		
		
		// Each record is written as a 4-byte big-endian length followed by its bytes, so a 10-byte
		// record takes 14 bytes. dataOut must already be open.
		try {
			
			int l = b.length;
			dataOut.writeInt(l);
			// Writing the content of the byte[]
			dataOut.write(b, 0, l);

			recordCount++;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Flush the flows to the temporary file
	void flushAggregatedItems(ComponentType cType) {

		try {
			// First check if the file is already created and opened in the
			// write mode.
			if (dataOut == null) { // DataOutputStream not initiated

				// Double-checked under this lock; maintenance_loop holds the same lock while it
				// swaps files.
				synchronized (this) { // prevent concurrent file creation.

					if (dataOut == null) { // check again

						createFile();
					}
				}
			}

			// If we have reached MAX_FILE_COUNT, no further flow processing
			// will be done.
			if (maxFileCountReached)
				return;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void createFile() {

		try {

			// Resets the count and path so the next rotation renames exactly this file. The name
			// is the creation time in milliseconds, which cleanup later parses back as the file's
			// age.
			recordCount = 0;
			pathBuilder = new StringBuilder();
			pathBuilder.append(DATA_DIR).append("/").append(deviceIP).append("/").append(componentType)
							.append("/").append("dat").append("/")
							.append(System.currentTimeMillis()).append(TMPFILE_EXT);

			tmpFile = new File(pathBuilder.toString());

			dataOut = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(tmpFile),writeBufferSize));
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public String getDeviceIP() {
		return deviceIP;
	}

	/**
	 * Runs until idle timeout or file-count exit. Each pass sleeps 30 s and then works under the
	 * lock. An interrupt is printed and does not stop the loop.
	 */
	public RETURN_STATUS  maintenance_loop() {

		long rotationTime = 0, cleanUpTime=0;

		while (true) {
			// Sleep the thread for FILE_ROTATION_INTERVAL secs.
			try {
				Thread.sleep(FILE_ROTATION_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			synchronized (this) {

				//Rename if there is any failure in previous iterations.
				for (Path tmp : new ArrayList<Path>(pendingFileRenames.keySet()))
				{
					try {
						Files.move(tmp, pendingFileRenames.get(tmp));
						pendingFileRenames.remove(tmp);
					}catch (Exception e) {
						logger.error("Renaming of file "+tmpFile.toPath()+" failed." + e);
					}
				}
				
				// Only a file holding records is renamed to .dat. An empty file stays open and
				// counts toward idle time.
				if (recordCount > 0) {
					File dataFile = null;
					try {

						try {
							dataOut.flush();
						} finally {
							dataOut.close();
						}
						// Rename the tmp file to dat file.
						pathBuilder.delete(pathBuilder.indexOf(TMPFILE_EXT),
								pathBuilder.length());
						pathBuilder.append(DATA_FILE_EXT);
						dataFile = new File(pathBuilder.toString());
						// Only the .tmp suffix is replaced, so the .dat file keeps the timestamp
						// name.
						Files.move(tmpFile.toPath(), dataFile.toPath());
					} catch (Exception e) {
						if (dataFile != null)
						{
							//write its name to pending list
							pendingFileRenames.put(tmpFile.toPath(), dataFile.toPath());
						}
						logger.error("Renaming of file "+tmpFile.toPath()+" failed." + e);
					}
					createFile();
					rotationTime = 0;

				} else {
					//No flows were written to the current file; count the idle time
					//and remove the data directory once MAX_IDLE_TIME is reached.
					writer.flush();
					rotationTime = rotationTime + FILE_ROTATION_INTERVAL;
					// After 30 idle minutes, closes the stream, deletes every file including
					// unread .dat files, removes the directory and ends the loop.
					if (rotationTime >= MAX_IDLE_TIME) {
						try {
							dataOut.close();
							File dir = new File(dataDir.toPath().toString());
							for(String fileName : dir.list())
							{
								File file = new File(dir.getPath(),fileName);
								file.delete();
							}
							Files.deleteIfExists(dataDir.toPath());

						} catch (Exception e) {
							logger.debug(e);
						}
						return RETURN_STATUS.MAX_IDLE_TIME_REACHED;

					}

				}

				cleanUpTime += FILE_ROTATION_INTERVAL;
				// Runs every 10 rotations, i.e. every 5 minutes.
				if(cleanUpTime>=FILE_CLEANUP_TASK_INTERVAL)
				{
					//count the files in the folder
					//delete the old .dat files
					List<Long> files = new ArrayList<Long>();
					
				try {
					
					 int fileCount = 0;
					 
					try(DirectoryStream<Path> dStream = Files.newDirectoryStream(dataDir.toPath())){
					for (Path p : dStream) {
						String fileName = p.toFile().getName();
						// Every entry is counted, .tmp files included.
						fileCount++;
						
						if (fileName.endsWith(DATA_FILE_EXT)) {
							String fileNumber = fileName.substring(0,fileName.indexOf(DATA_FILE_EXT));
							// The name before ".dat" must parse as a number; otherwise the
							// exception ends this whole cleanup pass.
							files.add(new Long(fileNumber));
						}
					}
					}
					
					if(fileCount>MAX_FILE_COUNT)
					{
						maxFileCountReached = true;
					}
					
						
					long retention_period = 15 * 60;//by default this will be 15 mins in secs
					
					if(Collector.component_dataFile_retention_period==null)
					{
						if(Collector.debug)
							System.err.println("Unable to find the datafile retention period for "+deviceIP+"/"+componentType+","
									+ " collector will delete the data files after "+ retention_period +" secs by default if agent is not running");
					}
					else
					{
						try
						{
							//get the retention period
							String ret_period = Collector.component_dataFile_retention_period.get("/"+deviceIP + "/" + cType);
							
							retention_period = Long.parseLong(ret_period);
							// The configured period is tripled: 300 s configured gives 900 s
							// before a .dat file is deleted.
							retention_period = 3 * retention_period;
						}
						catch(Exception ex)
						{
							retention_period = 15 * 60;
							if(Collector.debug)
								System.err.println("Unable to find the datafile retention period for "+deviceIP+"/"+componentType+","
										+ " collector will delete the data files after "+ retention_period +" secs by default if agent is not running");
						}
					}
					
					for(long fl : files) {
						// Age is taken from the timestamp in the file name, not from the file's
						// modification time.
						if((System.currentTimeMillis()-fl)>retention_period*1000) {
							try {
								Files.deleteIfExists(Paths.get(dataDir.getPath()+"/"+fl+DATA_FILE_EXT));
								
								if(Collector.debug)
								{
									System.out.println("Collector deleting agent-unread file "+dataDir + "\\"+fl+DATA_FILE_EXT+", "+
								(System.currentTimeMillis() - fl)/(1000*60)+" mins old");
								}
							} catch(Exception e)
							{
								logger.error("Error in file deletion. " + e);
								// The loop ends only when a deletion fails while the file count is
								// over the limit.
								if(maxFileCountReached)
								{
									logger.error("MAX_FILE_COUNT reached. Exiting maintenance thread." + e);
									return RETURN_STATUS.MAX_FILE_COUNT_REACHED;
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					logger.error("Error in files cleanup. " + ex);
					ex.printStackTrace();
				}
				}
			}
		}
	}
}
