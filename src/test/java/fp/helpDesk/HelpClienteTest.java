/*
 * Starts real HelpCliente instances against the in-process Server and watches them through Peer
 * helpers. start() sets the static fields that main would set and overrides println to record
 * output. It then waits until the server has identified the client, since the server serves only
 * one unidentified connection per address. Each test closes its client with reconnect false, so no
 * reconnect loop outlives it.
 */
package fp.helpDesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class HelpClienteTest {

	/** A client of prj run by user, as its main starts it, keeping what it prints. */
	static HelpCliente start(String prj, String user, List<String> printed) throws Exception {
		Peer.startServer();
		HelpCliente.prjName = prj;
		HelpCliente.ip = "127.0.0.1";
		// The id is user.name plus the host name, so a distinct user per test gives each client
		// its own id.
		System.setProperty("user.name", user);
		HelpCliente client = new HelpCliente() {
			public void println(String text) {
				printed.add(text);
				super.println(text);
			}
		};
		Peer.awaitIdentified(client.socketC);
		return client;
	}

	/** The server opens the helper's relay port as it sends $S, so the first tries may be refused. */
	static Socket connect(int port) throws Exception {
		// Up to 51 tries 100 ms apart, about 5 s; after that the last refusal is thrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void clientIsListedAtTheHelperOfItsProjectOnlyAndStaysWhileAnsweringPings() throws Exception {
		try (Peer helper = new Peer("$P;P1;false;1.6"); Peer other = new Peer("$P;Q1;false;1.6")) {
			HelpCliente client = start("P1", "u1", new CopyOnWriteArrayList<>());
			try {
				assertEquals("$H;" + client.id, helper.await("$H"));
				// With no $I, which tells the helper that a client left, for 7 s, the client has
				// kept answering pings; ServerTest shows a silent client is dropped within 15 s.
				assertNull(helper.await("$I", 7000));
				// With 0 ms this checks only what is already queued.
				assertNull(other.await("$H", 0));
			} finally {
				client.close(false, 0);
			}
		}
	}

	@Test
	void clientWithoutProjectPrintsTheServersError() throws Exception {
		List<String> printed = new CopyOnWriteArrayList<>();
		HelpCliente client = start("", "u2", printed);
		try {
			// Waits up to 100 × 50 ms for the first ERROR line, then checks its text.
			for (int i = 0; i < 100 && printed.stream().noneMatch(s -> s.startsWith("ERROR:")); i++)
				Thread.sleep(50);
			assertTrue(printed.stream().anyMatch(s -> s.startsWith("ERROR: address:")), printed.toString());
		} finally {
			client.close(false, 0);
		}
	}

	@Test
	void helperReadsTheClientsVncServerThroughTheRelayAndTheClientComesBackAfter() throws Exception {
		try (Peer helper = new Peer("$P;P3;false;1.6")) {
			HelpCliente client = start("P3", "u3", new CopyOnWriteArrayList<>());
			try {
				helper.await("$H");
				helper.send("$S;" + client.id + ";5911");
				// Field 1 of the helper's $P is the relay port the viewer connects to.
				int port = Integer.parseInt(helper.await("$P").split(";")[1]);
				// The server sends $S to the helper once the client has joined the relay.
				assertNotNull(helper.await("$S", 20000));
				try (Socket relay = connect(port)) {
					relay.setSoTimeout(10000);
					// A VNC server's first bytes are its "RFB " version line, so x11vnc's output
					// came through both tunnels and the relay.
					assertEquals("RFB ", new String(relay.getInputStream().readNBytes(4)));
				}
				// The VNC session is over: the client connects again and is listed again.
				assertEquals("$I;" + client.id, helper.await("$I"));
				assertEquals("$H;" + client.id, helper.await("$H"));
			} finally {
				client.close(false, 0);
			}
		}
	}
}
