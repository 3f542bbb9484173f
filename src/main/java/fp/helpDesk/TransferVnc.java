/*
 * Relays bytes one way, on its own thread, from an accepted socket to a destination channel that
 * another thread assigns later. When the source ends or fails, it closes both sockets and
 * decrements the shared Server.vncPort count.
 */
package fp.helpDesk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

// TRANSFERE
public class TransferVnc extends Thread {

	SocketChannel clientIn;
	/**
	 * Volatile so the relay loop sees the destination once another thread sets it; until then each
	 * read waits here.
	 */
	volatile SocketChannel clientOut;

	Server adaptee;

	boolean dbg = false;

	long t = 0;

	boolean isHelpDesk = false;
	
	String id = "";

	// Vai ler e transferir. enquanto houver conexao.
	public TransferVnc(SocketChannel client, Server adaptee, String info, String id) {
		this.clientIn = client;
		this.adaptee = adaptee;

		this.id = id;
		
		String addr = client.socket().getInetAddress().toString();

		this.setName("TransferVnc " + info + " addr:" + addr
		+ "  Port:"+client.socket().getPort()
		+ "  LocalPort:"+client.socket().getLocalPort()
		+ "  id:"+id);
		start();
	}

	public void run() {
		try {
			ByteBuffer buf = ByteBuffer.allocate(1452);
			if(dbg)
				System.out.println("Wait data Port:"+clientIn.socket().getPort()+"  LocalPort:"+clientIn.socket().getLocalPort());
			while (clientIn.read(buf) != -1) {
				if(dbg){
					int len = buf.position();
					byte[] data = new byte[len];
					buf.flip();
					buf.get(data);
					System.out.println("Port:"+clientIn.socket().getPort()+"  Local"+clientIn.socket().getLocalPort() + "   ->   " +new String(data));
				}
				// In debug mode the buffer was already flipped and drained, so flipping again sets
				// position to 0 and keeps the limit, and the same bytes are sent.
				buf.flip();
				// Aguarda o destino ser definido
				while(clientOut == null)
					sleep(100);
				// A write may send fewer bytes than remain, so it repeats until the buffer is
				// empty.
				while (buf.hasRemaining())
					clientOut.write(buf);
				buf.clear();
			}
		} catch (Exception ex) {
			if (dbg) ex.printStackTrace();
		}

		if(!clientIn.socket().isClosed())
			try {
				clientIn.socket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if(clientOut != null && !clientOut.socket().isClosed())
			try {
				clientOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The lock stops concurrent relays from losing decrements.
		synchronized (Server.class) {
			Server.vncPort--;
		}
	}

}
