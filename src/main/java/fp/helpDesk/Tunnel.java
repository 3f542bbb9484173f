/*
 * Copies bytes one way from one socket channel to another on its own thread. When the source ends
 * or fails, it closes the owning HelpCliente or HelpDesk session.
 */
package fp.helpDesk;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

// TUNEL
public class Tunnel extends Thread {

	SocketChannel in;
	SocketChannel out;
	
	Object adaptee;
	
	public Tunnel(SocketChannel in, SocketChannel out, Object adaptee) {
		this.in = in;
		this.out = out;
		this.setName("Tunnel "+adaptee.getClass().getName());
		this.adaptee = adaptee;
		start();
	}
	
	public void run()
	{
		ByteBuffer buf = ByteBuffer.allocate(1452);
		buf.clear();
		
		try {
			while (in.read(buf) != -1) {
				buf.flip();
					while (out == null)
						sleep(100);
	
				while (buf.hasRemaining())
					out.write(buf);
				buf.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			// Any adaptee that is not a HelpCliente is cast to HelpDesk, and a failed cast lands
			// in the catch below.
			if(adaptee instanceof HelpCliente)
				((HelpCliente)adaptee).close(true, 7);
			else
				((HelpDesk)adaptee).close(HelpDesk.auto);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
