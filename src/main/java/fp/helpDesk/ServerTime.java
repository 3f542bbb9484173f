/*
 * Answers each connection on Server.timePort with the current local date as one six-digit line in
 * yyMMdd form, then closes it. Any exception, including failure to bind the port, ends the thread,
 * and the port is not opened again.
 */
package fp.helpDesk;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class ServerTime extends Thread {
	Server adaptee;
	IsAlive isAlive;

	public ServerTime(Server adaptee) {
		this.adaptee = adaptee;
		setName("ServerTime");
	}

	public void run() {
		try {
			ServerSocket remote = Server.socketTime = new ServerSocket(adaptee.timePort);

			while (true) {
				Socket remoteConn = remote.accept();
				// -------------------------------

				PrintWriter out = new PrintWriter(remoteConn.getOutputStream(), true);

				SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
				Calendar cal = Calendar.getInstance();

				out.println(formatter.format(cal.getTime()));
				remoteConn.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

	}

}
