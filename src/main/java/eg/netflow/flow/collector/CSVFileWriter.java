/*
 * Writes flow records for one device and component type as CSV text into files named by creation
 * time, under a per-device data directory. The constructor prepares the directory and deletes
 * leftover .tmp files. saveFlow opens a .tmp file when the first record arrives, writes that
 * record's header, then appends one line per record. maintenance_loop runs on its own thread:
 * every 30 seconds it checks the record count and, at the configured maximum, closes the file,
 * renames it to .csv, opens a new .tmp file and deletes .csv files beyond the retention count.
 * Writing and rotation both synchronize on this object.
 */
package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class CSVFileWriter {
	
	static Logger logger = Logger.getLogger(CSVFileWriter.class.getName());
	/**
	 * Fixed when the class initializes, so Run.go must have set the install home before this class
	 * is first used, or the path starts with "null".
	 */
	private final static String DATA_DIR = Run.geteGAgentInstallHome() + "/NetFlow/data";
	private static final String TMPFILE_EXT = ".tmp";
	private static final String DATA_FILE_EXT = ".csv";
	
	private String deviceIP;
	BufferedWriter buffWriter = null;
	/**
	 * Counts data lines in the current .tmp file, not the header; it is reset to 0 on each
	 * rotation.
	 */
	private int recordCount = 0;
	File tmpFile, dataDir;
	/**
	 * Holds the full path of the current .tmp file; maintenance_loop edits it in place to derive
	 * the .csv name.
	 */
	StringBuilder sb = new StringBuilder();
	String componentType = "";
	ComponentType cType;
	String flowHeader = "";
	
	public CSVFileWriter(String deviceIP, ComponentType type) {
		this.deviceIP = deviceIP;
		// Any other type leaves componentType empty, so the directory path gets an empty segment.
		if (type == ComponentType.NETFLOW)
			componentType = "netflow";
		else if (type == ComponentType.HDX_APPFLOW)
			componentType = "hdxappflow";
		else if (type == ComponentType.WEB_APPFLOW)
			componentType = "webappflow";
		this.dataDir = new File (DATA_DIR  + "/" + deviceIP + "/" + componentType + "/" + "actual_csv");
		
		try {
			// Only an existing directory can hold .tmp files from an earlier run that were never
			// renamed.
			if (!Files.exists (dataDir.toPath())) 
				  Files.createDirectories (dataDir.toPath());
			else {
				// Remove any orphan *.tmp files in the data directory
				try (DirectoryStream <Path> stream = Files.newDirectoryStream (dataDir.toPath())) {
					for (Path entry: stream) {
						String fileName = entry.toFile().getName();
						if (fileName.endsWith (TMPFILE_EXT)) {
							Files.deleteIfExists (Paths.get(dataDir.getPath() + "/" + fileName));
						}
					}
				}
			}
		} catch (Exception ex) {
				logger.error ("Creation of " + this.dataDir.getName() + " has failed.");
				ex.printStackTrace();
		}
		
	}//constructor
	
	public void saveFlow(FlowRecord record) {
		// The outer check skips locking once a writer exists; the inner check stops two threads
		// from both creating a file. The first record to arrive supplies the header.
		if (buffWriter == null) {
			synchronized (this) {
				if (buffWriter == null) {
					flowHeader = record.getHeader();
					createFile();
				}
			}
		}
		try {
			synchronized (this) {
			    // Same monitor as maintenance_loop, so no record is written while the writer is
			    // being closed and replaced.
			    buffWriter.write(record.toString());
			    buffWriter.newLine();
			    ++recordCount;
			}
		} catch (IOException e) {
			// A record whose write fails is not counted.
			e.printStackTrace();
		}
	}
	
	private void createFile() {
		try {
			sb =  new StringBuilder();
			// The name is the current time in milliseconds, so a numeric sort of names orders
			// files by age.
			sb.append (DATA_DIR).append ("/").append (deviceIP).append ("/").append (componentType).append ("/").append ("actual_csv").append("/").append (System.currentTimeMillis()).append (TMPFILE_EXT);
			tmpFile = new File (sb.toString());
			// FileWriter truncates any existing file with this name.
			buffWriter = new BufferedWriter(new FileWriter (tmpFile));
			buffWriter.write(flowHeader);
			buffWriter.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
			
	/**
	 * Never returns normally; any exception, including an interrupt during sleep, is logged and
	 * ends the loop.
	 */
	public void maintenance_loop() {
		try {
			while (true) {
				Thread.sleep (30 * 1000);
				synchronized (this) {
					// Checked only every 30 seconds, so a file can exceed the maximum: with a
					// limit of 1000 and 1500 records arriving between checks, the file holds 1500
					// lines.
					if (recordCount >= Collector.csv_max_flowrecord_per_file) {
						//Rename the finished file
						sb.delete(sb.indexOf(TMPFILE_EXT), sb.length());
						// The delete above strips ".tmp" and everything after it, so ".../N.tmp"
						// becomes ".../N" before ".csv" is appended.
						sb.append (DATA_FILE_EXT);
						buffWriter.close();
						File newFile = new File (sb.toString());
						// A failed rename leaves that .tmp behind; the writer still moves on to a new file.
						try {
							Files.move (tmpFile.toPath(), newFile.toPath());
						} catch (IOException ex) {
							logger.error ("Unable to rename " + tmpFile + " : " + ex.toString());
						}
						//Create a new .tmp file
						createFile();
						recordCount = 0;
						//Delete old files if exceeding retention count
						List<Long> fileNames = new ArrayList<Long>();
						try (DirectoryStream <Path> stream = Files.newDirectoryStream (dataDir.toPath())) {
								for (Path entry: stream) {
									String fileName = entry.toFile().getName();
									if(fileName.endsWith(DATA_FILE_EXT)) {
										// A .csv file whose name is not a number throws
										// NumberFormatException here, which reaches the outer
										// catch and ends the loop.
										String file_millis = fileName.substring(0,fileName.indexOf(DATA_FILE_EXT));
										fileNames.add(new Long(file_millis));
									}
							}
						}
						if (fileNames.size() > Collector.csv_file_retention_count) {
							try {
								Long[] unSortedArray =new Long[fileNames.size()]; 
								fileNames.toArray(unSortedArray);
								// Newest first, so every index at or past the retention count is
								// an older file: with retention 3 and 5 files, indices 3 and 4 are
								// deleted.
								Arrays.sort(unSortedArray, Collections.reverseOrder());
								
								ArrayList<Long> filesToDelete = new ArrayList<>();
								for(int i=0;i<unSortedArray.length;i++) {
									if(i>=Collector.csv_file_retention_count) {
										filesToDelete.add(unSortedArray[i]);
									}
								}
								
								for(long file : filesToDelete) {
									Files.deleteIfExists (Paths.get(dataDir.getPath() + "/" + file + DATA_FILE_EXT));
								}
					            
							} catch (IOException ex) {
								logger.error ("Unable to delete a csv file from " + this.dataDir.getPath() + " : " + ex.toString());
							}
						}					}
				}
			}
		} catch (Exception ex) {
			logger.error ("Error occurred in CsvFileWriter for " + deviceIP + ". " + ex.toString());
		}
	}
	
}//end-class
