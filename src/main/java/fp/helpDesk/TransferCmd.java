package fp.helpDesk;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;

public class TransferCmd extends Thread{
	Socket client;
	Server adaptee;
	ServerSocketChannel vncServer;
	ObjectOutputStream oos;
	ObjectInputStream ois;
	TransferVnc vnc;
	/**
	 * Set to true by $P. It decides which branch closeConnection, close and the thread listing
	 * take.
	 */
	boolean isHelpDesk = false;
	/**
	 * Holds Ids; closing code removes the departing Id from the list of every connection in the
	 * same project.
	 */
	ArrayList isHelpSended = new ArrayList();
	/**
	 * Id and Prj start empty rather than null, so the equals comparisons in getPrj and the close
	 * paths never meet a null receiver here.
	 */
	String Id = "";
	String Prj = "";
	String os = "";
	String cVer = "";
	String pVer = "";
	String errorLogClient = "";
	/**
	 * For a help desk this is itself after $P. For a client it is the paired help desk, set by the
	 * help desk's $S.
	 */
	TransferCmd tcHelper;
	/**
	 * For a client this is itself after $I. For a help desk it is the client it last paired with
	 * through $S.
	 */
	TransferCmd tcPrj;
	boolean dbg = false;
    boolean inf = false;
	String addr = "";
	boolean ping = true;
	/**
	 * Keeps $A commands that arrive before tcHelper is set, so they can be forwarded later in
	 * arrival order.
	 */
	ArrayList<String> buffer = new ArrayList<String>();
	/**
	 * Static and rebuilt by every collectThreadInfo call, so all connections share one report
	 * string.
	 */
	static String threadInfo = "" ;
	int vncPort = 0;
	boolean dbgTunnel = false;
	boolean dbgVnc = false;

	/**
	 * Climbs to the root thread group and walks every group below it. When info is false, only the
	 * two connection counts are put into threadInfo.
	 */
	public void collectThreadInfo(boolean info){
		threadInfo = "";
		ThreadGroup root =  Thread.currentThread().getThreadGroup().getParent();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		if(info) threadInfo = "****THREAD INFO ****************************************\n" ;
		visit(root, 0,info);
		threadInfo += "remoteCmdConn :"+ Server.remoteCmdConn.size()+"\n" ;
		threadInfo += "remoteVncConn :"+ Server.remoteVncConn.size()+"\n" ;
		if(info)threadInfo += "****END THREAD INFO ****************************************\n" ;
	}

	/**
	 * Arrays are sized at twice the active count because activeCount is only an estimate, which
	 * leaves room for threads started before enumerate runs. Threads in the root group (level 0)
	 * are never listed. Example uptime: 5,430,000 ms gives hh=1, then (5,430,000-3,600,000)/60,000
	 * = 30, printed as "1h30m".
	 */
	public static void visit(ThreadGroup group, int level,boolean info) {
		// Get threads in `group'
		int numThreads = group.activeCount();
		Thread[] threads = new Thread[numThreads*2];
		numThreads = group.enumerate(threads, false); 
		long time;
		// Enumerate each thread in `group'
		for (int i=0; i<numThreads; i++) {
			Thread thread = threads[i];
			if(level > 0 && info){
				if(thread instanceof TransferCmd){
					if(((TransferCmd)thread).isHelpDesk){
						threadInfo += "HELPER("+((TransferCmd)thread).pVer+") Prj="+((TransferCmd)thread).Prj+"\n" ;
					}else{
						threadInfo += "CLIENT("+((TransferCmd)thread).cVer+") Prj="+((TransferCmd)thread).Prj+"   Id="+((TransferCmd)thread).Id;
						Long obj =  Server.timeConn.get(((TransferCmd)thread).Id);
						if(obj != null){
							time = System.currentTimeMillis() - obj;
							int hh = (int)(time / (1000 * 3600));
							int mm = (int)((time - (hh*1000*3600))   /    (1000*60));
							threadInfo += "  TIME:"+hh+"h"+mm+"m";
						}else{
							threadInfo += "  TIME:00h00m" ;
						}
						threadInfo += " ip:"+((TransferCmd)thread).addr+"\n" ;
					}
				}else{
					threadInfo += thread.getName() + "\n" ;
				}
			}
		}

		// Get thread subgroups of `group'
		int numGroups = group.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups*2];
		numGroups = group.enumerate(groups, false);

