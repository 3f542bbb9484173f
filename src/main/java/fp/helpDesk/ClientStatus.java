/*
 * Listens on the given port and lets a connected peer shut this process down. Each peer first
 * receives the project name as a text line and may then send serialized strings; one whose first
 * ';'-separated field starts with "$C" calls System.exit(0). Peers are served one at a time, and
 * when a peer's stream ends or fails its socket is closed and the next connection is accepted.
 */
package fp.helpDesk;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

class ClientStatus extends Thread {
	HelpCliente adaptee;
	IsAlive isAlive;
	ObjectInputStream ois;
	int port = 0;
	public ClientStatus(HelpCliente adaptee, int port) {
		this.adaptee = adaptee;
		setName("ClientStatus");
		this.port = port;
	}

	public void run() {
		// Only port 30 gets its own message; every other port is announced as 9100.
		adaptee.println( port == 30 ? "Create port:30 to kill Client if necessary." : "Create port:9100 to kill Client if necessary.");
		ServerSocket remote = null;
		try {
			remote = new ServerSocket(port);
		} catch (IOException e) {
			// If the port cannot be bound, the thread returns and never tries again.
			adaptee.println("Address [" + port + "] already in use. Procede senza possibilit\u00e0 di essere killato da L1");
			return;
		}

		while (true) {
			try (Socket remoteConn = remote.accept()) {
				adaptee.println("Client Status Accepted");
				PrintWriter out = new PrintWriter(remoteConn.getOutputStream(), true);
				out.println(HelpCliente.prjName);

				// Creating the ObjectInputStream reads the stream header, so this blocks until the
				// peer has opened its ObjectOutputStream.
				ois = new ObjectInputStream(remoteConn.getInputStream()) {
					// Commands arrive as String objects only; no class is resolved from the stream
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						throw new InvalidClassException(desc.getName(), "unsupported class");
					}

					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("unsupported proxy class");
					}
				};
				Object o = null;
				String cmd = "";
				// --------------------------------------
				// Recevive event
				// --------------------------------------
				while (true) {
					try {
						o = ois.readObject();
						if (o instanceof String) {
							cmd = (String) o;
							String[] arg = cmd.split(";");
							if (arg != null && arg.length > 0 && arg[0].length() > 0) {
								// Example: "$C;42" splits into ["$C","42"], and arg[0] starts with
								// '$' then 'C', so the process exits. Any other string is ignored,
								// including an empty one, for which split gives [""].
								switch (arg[0].charAt(0)) {
								case '$':
									if (arg[0].length() > 1) {
										switch (arg[0].charAt(1)) {
										case 'C':
											adaptee.println("Stop Client from L1");
											System.exit(0);
											break;

										}
									}
								}
							}

						}
					} catch (Exception ex) {
						// Reached on end of stream or on a rejected object; leaving the loop
						// closes remoteConn through try-with-resources.
						adaptee.println("Exit from A");
						break;
					}
				}
			} catch (Exception ex) {
				// Reached when accept or the stream set-up fails; after a one-second pause the
				// outer loop accepts again.
				adaptee.println("Exit from B");
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
