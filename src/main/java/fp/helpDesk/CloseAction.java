/*
 * Action listener that, when fired, calls closeClient on the HelpDesk given at construction.
 */
package fp.helpDesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseAction implements ActionListener {
	 HelpDesk adaptee;
	 public CloseAction(HelpDesk adaptee) {
	    this.adaptee = adaptee;
	 }

	 public void actionPerformed(ActionEvent arg0) {
	    adaptee.closeClient();
	 }

}
