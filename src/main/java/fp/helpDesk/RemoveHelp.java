/*
 * One-shot task: for each help-desk connection of the given project that has already been sent the
 * given id, removes that id from its isHelpSended and writes "$R" to its tcHelper stream. Once the
 * id is gone, ChkHelp's next pass may send "$H;" for it again.
 */
package fp.helpDesk;

import java.util.ArrayList;
import java.util.List;

public class RemoveHelp extends Thread {
  String prj = "";
  String id = "";
  Server adaptee;

  RemoveHelp(String prj,String id,Server adaptee) {
	this.prj = prj;
    this.id = id;
	this.adaptee = adaptee;
	setName("RemoveHelp");
  }

  public void run() {
	try {
	  if (adaptee.remoteCmdConn != null && adaptee.remoteCmdConn.size() > 0) {
			// a copy, as connections come and go while it is read
			List<TransferCmd> conn = new ArrayList<>(adaptee.remoteCmdConn);
			for (int i = 0; i < conn.size(); i++) {
			  TransferCmd t = conn.get(i);
			  if (
				  t.Prj.equals(prj)
				  && t.isHelpDesk
				  && t.isHelpSended.indexOf(id) != -1
				  ) {
				try {
				  // The id is removed before the write, so it stays removed even if writing "$R"
				  // fails.
				  t.isHelpSended.remove(id);
				  if ( t.tcHelper != null )
				  t.tcHelper.oos.writeObject("$R");
				}
				catch (Exception ex) {

				}
			  }
			}
	  }
	}
	catch (Exception ex) {
	}
  }
}
