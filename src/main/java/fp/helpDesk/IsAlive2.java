/*
 * Per-connection form of IsAlive, started on construction for one TransferCmd. Each cycle clears
 * the connection's ping flag and writes "$T" to its peer stream, then waits three seconds. If the
 * flag is still false, it closes and stops the connection and ends itself.
 */
package fp.helpDesk;

public class IsAlive2 extends Thread {
  boolean stop = false;
  TransferCmd thread;

  public IsAlive2(TransferCmd thread) {
    this.thread = thread;
    setName("IsAlive.... :"+thread.addr+" port :"+thread.client.getPort());
    this.start();
  }
  /**
   * Returns true only when "$T" was actually written; a missing stream or a failed write returns
   * false.
   */
  public boolean ping() {
		        thread.ping = false;
			try {
			  if (thread.isHelpDesk) {
				if (thread.tcHelper != null && thread.tcHelper.oos != null) {
				  thread.tcHelper.oos.writeObject("$T");
				  return true;
				} else {
				  return false;
				}
			  } else {
				if (thread.tcPrj != null && thread.tcPrj.oos != null) {
				  thread.tcPrj.oos.writeObject("$T");
				  return true;
				} else {
				  return false;
				}
			  }
			}
			catch (Exception ex) {
			  return false;
			}
  }
			public void run() {

				while (!stop) {
					try {
					  boolean sended = ping();
					  sleep(1000*3);
					  // After a false return the flag is not checked in that cycle, so a
					  // connection without a stream is never closed here.
					  if ( sended ) {
							try {
								if (thread.ping == false) {
									System.out.println("Server: ping not respond... close Connection addr:" + thread.addr + "  id:" + thread.Id + "  prj:" + thread.Prj);
									// -------------------------------
									// Ping not respond kill the thread
									// -------------------------------
									thread.closeConnection();
									sleep(50);
									stop = true;
									thread.stop();
								}
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						  }

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
}