		// Recursively visit each subgroup
		for (int i=0; i<numGroups; i++) {
			visit(groups[i], level+1,info);
		}
	}


	/**
	 * The constructor starts the thread itself, so the socket and adaptee are assigned before
	 * start(). addr uses InetAddress.toString(), the same key that ipFilter and ipList are cleared
	 * with.
	 */
	public TransferCmd(Socket client,Server adaptee){
		this.client = client;
		this.adaptee = adaptee;
		addr = client.getInetAddress().toString();
		setName("TransferCmd addr:"+addr + "  port:"+client.getPort() );
		start();
	}

	/**
	 * Write errors are printed and swallowed, so the tunnel debug messages never interrupt the
	 * caller.
	 */
	public void println(ObjectOutputStream oos,String str){
		try {
			oos.writeObject(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run(){
		addr = client.getInetAddress().toString();
		// Memory is scaled to tenths of a million bytes. For example, a maxMemory of 268,435,456
		// becomes 2684, then 268.4.
		String mem = "[ tot:"+((int)(adaptee.rt.maxMemory()/100000))/10f + " used:"+((int)((adaptee.rt.totalMemory()-adaptee.rt.freeMemory())/100000))/10f + " Mb ]";		
		if(!Server.dbgServer){
			System.out.println("New Connection IP:"+addr + "  mem:"+mem+"  hashCode:"+hashCode()+"  port:"+client.getPort());
		}
		// If either stream fails here, the error is ignored and ois stays null. The first
		// readObject then throws, and the outer catch closes the connection.
		try {
			// Other threads write to this stream too (pings, help requests, forwarded commands):
			// each object is written whole, under the stream's lock.
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			// The no-argument ObjectOutputStream constructor routes every writeObject to
			// writeObjectOverride. close is delegated so that closing oos also closes the socket
			// stream.
			oos = new ObjectOutputStream() {
				protected synchronized void writeObjectOverride(Object obj) throws IOException {
					out.writeObject(obj);
				}
				public void close() throws IOException {
					out.close();
				}
			};
			ois = new ObjectInputStream(client.getInputStream());
			// serialClass is null for checks that name no class, such as depth or reference
			// checks. Any class except String is rejected, which makes readObject throw and end
			// the connection.
			ois.setObjectInputFilter(info -> {
				Class<?> c = info.serialClass();
				if (c == null || c == String.class) {
					return ObjectInputFilter.Status.ALLOWED;
				}
				return ObjectInputFilter.Status.REJECTED;
			});
		} catch (IOException e) {
		}
		String cmd = null;	
		try {
			while(true){
				Object o = ois.readObject();

				if(o instanceof String){
					cmd = (String)o;
					if(dbg) System.out.println("Receive:"+cmd);
					// Example: "$I;prj;id;os;ver" becomes five fields, with arg[0] holding the
					// command letter after the '$'.
					String[] arg = cmd.split(";");
					if(arg != null && arg.length > 0 && arg[0].length() > 0){
						switch (arg[0].charAt(0)) {
						case '$':
							// comando interno
							if(arg[0].length() > 1){
							switch (arg[0].charAt(1)) {

							case 'A': // Accodamento comandi  
								// Once a help desk stream is known, any optional thread report
								// goes first, then buffered commands in order, then the current
								// one.
								if(tcHelper != null){
									if(inf){
										collectThreadInfo(true);
										tcHelper.oos.writeObject("$E;"+Server.remoteCmdConn.size()+";"+threadInfo);
									}
									if(buffer.size()>0){
										for(int i = 0 ; i< buffer.size(); i++){
											tcHelper.oos.writeObject(buffer.get(i));
										}
										buffer.clear();
									}
									tcHelper.oos.writeObject(cmd);
								}else{
									buffer.add(cmd);
								}
								break;

							case 'B': // Attiva/disattiva DEBUG
								System.out.println("Debug Server:"+arg[1]);
								// Any text other than "true" (case-insensitive) gives false. If
								// arg[1] is missing, the exception ends this connection.
								Server.dbgServer = new Boolean(arg[1]);
								break;

							case 'C': //Exit Immediate Server, only from this machine
								if(client.getInetAddress().isLoopbackAddress()) System.exit(0);
								break;

							case 'D':{ // Restart Server, only from this machine
								if(!client.getInetAddress().isLoopbackAddress()) break;
								// Every connection is sent "$Z;" first. The server sockets are
								// then closed so that the new process can bind the same ports
								// before this one exits.
								closeAll();
								String[] cmds = { "java", "-jar",new File("s.jar").getAbsolutePath() };

								
									try {
										Server.socketCmd.close();
										Server.socketTime.close();
										new ProcessBuilder(cmds).inheritIO().start();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								
								System.exit(0);
							}
								break;					
								
							case 'E': // debug thread
								collectThreadInfo(true);
								// The reply has the form "$E;<connection count>;<report>".
								oos.writeObject("$E;"+Server.remoteCmdConn.size()+";"+threadInfo);
								break;

							case 'I': //  Client Identificato 
								// arg[1] to arg[3] are required, and a shorter command ends the
								// connection through the outer catch. The version in arg[4] is
								// optional.
								Prj  = arg[1];
								Id   = arg[2];						
								os   = arg[3];
								if(arg.length > 4 && arg[4]!=null){
									cVer = arg[4];
								}	
								System.out.println("ipFilter size:"+Server.ipFilter.size());
								Server.ipFilter.remove(addr);
								System.out.println("removed ipFilter size:"+Server.ipFilter.size());
								if(!Server.dbgServer){
									System.out.println("Client send-> Prj:"+Prj + "  Id:"+Id + "  IP:"+addr + "  Port:"+client.getPort());
								}
								// An empty project is reported back to the sender as
								// "$A;ERROR...", but registration still carries on.
								if(arg[1].length() == 0){
									String err="ERROR: address:"+client.getInetAddress() + "  port:"+client.getPort()+" cmd:"+cmd;
									System.out.println(err);
									oos.writeObject("$A;"+err);
								}
								tcPrj = this;

								// ChkHelp is created and started once, by the first client that
								// registers.
								if(Server.ch == null){
									Server.ch = new ChkHelp(adaptee);
									Server.ch.start();
								}
								Long obj = Server.timeConn.get(Id);
								long time = 0;
								if(obj != null){
									time = System.currentTimeMillis() - obj;
									// 24 hours is 86,400,000 ms, which still fits in an int. An Id
									// first seen more than that long ago is sent "$R;", and its
									// stored time is set to null and saved.
									long limit = 24 * 3600 * 1000 ;
									if((time > limit)){
										if(	tcPrj != null && tcPrj.oos != null){
											System.out.println("Tempo scaduto chiusura collegamento con Client:"+Id + " Prj:"+Prj);
											tcPrj.oos.writeObject("$R;");
											Server.timeConn.put(Id,null);
											Server.storeTime();
										}
									}
								}else{
									// The first registration of an Id records the current time and
									// saves it.
									Server.timeConn.put(Id,System.currentTimeMillis());
									Server.storeTime();
								}
								break;

							case 'P': //  HelpDesk Identificato 
								Prj   = arg[1];
								if(arg.length > 2){
									// Only the exact text "true" turns on the thread report that
									// $A sends ahead of forwarded commands.
									inf   = arg[2].equals("true");
								}else{
									inf   = false;
								}
								if(arg.length > 3){
									pVer  = arg[3] ;
								}else{
									pVer  = "1.1" ;
								}
								if(!Server.dbgServer){
									System.out.println("HelpDesk send-> Prj:"+Prj + "  IP:"+addr);
								}
								System.out.println("ipFilter size:"+Server.ipFilter.size());
								Server.ipFilter.remove(addr);
								System.out.println("removed ipFilter size:"+Server.ipFilter.size());
								isHelpDesk = true;
								// Pointing tcHelper at itself is what lets later $A commands on
								// this connection flush to its own stream.
								tcHelper = this;
								break;

							case 'R':								
								if(Prj != null){
									try{
										// Sends "$R" to the client found by project and Id, and
										// "$R;id" back to this help desk. A missing client or a
										// null tcHelper throws, and that exception is ignored.
										TransferCmd tc =  getPrj(Prj,arg[1]);
										tc.tcPrj.oos.writeObject("$R");
										tcHelper.oos.writeObject("$R;"+arg[1]);
									}catch (Exception e) {
									}
								}
								break;	

							case 'T':
								ping = true;
								break;


							case 'S':
								//-----------------------------------------------------------------
								//             Richiesta di VNC da HelpDesk verso Client
								Id = arg[1];
								// cerca il client identificato con Id 
								List<TransferCmd> conn = new ArrayList<>(Server.remoteCmdConn);
								for(int i = 0 ; i< conn.size(); i++){
									TransferCmd prj = conn.get(i);
									if(!prj.isHelpDesk && prj.Id.equals(Id)){
										tcPrj = prj;
										prj.tcHelper = tcHelper;
										prj.tcPrj    = prj;
										// Locking on Server.class gives concurrent requests
										// separate port pairs. For example, with a counter of 5900
										// the client gets 5900, the help desk gets 5901, and the
										// counter moves to 5902.
										synchronized (Server.class) {
											prj.tcPrj.vncPort  = Server.vncPort;
											Server.vncPort += 2;
										}
										prj.tcHelper.vncPort = prj.tcPrj.vncPort + 1;
										prj.tcPrj.oos.writeObject("$P;"+prj.tcPrj.vncPort);
										prj.tcHelper.oos.writeObject("$P;"+prj.tcHelper.vncPort);
										if(arg.length == 2){
											prj.tcPrj.oos.writeObject("$P;"+prj.tcPrj.vncPort);
										}
										// With a third field, the size sent by the help desk is
										// appended to the client's port message.
										if(arg.length == 3){ // HelpDesk send clientVnc Size 
											prj.tcPrj.oos.writeObject("$P;"+prj.tcPrj.vncPort+";"+arg[2]);
										}
										prj.tcHelper.oos.writeObject("$P;"+prj.tcHelper.vncPort);										
										if(tcPrj != null){
											if(dbgTunnel) println(prj.tcHelper.oos,"$A;SERVER: Start VNC TUNNEL ....step1");
											// tcPrj is passed as the Runnable target, but the
											// overridden run() is what executes. accept() blocks
											// this thread, not the command loop.
											new Thread(tcPrj){
												{
													setName("Thread Start PRJ_VNC TUNNEL");
												}
												public void run(){
													if(dbgTunnel) println(prj.tcHelper.oos,"$A;SERVER: Thread Start PRJ_VNC TUNNEL ....step2");
													try {
														// Closing the channel from an earlier request frees
														// that port before the newly assigned one is bound.
														if(prj.vncServer != null) prj.vncServer.close(); // the port of the request before
														prj.vncServer = ServerSocketChannel.open();
														prj.vncServer.socket().setPerformancePreferences(0, 1, 2);
														prj.vncServer.socket().bind(new InetSocketAddress(prj.vncPort));
														// crea un thread per collegarsi al Prj
														prj.vnc = new TransferVnc(prj.vncServer.accept(),adaptee,"Prj to Helper",arg[1]);
														if(dbgTunnel) println(prj.tcHelper.oos,"$A;SERVER: OK PRJ_VNC accepted ....step3");
														prj.tcPrj = prj; 
														// The help desk listener opens only after the client
														// has connected to its own port.
														if(tcHelper != null){
															new Thread(){
																{
																	setName("Thread Start HELP_VNC TUNNEL");
																}
																public void run(){
																	try {
																		if(dbgTunnel) println(prj.tcHelper.oos,"$A;SERVER: Thread Start HELP_VNC TUNNE ....step4");
																		if(tcHelper.vncServer != null) tcHelper.vncServer.close(); // the port of the request before
																		tcHelper.vncServer = ServerSocketChannel.open();
																		tcHelper.vncServer.socket().setPerformancePreferences(0, 1, 2);
																		tcHelper.vncServer.socket().bind(new InetSocketAddress(tcHelper.vncPort));
																		// crea un thread per collegarsi all'HelpDesk
																		tcHelper.vnc = new TransferVnc(tcHelper.vncServer.accept(),adaptee,"Helper to Prj",arg[1]);
																		if(dbgTunnel) println(prj.tcHelper.oos,"$A;SERVER: OK HELP_VNC accepted ....step5");
																		tcHelper.vnc.isHelpDesk = true;
																		// After both accepts, each tunnel's output is the
																		// other tunnel's input channel, so bytes pass in
																		// both directions.
																		tcHelper.vnc.clientOut  = tcPrj.vnc.clientIn;// canale lettura Client con scrittura all'Helper
																		tcPrj.vnc.clientOut    = tcHelper.vnc.clientIn; // canbale lettura HelpDesk con scrittura al client																	
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															}.start();
															// Sends the client's OS and error log to the help
															// desk once its listener thread has started.
															tcHelper.oos.writeObject("$S;"+tcPrj.os+";"+tcPrj.errorLogClient );
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}.start();
											// Sent straight away from the command thread, so the
											// client is told to connect while the listener is
											// still being bound.
											tcPrj.oos.writeObject("$S;"+dbgTunnel+";"+dbgVnc);
										}
										// Setting i to the list size ends the loop, so only the
										// first matching client is paired.
										i=conn.size();
									}
								}
								break;

							case 'd':
								// The debug flag is also forwarded unchanged to the paired client.
								dbgTunnel = new Boolean(arg[1]);
								if(tcPrj != null){
									tcPrj.oos.writeObject(cmd);
								}
								break;

							case 'f':
								// Kept only locally; it reaches the client as part of the "$S"
								// message.
								dbgVnc = new Boolean(arg[1]);
								break;

							default:
								break;
							}
							}
							break;
						}
					}
				}
			}
		}catch (Exception e) {	
			closeConnection();
			if(dbg){
				System.out.println("oos:"+oos);
				System.out.println("ois:"+ois);
			}
		}
	}

	/**
	 * Only removes this connection from the registries; it closes nothing.
	 */
	public void closeConnection_(){
		Server.remoteCmdConn.remove(this);
		if(client!=null)Server.ipList.remove(client.getInetAddress().toString());
	}

	/**
	 * Closes this connection's own socket, streams and tunnels. For a help desk, it also sends
	 * "$I;<own Id>" to every connection with the same project.
	 */
	public void closeConnection__(){
		String info = "";
		Server.remoteCmdConn.remove(this);
		if(client!=null)Server.ipList.remove(client.getInetAddress().toString());
		try{
			info += " Port:"+client.getPort();
			client.close();
		}catch (Exception e1) {
			info += "  ERR1";
		}

		if(isHelpDesk){
			List<TransferCmd> conn = new ArrayList<>(Server.remoteCmdConn);
			for(int j = 0 ; j< conn.size(); j++){
				TransferCmd h = conn.get(j);
				if(h.Prj.equals(Prj)){
					try{
						h.isHelpSended.remove(Id);
						h.oos.writeObject("$I;"+Id);
					}catch (Exception ex) {
						if(Server.dbgC) ex.printStackTrace();
					}
				}
			}
		}
		try{
			oos.close();
		}catch (Exception e1) {
			info += "  ERR2";
		}
		try{
			ois.close();
		}catch (Exception e1) {
			info += "  ERR3";
		}
		closeTransferVnc(this);
		if(isHelpDesk){

			adaptee.println("Chiusa connessione con l'HelpDesk che ha indirizzo "+addr+"  porta:"+info + "  hashCode:"+hashCode()  );

		}else{
			adaptee.println("Chiusa connessione con l'Client che ha indirizzo "+addr+"  porta:"+info + "  hashCode:"+hashCode()  );
		}
	}

	/**
	 * A help desk's tcHelper is itself, so the first branch closes its own socket, streams and
	 * tunnels. A client closes tcPrj's resources and tells every connection in its project which
	 * Id left.
	 */
	public void closeConnection(){
		String info = "";
		Server.remoteCmdConn.remove(this);
		if(client!=null){
			String ip = client.getInetAddress().toString();
			Server.ipList.remove(ip);
			Server.ipFilter.remove(ip);
		}
		if(isHelpDesk){
			if(tcHelper != null){
				try{
					info += " Port:"+tcHelper.client.getPort() ;
					tcHelper.client.close();
				}catch (Exception e1) {
					info += "  ERR1";
				}
				try{
					tcHelper.oos.close();
				}catch (Exception e1) {
					info += "  ERR2";
				}
				try{
					tcHelper.ois.close();
				}catch (Exception e1) {
					info += "  ERR3";
				}
				closeTransferVnc(tcHelper);
				adaptee.println("Chiusa connessione con l'HelpDesk che ha indirizzo "+addr+"  porta:"+info + "  hashCode:"+hashCode() + "  tcHelper:"+tcHelper.hashCode() );

			}
		}else{
			if(tcPrj != null){
				// The isClosed check skips the project notice when the socket is already closed.
				if(!tcPrj.client.isClosed() ){
					try{
						info += " Port:"+tcPrj.client.getPort() ;
						tcPrj.client.close();
					}catch (Exception e1) {
						info += "  ERR1";
					}
					List<TransferCmd> conn = new ArrayList<>(Server.remoteCmdConn);
					for(int j = 0 ; j< conn.size(); j++){
						TransferCmd h = conn.get(j);
						if(h.Prj.equals(tcPrj.Prj)){
							try{
								h.isHelpSended.remove(tcPrj.Id);
								h.oos.writeObject("$I;"+tcPrj.Id);
							}catch (Exception ex) {
								if(Server.dbgC) ex.printStackTrace();
							}
						}
					}
					try{
						tcPrj.oos.close();
					}catch (Exception ex) {
						info += "  ERR2";
					}
					try{					
						tcPrj.ois.close();
					}catch (Exception xe) {
						info += "  ERR3";
					}
					closeTransferVnc(tcPrj);
					adaptee.println(	"Chiusa connessione con il Prj che ha indirizzo "+addr+
							info+
							"   prj:"+Prj+
							"  hashCode:"+hashCode() + 
							"  tcPrj:"+tcPrj.hashCode() );
				}
				
			}else{
				
				// Reached by a client that never sent $I, so only its socket is closed.
				if(this.client!=null ){
					if( !this.client.isClosed()){
						try{
							this.client.close();
						}catch (Exception e1) {}
						adaptee.println(   "Chiusa connessione con il Prj che ha indirizzo "+addr+
									       " Port:"+this.client.getPort()+
									       "  prj:"+this.Prj+
									       "  hashCode:"+hashCode());
					}
				}
			}
		}
	}

	/**
	 * Each close is guarded by isOpen and ignores errors, so repeated calls on the same connection
	 * do nothing more.
	 */
	public void closeTransferVnc(TransferCmd tc){
		if(tc.vnc != null){
			if(tc.vnc.clientIn != null)
				if(tc.vnc.clientIn.isOpen()){
					try {
						tc.vnc.clientIn.close();
					} catch (Exception e) {}
				}
			if(tc.vnc.clientOut != null)
				if(tc.vnc.clientOut.isOpen()){
					try {
						tc.vnc.clientOut.close();
					} catch (Exception e) {}
				}
		}
		if(tc.vncServer != null)
			if(tc.vncServer.isOpen()){
				try {
					tc.vncServer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * One try wraps the whole loop, so the first failed write ends the "$Z;" broadcast to the
	 * remaining connections.
	 */
	public void closeAll(){
		try{
			if(Server.remoteCmdConn != null && Server.remoteCmdConn.size() > 0){
				List<TransferCmd> conn = new ArrayList<>(Server.remoteCmdConn);
				for(int i = 0 ; i<conn.size(); i++){
					TransferCmd t = conn.get(i);
					System.out.println("Send Close connection to "+t.client.getPort());
					t.oos.writeObject("$Z;");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the socket makes the owning thread's blocked readObject throw, and that thread then
	 * runs closeConnection.
	 */
	public void close(){
		if(isHelpDesk){
			try{tcHelper.client.close();}catch (Exception e) { }		
		}else{
			try{tcPrj.client.close();}catch (Exception e) { }
		}
	}

	/**
	 * Returns the first connection that is not a help desk and matches both project and Id. It
	 * returns null for an empty project or when nothing matches.
	 */
	public TransferCmd getPrj(String prj,String id){
		if(prj.length() > 0){
			List<TransferCmd> conn = new ArrayList<>(Server.remoteCmdConn);
			for(int j = 0 ; j< conn.size(); j++){
				TransferCmd h = conn.get(j);
				if(!h.isHelpDesk && h.Prj.equals(prj) && h.Id.equals(id)){
					return h;
				}
			}
			return null;
		}else{
			return null;
		}
	}
}
