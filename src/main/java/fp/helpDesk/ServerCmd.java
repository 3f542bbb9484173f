/*
 * Accepts command connections on Server.cmdPort and wraps each in a TransferCmd added to
 * Server.remoteCmdConn, recording the peer address in ipFilter and ipList. The IsAlive watchdog is
 * created on the first accepted connection. A connection from an address already in ipFilter is
 * closed at once. Any failure closes the listening socket and, after a pause, binds it again.
 */
package fp.helpDesk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;

class ServerCmd extends Thread {
	Server adaptee;
	IsAlive isAlive;

	public ServerCmd(Server adaptee) {
		this.adaptee = adaptee;
		setName("ServerCmd");

	}

	/**
	 * Returns the text of filters.txt with each line ending in "\n". On an error such as a missing
	 * file, the trace is printed and whatever was read so far, possibly "", is returned.
	 */
	public String getFilters() {
		File file = new File("filters.txt");
		String out = "";
		String st;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			while ((st = br.readLine()) != null) {
				out += st + "\n";
			}
			return out;

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return out;
	}

	public void run() {
		while (true) {
			try {
				ServerSocket remote = Server.socketCmd = new ServerSocket(adaptee.cmdPort);

				while (true) {
					Socket remoteConn = remote.accept();
					// -------------------------------
					// Filtro x le connessioni
					// ------------------------------
					String ip = remoteConn.getInetAddress().toString();

					getFilters();

					// ip comes from InetAddress.toString, "hostname/literal address" with an empty
					// hostname part when none is known. Matching is therefore on that whole
					// string.
					if (adaptee.ipFilter.indexOf(ip) == -1) {
						adaptee.ipFilter.add(ip);

						remoteConn.setTcpNoDelay(true);

						TransferCmd tc = new TransferCmd(remoteConn, adaptee);
						adaptee.remoteCmdConn.add(tc);
						adaptee.ipList.put(ip, "");

						// -------------------------------
						if (isAlive == null) {
							// IsAlive starts itself in its constructor; the null check keeps it to
							// one per ServerCmd.
							isAlive = new IsAlive(adaptee);
						}
					} else {
						// another connection of this address is not yet identified: this one is refused
						remoteConn.close();
					}

				}

			} catch (Exception ex) {
				String str = ex.getMessage();
				// A port still held elsewhere prints a dot instead of a trace, so repeated retries
				// stay brief in the log.
				if (str != null && str.contains("Address already in use"))
					System.out.print(".");
				else
					ex.printStackTrace();

				// The command port is opened again after a pause.
				try {
					if (Server.socketCmd != null) Server.socketCmd.close();
					sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

}
