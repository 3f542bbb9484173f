/*
 * Once a second, while exit is false, scans a snapshot of the server's command connections and
 * sends "$H;" plus a client's id to each help-desk connection of the same project. The id is then
 * recorded in that help desk's isHelpSended, so each help desk gets a given id only once.
 * RemoveHelp deletes an id from isHelpSended, and after that the next pass sends it again if a
 * client is still listed.
 */
package fp.helpDesk;

import java.util.ArrayList;
import java.util.List;

public class ChkHelp extends Thread {
  String prj = "";
  String id = "";
  /**
   * Checked only at the top of each pass, so a pass already under way always finishes first.
   */
  boolean exit = false;
  Server adaptee;

  ChkHelp(Server adaptee) {
	this.adaptee = adaptee;
	setName("ChkHelp");
  }

  public void run() {
	try {
	  while (!exit) {
		if (adaptee.remoteCmdConn != null && adaptee.remoteCmdConn.size() > 0) {
		  // -------------------------------------------------------------
		  // search Help For Client
		  // -------------------------------------------------------------
		  prj = "";
		  id = "";
		  // a copy, as connections come and go while it is read
		  List<TransferCmd> conn = new ArrayList<>(adaptee.remoteCmdConn);
		  for (int i = 0; i < conn.size(); i++) {
			TransferCmd t = conn.get(i);
			// Only non-help-desk entries overwrite prj and id, so when entry i is a help desk the
			// pair from the last client seen is used again. Before any client has been seen prj is
			// empty and nothing is sent.
			if (! t.isHelpDesk ) {
				prj = t.Prj;
				id = t.Id;
			}
			if ( prj.length() > 0 ) {
				// -------------------------------------------------------------
				// Find HelpDesk Connection
				// -------------------------------------------------------------
				for (int k = 0; k < conn.size(); k++) {
				  TransferCmd tn = conn.get(k);
				  if (tn.isHelpDesk) {
					// -------------------------------------------------------------
					// isHelpDesk: send $H to HelpDesk with name $H;Id;
					// -------------------------------------------------------------
					if ( tn.isHelpSended.indexOf(this.id) != -1 ) {
						// -------------------------------------------------------------
						// Check whether the client with this id is still online
						// -------------------------------------------------------------
						boolean find = false;
						for (int j = 0; j < conn.size(); j++) {
						  TransferCmd tj = conn.get(j);
						  if (!tj.isHelpDesk ) {
							if ( tj.Id.equals(this.id)) {
								find = true;
							}
						  }
						}
						// Only reached for an id already sent to this help desk; a client that has
						// left is merely reported.
						if ( ! find ) {
							System.out.println("Il cliente non e' pi\u00f9 in linea :"+this.id);
						}
						// An id already in isHelpSended is never written again to this help desk,
						// whether or not its client is still online.
						continue;
					}

					if (tn.Prj.equals(prj)) {
					  try {
						tn.oos.writeObject("$H;"+this.id);
						// The id is recorded only after writeObject returns, so a failed write
						// leaves it unrecorded and the next pass tries again.
						tn.isHelpSended.add(this.id);

					  }
					  catch (Exception ex) {
						if (adaptee.dbgC)
						  ex.printStackTrace();
					  }
					}
				  }
				}
			  }
		  }
		}
		// Any exception that escapes the loop, including an interrupt during this sleep, ends the
		// thread without a message.
		Thread.sleep(1000);
	  } // Exit
	}
	catch (Exception ex) {
	}
  }
}
