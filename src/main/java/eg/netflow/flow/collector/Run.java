/*
 * Reads the agent install path from the command line and, if given, starts the collector; other
 * classes read the path through geteGAgentInstallHome.
 */
package eg.netflow.flow.collector;

import eg.netflow.utils.DoneException;

public class Run {

	public static String EgAgentInstallHome;

	public static void go (String argv[]) {
		//Analyze command-line arguments
		boolean run_collector = false;
		
		for (int i = 0; i < argv.length; i++) {
			if (argv[i].equals ("-EgAgentInstallPath")) {
				// The flag must be followed by a value; as the last argument this throws
				// ArrayIndexOutOfBoundsException. A repeated flag keeps the last value.
				EgAgentInstallHome = argv[i+1]; 
				run_collector = true;
			}
		}

		if (run_collector == true) {
			// Class.forName runs Collector's static initialization first; a failure is printed and
			// startup continues.
			try {
				//Ensure collector is loaded
				Class.forName ("eg.netflow.flow.collector.Collector");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			//Start collector
			Collector cObj = new Collector();
			cObj.start();
		}
	}

	public static String geteGAgentInstallHome() {
		return EgAgentInstallHome;
	}

	public static void main (String argv[]) throws Throwable {
		try {
			go (argv);
		} catch (DoneException ex) {
			System.err.println ("Run error - " + ex.toString());
		} catch (Throwable t) {
			System.err.println ("Run error");
			throw t;
		}
	}

}
