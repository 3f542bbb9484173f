/*
 * main stores the arguments, and the constructor reads -dbg and -log, prints a banner, loads
 * per-client times from Times.txt and starts the command listener (ServerCmd) and the date
 * listener (ServerTime). All state is static and shared by those threads. That includes the
 * connection list read by ChkHelp, RemoveHelp and IsAlive; the address list ServerCmd uses to
 * refuse repeat connections; and the time map that storeTime and loadTime move to and from disk.
 * exec runs an external command and collects its output.
 */
package fp.helpDesk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server {
  static int major = 1;
  static int minor = 5;

  /**
   * Synchronized because several threads add and read entries; readers copy it into an ArrayList
   * before iterating.
   */
  static List<TransferCmd> remoteCmdConn = Collections.synchronizedList(new ArrayList()); // Remote Connection Array
  static ArrayList ipFilter = new ArrayList();

  static ArrayList<TransferVnc>  remoteVncConn = new ArrayList(); // Remote Connection Array

  /**
   * Saved to and loaded from Times.txt as one key:value line per entry.
   */
  static HashMap<String, Long> timeConn = new HashMap();
  static HashMap ipList = new HashMap();
  static ServerSocket socketCmd;
  static ServerSocket socketTime;
  static ChkHelp ch;
  static boolean dbgC = true;

  static int cmdPort = 5501;
  static int vncPort = 5502;
  static int timePort = 13;
  static int clientPort = 9100;

  static boolean dbgServer = false;

  Runtime rt = Runtime.getRuntime();

  public Server() {

		// Reads the static args, so Server.args must be set before construction, as main does;
		// with args still null this loop throws.
		for ( int i = 0; i < args.length; i++) {
		  if ( args[i].equals("-dbg"))
			dbgC = true;
		  else if ( args[i].equals("-log"))
		  	createLog(); // Create Log
		}
		printInfo();
		// ----------------------------
		// Load Storical Client Time
		// ----------------------------
		loadTime();
    new ServerCmd(this).start();
    new ServerTime(this).start();

  }
  public void println(String str) {
	System.out.println(str);
  }
  public void print(String str) {
	System.out.println(str);
  }
   /**
    * Overwrites Times.txt with one "key:value" line per entry of timeConn; an IOException is only
    * printed.
    */
   static void storeTime() {

        File file = new File("Times.txt");

        BufferedWriter bf = null;

        try {

            //create new BufferedWriter for the output file
            bf = new BufferedWriter( new FileWriter(file) );

            //iterate map entries
            for (Map.Entry<String, Long> entry : timeConn.entrySet()) {

                //put key and value separated by a colon
                bf.write( entry.getKey() + ":" +  entry.getValue() );

                //new line
                bf.newLine();
            }

            bf.flush();
            bf.close();

        } catch ( IOException e) {
            e.printStackTrace();
        }
  }
   static void loadTime() {

        File file = new File("Times.txt");

		if ( file.exists() ) {
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(file));

				String str = "";
				// The map is replaced only when the file exists; otherwise the map already held is
				// kept.
				timeConn = new HashMap();
				while ((str = br.readLine()) != null) {
					// Each line is split at every ':', with the key taken from the first part and
					// the value from the second. For example, "pc1:1500" gives key "pc1" and value
					// 1500. A line with no ':' or a non-numeric value is skipped.
					String[] val = str.split(":");
					if (val.length > 1) {
						Long l = new Long(0);
						try {
							l = new Long(val[1]);
							timeConn.put(val[0], l);
						} catch (Exception ex) {

						}
					}

				}
				br.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	  	}

  /**
   * Sends both standard output and standard error to error.log, so all later output, the banner
   * included, goes to the file.
   */
  static void createLog() {
		try {
  			// ------------------------------------
			// Create error.log
			// ------------------------------------
			 PrintStream ps = new PrintStream(new FileOutputStream("error.log"));
			 System.setErr(ps);
			 System.setOut(ps);
		}
		catch ( Exception ex ) {
		  	ex.printStackTrace();
		}
  }
  static void printInfo() {
		System.out.print("Start Server arg:");
		for ( int i = 0; i < args.length; i++)
		  System.out.print(args[i]+" ");
		System.out.println("");
 		System.out.println("-------------------------------------------------");
		System.out.println("***     Server rel.:"+major+"."+minor+"          ***");
		System.out.println("-------------------------------------------------");
  }
  static String[] args = null;
  static InetAddress addr = null;
  static Integer port = null;

  public static void main(String[] args) {
	Server.args = args;

	try {
	  Server server = new Server();
	}
	catch (
	  Exception e) {
	  e.printStackTrace();
	}

  }

  /**
   * Appends sep after every item, the last one included: ["ls","-l"] with " " gives "ls -l ".
   */
  private static String toString(String items[], String sep) {
	String out = "";
	for (int i = 0; i < items.length; i++) {
	  out += items[i] + sep;
	}
	return out;
  }

  /**
   * Does not wait for the process; the collected output is returned.
   */
  public static String exec(String cmd) throws IOException,
	  InterruptedException {
	return exec(cmd, false, true);
  }

  /**
   * Starts cmd, given as a single String or a String[]. When both wait and errorStream are false
   * it returns "" at once, without reading output or waiting. Otherwise it reads stdout here and
   * stderr on a second thread, and appends the stderr lines after all stdout lines. Lines are
   * echoed when not waiting, exit is awaited if wait is set, and the text is returned only if
   * errorStream is set.
   */
  public static String exec(Object cmd, boolean wait, boolean errorStream) throws
	  IOException, InterruptedException {
	if (errorStream) {

	  if (cmd instanceof String) {
		System.out.println("[exec] errorStream:" + errorStream + "  cmd:" + cmd);
	  }
	  if (cmd instanceof String[]) {
		System.out.println("[exec] errorStream:" + errorStream + "  cmd:" +
						   toString( (String[]) cmd, " "));
	  }
	}

	InputStream stderr = null;
	InputStream stdout = null;
	Process process = null;

	if (cmd instanceof String)
	  process = Runtime.getRuntime().exec( (String) cmd);

	if (cmd instanceof String[])
	  process = Runtime.getRuntime().exec( (String[]) cmd);

	// The output is read before waiting, and stderr on a thread of its own, so that a process
	// never blocks on a full pipe.
	if (errorStream || wait) {
	  stderr = process.getErrorStream();
	  stdout = process.getInputStream();

		String out = "";
		String line;
		StringBuffer err = new StringBuffer();
		BufferedReader brErr = new BufferedReader(new InputStreamReader(stderr));
		Thread errReader = new Thread(() -> {
		  try {
			String l;
			while ( (l = brErr.readLine()) != null) {
			  err.append("[Stderr]" + l+"\n");
			  if (! wait)
			  System.out.println("[Stderr] "+l);
			}
			brErr.close();
		  } catch (IOException e) {
			e.printStackTrace();
		  }
		});
		errReader.start();
		BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
		while ( (line = brCleanUp.readLine()) != null) {
		  out += line+"\n";
		  if (! wait)
		  System.out.println("[Stdout] "+line);
		}
		brCleanUp.close();
		// join guarantees err holds every stderr line before it is appended.
		errReader.join();
		out += err;
		// Waiting only after both streams are drained means the process can always finish writing
		// before waitFor.
		if (wait) process.waitFor();
		return errorStream ? out : "";
	}

	return "";
  }

}
