/*
 * Starts itself on construction and, in each cycle, walks every thread group from the top-level
 * group down looking for TransferCmd threads. The first pass clears each one's ping flag and
 * writes "$T" to its peer stream: tcHelper for a help desk, tcPrj otherwise. When there is no
 * stream it sets ping to true instead, so that connection is spared. Three seconds later a second
 * pass closes and stops every connection whose ping is still false.
 */
package fp.helpDesk;

public class IsAlive extends Thread {
	/**
	 * Static because scan is static and reads dbgServer through it; each new instance overwrites
	 * it.
	 */
	static Server adaptee;
	boolean stop = false;

	public IsAlive(Server adaptee) {
		this.adaptee = adaptee;
		setName("IsAlive....");
		this.start();
	}

	public void findThreadAlive(boolean sendPing) {
		// Climbs from the current thread's group to the group with no parent, so that scan sees
		// every thread in the JVM.
		ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		scan(root, 0, sendPing);
	}

	public static void scan(ThreadGroup group, int level, boolean sendPing) {
		int numThreads = group.activeCount();
		// activeCount is only an estimate, so the array is sized at twice that count; enumerate
		// returns how many slots it actually filled.
		Thread[] threads = new Thread[numThreads * 2];
		numThreads = group.enumerate(threads, false);

		for (int i = 0; i < numThreads; i++) {
			// Get thread
			Thread thread = threads[i];

			// Threads directly in the top-level group (level 0) are skipped; only threads in its
			// subgroups are examined.
			if (level > 0) {
				if (thread instanceof TransferCmd) {
					if (sendPing) {
						try {
							if ( adaptee.dbgServer ) {
							System.out.println("Server: ping connection addr:" + ((TransferCmd) thread).addr + "  id:" + ((TransferCmd) thread).Id + "  prj:" + ((TransferCmd) thread).Prj + "  isHelper:" + ((TransferCmd) thread).isHelpDesk + "  ");
							System.out.println("");
							}

							if (((TransferCmd) thread).isHelpDesk) {
								if (((TransferCmd) thread).tcHelper != null && ((TransferCmd) thread).tcHelper.oos != null) {
									((TransferCmd) thread).ping = false;
									((TransferCmd) thread).tcHelper.oos.writeObject("$T");
								} else {
									((TransferCmd) thread).ping = true;
								}
							} else {
								if (((TransferCmd) thread).tcPrj != null && ((TransferCmd) thread).tcPrj.oos != null) {
									((TransferCmd) thread).ping = false;
									((TransferCmd) thread).tcPrj.oos.writeObject("$T");
								} else {
									((TransferCmd) thread).ping = true;
								}
							}
							// A 50 ms pause separates pings to successive connections.
							sleep(50);
						} catch (Exception ex) {
						}

					} else {
						try {
							// A flag still false here means it did not become true during the
							// three seconds since the ping pass.
							if (((TransferCmd) thread).ping == false) {
								System.out.println("Server: ping not respond... close Connection addr:" + ((TransferCmd) thread).addr + "  id:" + ((TransferCmd) thread).Id + "  prj:" + ((TransferCmd) thread).Prj);
								// -------------------------------
								// Ping not respond kill the thread
								// -------------------------------
								((TransferCmd) thread).closeConnection();
								sleep(50);
								((TransferCmd) thread).stop();
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}

		// Recursively scan subgroups by getting the groups this
		// thread group contains and running the scan() method
		// on each group.
		int numGroups = group.activeGroupCount();

		// The same doubling applies to groups; enumerate is called non-recursively, so the
		// recursion below walks each subgroup one level deeper.
		ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		numGroups = group.enumerate(groups, false);

		for (int i = 0; i < numGroups; i++) {
			scan(groups[i], level + 1, sendPing);
		}
	}

	public void run() {
		while (!stop) {
			try {
				// Invoke the findThreadAlive() method
				findThreadAlive(true);
				// The gap between the ping pass and the check pass is the time each connection has
				// for its flag to become true.
				sleep(1000 * 3);
				findThreadAlive(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
