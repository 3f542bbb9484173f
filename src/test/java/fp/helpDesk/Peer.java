/*
 * Each Peer opens its own command connection and sends its identifying line. A daemon thread
 * answers $T pings while answerPings is set and queues every other command for await(). The
 * constructors block until the server has registered the connection, so tests can open peers from
 * the same address one after another.
 */
package fp.helpDesk;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A connection to the tests' Server that sends and reads its commands as a helper or a client
 * would, answering its pings.
 */
class Peer implements AutoCloseable {
	/**
	 * Shared by every test class in the JVM; it is read and set only inside synchronized
	 * startServer.
	 */
	static boolean started;

	final Socket socket;
	final ObjectOutputStream out;
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * volatile because tests clear it from their own thread while the reader thread checks it.
	 */
	volatile boolean answerPings = true;

	/** Starts the Server of this JVM once, with its day service on a port that needs no root. */
	static synchronized void startServer() {
		if (started) return;
		started = true;
		Server.timePort = 5513;
		Server.main(new String[0]);
	}

	/**
	 * The server serves one not-yet-identified connection per address at a time: this waits until
	 * it has registered the connection from this socket and none is left unidentified.
	 */
	static void awaitIdentified(Socket socket) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			boolean registered = false;
			try {
				// Iterates a copy while the server changes the list; a RuntimeException from a
				// racing copy just counts as not yet registered.
				for (TransferCmd t : new ArrayList<>(Server.remoteCmdConn))
					registered |= t.client.getPort() == socket.getLocalPort();
			} catch (RuntimeException e) {
			}
			// After 200 × 50 ms, about 10 s, it gives up without an error.
			if (registered && Server.ipFilter.isEmpty()) return;
			Thread.sleep(50);
		}
	}

	Peer(String identify) throws Exception {
		this("127.0.0.1", identify);
	}

	/** A peer that connects to the server at host, so that the server sees it come from there. */
	Peer(String host, String identify) throws Exception {
		startServer();
		Socket s = null;
		// About 10 s of retries; if all fail, s stays null and getOutputStream below throws.
		for (int i = 0; s == null && i < 100; i++) {
			try {
				s = new Socket(host, Server.cmdPort);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		socket = s;
		out = new ObjectOutputStream(socket.getOutputStream());
		// Created after the output stream, since this constructor waits for the server's header.
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					// Anything that is not a String ends the reader through the caught
					// ClassCastException, as does a closed socket.
					String cmd = (String) in.readObject();
					// With answerPings off, pings are queued like other commands.
					if (cmd.startsWith("$T") && answerPings) send("$T;");
					else received.add(cmd);
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		send(identify);
		awaitIdentified(socket);
	}

	synchronized void send(String cmd) throws IOException {
		out.writeObject(cmd);
	}

	/** The next command received that starts with prefix, or null after millis. */
	String await(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Each poll waits only the time that is left. Commands that do not match are taken off the
		// queue and lost to later awaits.
		for (String cmd; (cmd = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (cmd.startsWith(prefix)) return cmd;
		return null;
	}

	String await(String prefix) throws InterruptedException {
		return await(prefix, 10000);
	}

	public void close() throws IOException {
		socket.close();
	}
}
