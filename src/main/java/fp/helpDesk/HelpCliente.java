package fp.helpDesk;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * The program of a user who asks for help. It has no window: starting it is the request. It
 * identifies itself to the server with $I, answers the server's pings and, when a helper opens
 * it, shares this display through x11vnc and the server's relay.
 */
public class HelpCliente
	{
	/**
	 * Static so that main can set these from the arguments before the constructor reads them.
	 */
	static String prjName= "";// value of the -prj argument
	/**
	 * Both connect() and startTunnel() resolve this host, so the command connection and the relay
	 * connection reach the same server.
	 */
	static String ip= "www.helpdesk-server.example";
	static boolean dbg= false;
	static String ver= "1.6";
	String id;
	/**
	 * Replaced on every successful connect(); ReadCommand keeps its own copy to tell whether its
	 * connection is still the current one.
	 */
	Socket socketC= null;
	ObjectOutputStream oos;
	ObjectInputStream ois;
	SocketChannel vncSocket= null;
	SocketChannel serverSocket= null;
	Process process;
	int vncPort= 5502;// relay port on the server, from $P
	int vncClientPort= 5900;// port of the local VNC server, from $P
	/**
	 * Set under the lock in close() so only the first of concurrent closes does the work; it stays
	 * true until a reconnect has succeeded.
	 */
	boolean closing= false;

	public static void main(String[] args) throws IOException
	{
	// Options that take a value read the next argument, as in HelpDesk.
	for (int i= 0; i < args.length; i++)
		{
		if (args[i].equals("-prj"))
			{
			prjName= args[i + 1];
			}
		else if (args[i].equals("-ip"))
			{
			ip= args[i + 1];
			}
		else if (args[i].equals("-dbg"))
			{
			dbg= true;
			}
		}
	new HelpCliente();
	}

	public HelpCliente() throws IOException
	{
	// HelpDesk names a row by its cells joined by "_", so the id holds no '#'.
	id= System.getProperty("user.name") + "_" + InetAddress.getLocalHost().getHostName();
	new ClientStatus(this, Server.clientPort).start();
	// connect() returns only once connected, so the constructor, and with it main, blocks until
	// the server is reached.
	connect();
	}

	/**
	 * This retries every 500 ms until the command socket opens, then identifies the client and
	 * starts the thread that reads the server's commands.
	 */
	public void connect()
	{
	boolean first= true;
	while (true)
		{
		try
			{
			if (first) println("Wait server connection...");
			first= false;
			InetAddress u= InetAddress.getByName(ip);
			socketC= new Socket(u.getHostAddress(), Server.cmdPort);
			socketC.setTcpNoDelay(true);
			// The output stream goes first: the input stream's constructor waits for the server's
			// header. The server closes a connection that comes while another one of this address is
			// not yet identified: that, or a header that does not come in 5 s, means try again.
			oos= new ObjectOutputStream(socketC.getOutputStream());
			socketC.setSoTimeout(5000);
			ois= new ObjectInputStream(socketC.getInputStream());
			// Back to no timeout, so ReadCommand can wait as long as needed for the next command;
			// a lost connection shows up as an exception.
			socketC.setSoTimeout(0);
			// Set before any object is read, so it covers every command. Only String objects pass;
			// checks that name no class, such as depth or array size, get UNDECIDED and are not
			// rejected here.
			ois.setObjectInputFilter(info ->
			{
				Class<?> c= info.serialClass();
				if (c == null)
					{
					return ObjectInputFilter.Status.UNDECIDED;
					}
				return c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
			});
			// Sent before the reader starts, in the form $I;project;id;os;version, e.g.
			// $I;P1;u1_host;Linux;1.6.
			send("$I;" + prjName + ";" + id + ";" + System.getProperty("os.name") + ";" + ver);
			new ReadCommand();
			return;
			}
		catch (IOException e)
			{
			// Closes the socket of the failed attempt before the next try; shut ignores null, so a
			// failure in getByName also passes.
			shut(socketC);
			try
				{
				Thread.sleep(500);
				}
			catch (InterruptedException e1)
				{}
			}
		}
	}

	/**
	 * Synchronized because the reader (pings), the tunnel thread and close() all write to one
	 * ObjectOutputStream. Any failure, such as a closed socket, drops the command silently.
	 */
	synchronized void send(String cmd)
	{
	try
		{
		oos.writeObject(cmd);
		}
	catch (Exception e)
		{}
	}

	/**
	 * While dbg is on, the text also goes to the server, which hands it to the helper.
	 */
	public void println(String text)
	{
	System.out.println(text);
	if (dbg) send("$A;" + text);
	}

	static void shut(Closeable c)
	{
	try
		{
		if (c != null) c.close();
		}
	catch (IOException e)
		{}
	}

	/**
	 * A second call while one runs returns at once, as in HelpDesk: both tunnels and the reader
	 * end together.
	 */
	public void close(boolean reconnect, int code)
	{
	synchronized (this)
		{
		if (closing) return;
		closing= true;
		}
	// Closing the command socket makes ReadCommand's readObject fail; its own close call then
	// returns at once because closing is set.
	shut(socketC);
	shut(vncSocket);
	shut(serverSocket);
	if (process != null) process.destroy();
	println("Closed connection.... code:" + code);
	try
		{
		// The pause runs with closing still true, so threads that fail on the just-closed sockets
		// find the guard set.
		Thread.sleep(100);
		}
	catch (InterruptedException e)
		{}
	// connect() blocks until the server answers, and closing stays true meanwhile; $R passes false
	// and the caller exits instead.
	if (reconnect) connect();
	closing= false;
	}

	/**
	 * Starts x11vnc on the port the helper asked for, reachable from this machine only, and joins
	 * it to the server's relay port.
	 */
	void startTunnel(boolean dbgVnc)
	{
	try
		{
		// -once ends x11vnc after its single viewer, so each $S starts a fresh process on the
		// vncClientPort set by the last $P.
		ProcessBuilder pb= new ProcessBuilder("x11vnc", "-localhost", "-rfbport", "" + vncClientPort, "-once", "-nopw");
		// TraceProcess reads stdout before stderr, so they are one stream.
		pb.redirectErrorStream(true);
		if (dbgVnc) println("Start VNC server " + pb.command());
		process= pb.start();
		new TraceProcess(this, process, null).start();
		// The local side is joined first: open() waits for x11vnc to listen, and only then is the
		// relay port on the server taken.
		vncSocket= open("127.0.0.1", vncClientPort);
		serverSocket= open(ip, vncPort);
		new Tunnel(vncSocket, serverSocket, this);
		new Tunnel(serverSocket, vncSocket, this);
		}
	catch (Exception e)
		{
		println("ERROR HelpCliente :" + e.getMessage());
		// close destroys the process, so a failed setup leaves no x11vnc running before the client
		// reconnects.
		close(true, 4);
		}
	}

	/**
	 * This retries every 500 ms until the port listens, while the VNC server runs.
	 */
	SocketChannel open(String host, int port) throws IOException, InterruptedException
	{
	while (true)
		{
		// Checked on every round, so an x11vnc that quits, for example because its port is taken,
		// ends the wait with its exit code.
		if (!process.isAlive()) throw new IOException("VNC server ended, exit code " + process.exitValue());
		try
			{
			return SocketChannel.open(new InetSocketAddress(host, port));
			}
		catch (IOException e)
			{
			Thread.sleep(500);
			}
		}
	}

	class ReadCommand extends Thread
		{
		/**
		 * Snapshots of the connection this reader serves; connect() replaces the outer fields, and
		 * the catch compares against them.
		 */
		Socket socket= socketC;
		ObjectInputStream in= ois;

		public ReadCommand()
			{
			setName("ReadCommand");
			// Starts itself, so new ReadCommand() in connect() is all that is needed.
			start();
			}

		public void run()
			{
			try
				{
				while (true)
					{
					Object o= in.readObject();
					if (!(o instanceof String)) continue;
					String line= (String) o;
					// "$P;5502;5911" gives ["$P","5502","5911"]; split drops trailing empty
					// fields, so "$T;" gives just ["$T"].
					String[] arg= line.split(";");
					if (arg.length == 0 || arg[0].length() < 2 || arg[0].charAt(0) != '$') continue;
					switch (arg[0].charAt(1))
						{
						case 'T':
							send("$T;");
						break;
						case 'P':
							{
							// $P must come before $S, because startTunnel reads these ports. A
							// non-numeric port throws, leaves the loop and ends in close(true, 3).
							vncPort= Integer.parseInt(arg[1]);
							if (arg.length > 2) vncClientPort= Integer.parseInt(arg[2]);
							}
						break;
						case 'S':
							{
							// A missing flag field also throws out of the loop and reconnects with
							// code 3.
							dbg= Boolean.parseBoolean(arg[1]);
							boolean dbgVnc= arg.length > 2 && Boolean.parseBoolean(arg[2]);
							// The tunnel runs on a new thread so this loop keeps answering pings.
							new Thread(() -> startTunnel(dbgVnc)).start();
							}
						break;
						case 'd':
							dbg= Boolean.parseBoolean(arg[1]);
						break;
						case 'A':
							// Drops the "$A;" prefix.
							println(line.substring(3));
						break;
						case 'R':
							{
							// The helper closed this client, or its 24 hours ran out.
							close(false, 1);
							System.exit(0);
							}
						break;
						case 'Z':
							{
							// The server is restarting.
							close(true, 2);
							// close already opened a new connection and started its reader, so
							// this old reader ends.
							return;
							}
						}
					}
				}
			catch (Exception ex)
				{
				// A reader of a connection that close() already replaced leaves quietly.
				if (socket == socketC) close(true, 3);
				}
			}
		}
	}
