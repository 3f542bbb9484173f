/*
 * Tests the in-process Server through raw sockets, Peers and its static members. They cover the
 * day service, where $C, $D and $E are accepted from, recovery of the command port, the
 * one-unidentified-connection-per-address rule, capture of both output streams by Server.exec,
 * delivery of $R, and the dropping of clients that stop answering pings.
 */
package fp.helpDesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ServerTest {

	@Test
	void dayServiceAnswersTodaysDate() throws Exception {
		Peer.startServer();
		try (Socket s = new Socket("127.0.0.1", Server.timePort)) {
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// One line with today's date in yyMMdd form, then the server closes the connection, so
			// the next read gives null.
			assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), in.readLine());
			assertNull(in.readLine());
		}
	}

	@Test
	void exitAndRestartAreTakenFromThisMachineOnly() throws Exception {
		// A non-loopback IPv4 address of this machine, so the helper connects from this machine
		// but not from 127.0.0.1.
		InetAddress other = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
		assumeTrue(other != null, "no address of this machine but loopback");
		try (Peer helper = new Peer(other.getHostAddress(), "$P;C1;false;1.6")) {
			helper.send("$C;");
			helper.send("$D;");
			helper.send("$E;");
			// An $E reply after $C and $D shows that this connection is still being served.
			assertNotNull(helper.await("$E"));
		}
	}

	@Test
	void commandPortIsServedAgainAfterItsSocketFails() throws Exception {
		// Makes sure the server has served a connection before its listening socket is closed
		// under it.
		new Peer("$P;K1;false;1.6").close();
		Server.socketCmd.close();
		try (Peer helper = new Peer("$P;K1;false;1.6")) {
			helper.send("$E;");
			assertNotNull(helper.await("$E"));
		}
	}

	@Test
	void secondConnectionWhileOneOfItsAddressIsUnidentifiedIsClosed() throws Exception {
		Peer.startServer();
		// Neither socket sends anything, so the first stays unidentified and the server closes the
		// second: read gives -1 before the 5 s timeout.
		try (Socket first = new Socket("127.0.0.1", Server.cmdPort); Socket second = new Socket("127.0.0.1", Server.cmdPort)) {
			second.setSoTimeout(5000);
			assertEquals(-1, second.getInputStream().read());
		}
	}

	@Test
	void execWaitsForACommandThatFillsAPipe() {
		String out = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> Server.exec(new String[] { "sh", "-c", "head -c 100000 /dev/zero | tr '\\0' x >&2; echo done" }, true, true));
		assertTrue(out.startsWith("done\n[Stderr]xxx"), out.substring(0, 20));
		// 100000 x's plus "done\n" (5), "[Stderr]" (8) and one further character, 14 beyond the
		// x's.
		assertEquals(100000 + 14, out.length());
	}

	@Test
	void closeReachesTheClientWithThatIdOnly() throws Exception {
		try (Peer helper = new Peer("$P;R1;false;1.6");
				Peer first = new Peer("$I;R1;first_h;Linux;1.6");
				Peer second = new Peer("$I;R1;second_h;Linux;1.6")) {
			helper.send("$R;second_h");
			assertEquals("$R", second.await("$R"));
			assertEquals("$R;second_h", helper.await("$R"));
			// One second with no $R shows the other client of the project got nothing.
			assertNull(first.await("$R", 1000));
		}
	}

	@Test
	void clientThatDoesNotAnswerPingsLeavesTheHelpersList() throws Exception {
		try (Peer helper = new Peer("$P;T1;false;1.6"); Peer silent = new Peer("$I;T1;silent_h;Linux;1.6")) {
			// From here on pings are queued, not answered, so the server should drop this client
			// and tell the helper with $I.
			silent.answerPings = false;
			assertEquals("$H;silent_h", helper.await("$H"));
			assertEquals("$I;silent_h", helper.await("$I", 15000));
		}
	}
}
