/*
 * Small undecorated, unfocusable, always-on-top black square, 20 by 20 pixels, placed at the
 * bottom-right corner of the screen. set() flashes it green for a second, turns it black again and
 * hides it.
 */
package fp.helpDesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class Ping extends JDialog {

  public static void main(String args[]) {
	try {
	  Ping dialog = new Ping();
	  dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	  dialog.setVisible(true);
	}
	catch (Exception e) {
	  e.printStackTrace();
	}
  }
  JPanel panel;
  public Ping() {
	setUndecorated(true);
	setResizable(false);
	setAlwaysOnTop(true);
	final Toolkit tk = Toolkit.getDefaultToolkit();
	Dimension d;
	d=tk.getScreenSize();
	// x and y are the screen width and height minus 20, so the square ends exactly at the corner.
	this.setBounds(d.width-20,d.height-20,20,20);
	getContentPane().setLayout(new BorderLayout());

	super.setFocusableWindowState(false);
	super.setFocusable(false);
	panel = new JPanel();
	panel.setBackground(Color.black);
	getContentPane().add(panel, BorderLayout.CENTER);


  }
  /**
   * Blocks the calling thread for about 1.1 s through the two sleeps.
   */
  public void set() {
	panel.setBackground(Color.GREEN);
	try {
	  Thread.sleep(1000);
	  panel.setBackground(Color.black);
	  Thread.sleep(100);
	  this.setVisible(false);
	}
	catch (InterruptedException e) {
	  e.printStackTrace();
	}
  }

}
