/*
 * Runs a Swing help-desk window that connects to a command server, lists the assistance requests
 * the server announces, and bridges a local VNC viewer to the server for a chosen request. main
 * turns the command-line flags into static fields and builds the frame on the event thread. The
 * constructor restores settings from HelpDesk.properties, then a background thread calls
 * connect(), which retries until the command socket opens and then calls sendProject() or enables
 * the Send button. sendProject() starts the ReadCommand thread, which owns the object streams and
 * dispatches each incoming "$x;..." string, for example adding or removing table rows or calling
 * startTunnel(). A stream failure leads to restart(), which empties the table through close(true)
 * and connects again.
 */
package fp.helpDesk;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class HelpDesk extends JFrame
	{
	private static final long serialVersionUID= 1L;
	/**
	 * Command connection to the server; connect() replaces it and close() closes it.
	 */
	Socket socketC= null;
	/**
	 * Listening channel on the local port that the launched VNC viewer connects to.
	 */
	ServerSocketChannel tunnel= null;
	/**
	 * Channel from this program to the server's VNC port, opened after the viewer has connected.
	 */
	SocketChannel serverSocket= null;
	private JPanel contentPane;
	/**
	 * Null until sendProject() starts the reader; close() resets it so the next sendProject()
	 * starts a fresh reader on the new socket.
	 */
	private ReadCommand rc= null;
	ByteBuffer buf= ByteBuffer.allocate(255);
	private JTextField textField= null;
	private JList<String> list_= null;
	private JTable table= null;
	JPopupMenu popup= null;
	static String prjName= "";// value of the -prj argument
	/**
	 * Set by -aut: the project field is read-only and the project is sent as soon as the command
	 * socket opens.
	 */
	static boolean auto= false;
	static boolean log= false;
	/**
	 * Set by -dbg: adds the extra checkboxes to the menu and enables the numbered tunnel step
	 * messages.
	 */
	static boolean dbg= false;
	/**
	 * Set by -inf and sent as the third field of every $P message.
	 */
	static boolean inf= false;
	/**
	 * Mirrors the Server Info box; when true, $P is followed by $E.
	 */
	static boolean serverInfo= false;
	static boolean rvnc= false;

	String clientOs= "";
	JButton sendButton= null;
	JTextArea textPane= null;
	/**
	 * Host used both for the command socket and for the VNC connection; -ip replaces it.
	 */
	static String ip= "www.helpdesk-server.example";
	static String ver= "1.6";
	/**
	 * Both streams are created by ReadCommand.run() from socketC, so they stay null until the
	 * reader has run; the listeners test oos before writing.
	 */
	ObjectOutputStream oos;
	ObjectInputStream ois;
	/**
	 * Server-side VNC port; a "$P;<port>" message from the server replaces it.
	 */
	int vncPort= 5502;
	/**
	 * Local port the viewer connects to; startTunnel() reads it again from the vncDesk field
	 * before binding and before launching the viewer.
	 */
	int vncDeskPort= 5902;
	JScrollPane scrollPane_2;
	JPanel statusPanel;
	static JTextArea textArea= new JTextArea();
	/**
	 * Remote VNC port, sent as the third field of $S.
	 */
	JTextField vncClient= new JTextField("5900");
	JTextField vncDesk= new JTextField("5902");
	/**
	 * Key of the last double-clicked row: its non-empty cells joined with underscores.
	 */
	static String idPrj= "";
	JCheckBox debugHelperBox, serverInfoBox, debugClientBox, debugVncBox, debugServerBox;
	JRadioButton tvncButton, rvncButton, uvncButton;
	JSplitPane sp;
	/**
	 * Last divider position kept while the status area is collapsed; it is saved as Divider on
	 * exit.
	 */
	int divider= 100;
	Process process;

	/**
	 * -prj and -ip take the next argument, while -aut, -dbg and -inf are switches and -log
	 * redirects output at once. Parsing has to finish before the frame is built, because the
	 * constructor reads auto, dbg and prjName. For example, "-ip host -aut" sets ip to host and
	 * auto to true.
	 */
	public static void main(String[] args)
	{
	EventQueue.invokeLater(new Runnable()
	{
		public void run()
		{
		try
			{
			// The loop does not skip the value after -prj or -ip; that value is compared against
			// the flags again and matches none of them in the usual case.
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
				else if (args[i].equals("-aut"))
					{
					auto= true;
					}
				else if (args[i].equals("-log"))
					{
					createLog();
					}
				else if (args[i].equals("-dbg"))
					{
					dbg= true;
					}
				else if (args[i].equals("-inf"))
					{
					inf= true;
					}
				}
			HelpDesk frame= new HelpDesk();
			frame.setVisible(true);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	});
	}

	/**
	 * Sends both System.out and System.err to helpDesk.log in the working directory, overwriting
	 * it, so the console copy that println() writes also ends up there.
	 */
	static void createLog()
	{
	try
		{
		log= true;
		PrintStream ps= new PrintStream(new FileOutputStream("helpDesk.log"));
		System.setErr(ps);
		System.setOut(ps);
		}
	catch (Exception ex)
		{
		ex.printStackTrace();
		}
	}

	/**
	 * os.name, read lazily by whichever of isWindows, isLinux or isMacOsX runs first, and cached
	 * afterwards.
	 */
	static String os= null;
	static String processorArc;

	/**
	 * <P>
	 * The method checks the operating system type using "os.name" system property.
	 * <P>
	 * @return true if operating system is Windows, or false otherwise.
	 * @see System#getProperty(String)
	 */
	public static boolean isWindows()
	{
	if (os == null)
		{
		os= System.getProperty("os.name");
		}
	// Locale.ROOT keeps lowercasing independent of the user's locale; under a Turkish locale, for
	// example, "I" would not lower to "i".
	return os.toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/**
	 * <P>
	 * The method checks the operating system type using "os.name" system property.
	 * <P>
	 * @return true if operating system is Linux, or false otherwise.
	 * @see System#getProperty(String)
	 */
	public static boolean isLinux()
	{
	if (os == null)
		{
		os= System.getProperty("os.name");
		}
	return os.toLowerCase(Locale.ROOT).startsWith("linux");
	}

	/**
	 * <P>
	 * The method checks the operating system type using "os.name" system property.
	 * <P>
	 * @return true if operating system is Mac OS X, or false otherwise.
	 * @see System#getProperty(String)
	 */
	public static boolean isMacOsX()
	{
	if (os == null)
		{
		os= System.getProperty("os.name");
		}
	return os.toLowerCase(Locale.ROOT).startsWith("mac os x");
	}

	/**
	 * <P>
	 * The method checks the processor architecture type using "os.arch" system property.
	 * <P>
	 * @return Processor architecture type in upper case.
	 * @see System#getProperty(String)
	 */
	public static String getProcessorArc()
	{
	if (processorArc == null)
		{
		processorArc= System.getProperty("os.arch").toUpperCase();
		}
	return processorArc;
	}

	/**
	 * The method checks the processor architecture type using "os.arch" system property.
	 * <P>
	 * @return true if the processor is 64 bit, or false otherwise.
	 * @see System#getProperty(String)
	 */
	public static boolean is64()
	{
	// For example, "AMD64" and "X86_64" count as 64 bit, while "X86" does not.
	return getProcessorArc().contains("64");
	}

	/**
	 * When Debug Helper is selected, the status panel is shown and the split divider is restored
	 * to the saved position, but never placed above the minimum; for example, with a minimum of 40
	 * a saved 100 gives 100 and a saved 10 gives 40. When Debug Helper is not selected, the
	 * current position is saved, the top is collapsed to 40 pixels with no drag handle, and the
	 * status panel is hidden.
	 */
	public void updateStatus()
		{
		boolean helperDebug= debugHelperBox.isSelected();
		if (helperDebug)
			{
			boolean visible= debugHelperBox.isSelected() || serverInfoBox.isSelected()
				|| debugClientBox.isSelected() || debugVncBox.isSelected();
			statusPanel.setVisible(visible);
			if (visible)
				{
				int min= sp.getMinimumDividerLocation();
				if (divider > min)
					{
					sp.setDividerLocation(divider);
					}
				else
					{
					sp.setDividerLocation(min);
					}
				sp.setDividerSize(5);
				}
			else
				{
				divider= sp.getDividerLocation();
				sp.setDividerLocation(0);
				sp.setDividerSize(0);
				}
			}
		else
			{
			// getDividerLocation() returns -1 before the split pane is laid out, so only a real
			// position overwrites the restored divider.
			if (sp.getDividerLocation() != -1)
				{
				divider= sp.getDividerLocation();
				}
			sp.setDividerLocation(40);
			sp.setDividerSize(0);
			statusPanel.setVisible(false);
			}
		// serverInfoBox, debugVncBox and debugServerBox are added to the panel only with -dbg, so
		// showing them has no effect otherwise.
		serverInfoBox.setVisible(helperDebug);
		debugClientBox.setVisible(helperDebug);
		debugVncBox.setVisible(helperDebug);
		debugServerBox.setVisible(helperDebug);
		}

	public HelpDesk()
	{
	// On close, the checkbox states, the viewer choice and the divider are written to
	// HelpDesk.properties before exiting; the constructor reads the same keys back.
	addWindowListener(new WindowAdapter()
	{
		@Override
		public void windowClosing(WindowEvent arg0)
		{
		try
			{
			OutputStream out= new FileOutputStream("HelpDesk.properties");
			Properties prop= new Properties();
			prop.setProperty("HelperInfo", debugHelperBox.isSelected() + "");
			prop.setProperty("ServerInfo", serverInfoBox.isSelected() + "");
			prop.setProperty("ProjectInfo", debugClientBox.isSelected() + "");
			prop.setProperty("ProjectVncInfo", debugVncBox.isSelected() + "");
			prop.setProperty("ProjectDbgServer", debugServerBox.isSelected() + "");
			prop.setProperty("Divider", sp.getDividerLocation() + "");
			prop.setProperty("Rvnc", rvncButton.isSelected() + "");
			prop.setProperty("Uvnc", uvncButton.isSelected() + "");
			prop.setProperty("Tvnc", tvncButton.isSelected() + "");
			prop.store(out, "");
			out.close();
			}
		catch (Exception e2)
			{
			e2.printStackTrace();
			}
		System.exit(0);
		}
	});
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setTitle("Server Assistenza");
	setBounds(100, 100, 519, 500);
	contentPane= new JPanel();
	contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
	contentPane.setLayout(new BorderLayout(0, 0));
	setContentPane(contentPane);
	JPanel listPanel= new JPanel();
	listPanel.setLayout(new BorderLayout(0, 0));
	sp= new JSplitPane();
	sp.setOrientation(JSplitPane.VERTICAL_SPLIT);
	contentPane.add(sp, BorderLayout.CENTER);
	sp.add(listPanel, JSplitPane.BOTTOM);
	JLabel hintLabel= new JLabel("<html>Wait for the project to be watched in the list and select it with double click. The project to be watched will be on the list only after requesting assistance. To request assistance from a project, press the \"Assistance Request\" button.</html>");
	listPanel.add(hintLabel, BorderLayout.SOUTH);
	popup= new JPopupMenu();
	JMenuItem close= new JMenuItem("Close");
	close.addActionListener(new CloseAction(this));
	popup.add(close);
	JPanel topPanel= new JPanel();
	sp.add(topPanel, JSplitPane.TOP);
	topPanel.setLayout(new BorderLayout(0, 0));
	debugHelperBox= new JCheckBox("Debug Helper");
	debugHelperBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent arg0)
		{
		updateStatus();
		}
	});
	serverInfoBox= new JCheckBox("Server Info");
	serverInfoBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		// Sends $P again and waits a second before $E, the same order sendProject() uses, so the
		// server receives the project before the info request.
		try
			{
			serverInfo= serverInfoBox.isSelected();
			if (oos != null)
				{
				oos.writeObject("$P;" + textField.getText() + ";" + inf);
				Thread.sleep(1000);
				if (serverInfo)
					{
					oos.writeObject("$E");
					}
				}
			updateStatus();
			}
		catch (Exception e1)
			{}
		}
	});
	debugClientBox= new JCheckBox("Debug Client");
	debugClientBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		try
			{
			updateStatus();
			if (oos != null)
				{
				// $d carries the Debug Client state; $f and $B carry the VNC-starter and server
				// debug states in the same form.
				oos.writeObject("$d;" + debugClientBox.isSelected());
				}
			}
		catch (Exception e1)
			{}
		}
	});
	debugVncBox= new JCheckBox("Debug Vnc starter");
	debugVncBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		try
			{
			updateStatus();
			if (oos != null)
				{
				oos.writeObject("$f;" + debugVncBox.isSelected());
				}
			}
		catch (Exception e1)
			{}
		}
	});
	debugServerBox= new JCheckBox("Debug Server on/off");
	debugServerBox.addActionListener(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		try
			{
			if (oos != null)
				{
				oos.writeObject("$B;" + debugServerBox.isSelected());
				}
			}
		catch (Exception e1)
			{}
		}
	});
	rvncButton= new JRadioButton("RVNC");
	uvncButton= new JRadioButton("UVNC");
	tvncButton= new JRadioButton("TVNC");
	// The group allows at most one viewer choice; with none selected, Windows falls through to
	// tvnviewer.
	ButtonGroup group= new ButtonGroup();
	group.add(tvncButton);
	group.add(uvncButton);
	group.add(rvncButton);
	JPanel menuHor1= new JPanel();
	JPanel menuHor2= new JPanel();
	JPanel menuVert= new JPanel();
	GridLayout gl= new GridLayout(0, 1);
	menuVert.setLayout(gl);
	FlowLayout fl= new FlowLayout();
	fl.setAlignment(FlowLayout.LEFT);
	FlowLayout fl2= new FlowLayout();
	fl2.setAlignment(FlowLayout.LEFT);
	menuHor1.setLayout(fl);
	menuHor2.setLayout(fl2);
	menuHor2.add(new JLabel("Remote VNC Port:"));
	menuHor2.add(vncClient);
	menuHor2.add(new JLabel("                   Local VNC Port:"));
	menuHor2.add(vncDesk);
	menuHor1.add(debugHelperBox);
	if (dbg) menuHor1.add(serverInfoBox);
	menuHor1.add(debugClientBox);
	if (dbg) menuHor1.add(debugVncBox);
	if (dbg) menuHor1.add(debugServerBox);
	menuHor1.add(tvncButton);
	menuHor1.add(rvncButton);
	menuHor1.add(uvncButton);
	menuVert.add(menuHor1);
	menuVert.add(menuHor2);
	contentPane.add(menuVert, BorderLayout.NORTH);
	// A missing or unreadable file lands in the catch and the defaults stay. Each flag becomes
	// true only for the text "true", ignoring case, and an unparsable Divider value also ends in
	// the catch, leaving divider at 100.
	try
		{
		InputStream is= new FileInputStream("HelpDesk.properties");
		Properties prop= new Properties();
		prop.load(is);
		debugHelperBox.setSelected(new Boolean(prop.getProperty("HelperInfo", "false")));
		serverInfo= new Boolean(prop.getProperty("ServerInfo", "false"));
		serverInfoBox.setSelected(serverInfo);
		debugClientBox.setSelected(new Boolean(prop.getProperty("ProjectInfo", "false")));
		debugVncBox.setSelected(new Boolean(prop.getProperty("ProjectVncInfo", "false")));
		debugServerBox.setSelected(new Boolean(prop.getProperty("ProjectDbgServer", "false")));
		rvncButton.setSelected(new Boolean(prop.getProperty("Rvnc", "false")));
		uvncButton.setSelected(new Boolean(prop.getProperty("Uvnc", "false")));
		tvncButton.setSelected(new Boolean(prop.getProperty("Tvnc", "false")));
		vncClient.setText(prop.getProperty("vnc", "5900"));
		divider= new Integer(prop.getProperty("Divider", "100"));
		is.close();
		}
	catch (Exception e1)
		{
		e1.printStackTrace();
		}
	// In manual mode the project name can be edited, and Send stays disabled until connect() has
	// opened the command socket.
	if (auto == false)
		{
		JPanel panel= new JPanel();
		FlowLayout flowLayout= (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		topPanel.add(panel, BorderLayout.NORTH);
		textField= new JTextField(prjName);
		panel.add(textField);
		textField.setColumns(30);
		sendButton= new JButton("Send...");
		panel.add(sendButton);
		sendButton.setEnabled(false);
		sendButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
			sendProject();
			}
		});
		}
	else
		{
		// In automatic mode the field only shows the -prj value, and connect() sends it itself.
		textField= new JTextField(prjName);
		topPanel.add(textField, BorderLayout.NORTH);
		textField.setEditable(false);
		}
	statusPanel= new JPanel();
	statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
	topPanel.add(statusPanel, BorderLayout.CENTER);
	statusPanel.setLayout(new BorderLayout(0, 0));
	JScrollPane statusScroll= new JScrollPane();
	statusPanel.add(statusScroll, BorderLayout.CENTER);
	// This must run after statusPanel exists, because updateStatus() uses it together with sp and the
	// checkboxes.
	updateStatus();
	textPane= new JTextArea();
	textPane.setRows(3);
	statusScroll.setViewportView(textPane);
	JPanel panel= new JPanel();
	panel.setBorder(new TitledBorder(null, "Assistances List", TitledBorder.LEADING, TitledBorder.TOP, null, null));
	listPanel.add(panel, BorderLayout.CENTER);
	panel.setLayout(new BorderLayout(0, 0));
	JScrollPane scrollPane= new JScrollPane();
	panel.add(scrollPane, BorderLayout.CENTER);
	table= new JTable();
	table.setAutoCreateRowSorter(true);
	// Removing the default editor stops a double click from opening a cell editor, so the click
	// reaches the listener below.
	table.setDefaultEditor(Object.class, null);
	table.addMouseListener(new MouseAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
		if (e.getClickCount() == 2)
			{
			try
				{
				// The selected row and getValueAt() both use view indexes, so the key matches what
				// is shown even when the table is sorted. Empty cells are skipped, and an
				// underscore goes before every kept cell after column 0; for example, cells "A1",
				// "x", "", "y" give "A1_x_y".
				int i= table.getSelectedRow();
				HelpDesk.idPrj= "";
				int col= table.getColumnCount();
				for (int j= 0; j < col; j++)
					{
					String val= (String) table.getValueAt(i, j);
					if (val != null && val.length() > 0)
						{
						if (j > 0)
							{
							HelpDesk.idPrj+= "_";
							}
						HelpDesk.idPrj+= val;
						}
					}
				if (debugHelperBox.isSelected()) println("(5) Start Help request $S;idPrj -> Server");
				oos.writeObject("$S;" + idPrj + ";" + vncClient.getText());
				}
			catch (IOException e1)
				{
				e1.printStackTrace();
				}
			}
		else if (e.getButton() == MouseEvent.BUTTON3)
			{// right button
			Point p= e.getPoint();
			popup.show(e.getComponent(), p.x, p.y);
			}
		}
	});
	scrollPane.setViewportView(table);
	if (debugHelperBox.isSelected()) println("(1) Start Helper ver:" + ver + "  prj:" + prjName + "  ip:" + ip + "  aut:" + auto
		+ "  log:" + log + "  dbg:" + dbg);
	// The constructor runs on the event thread, so connect() and its retry loop run on a separate
	// thread to keep the window responsive.
	new Thread()
	{
		public void run()
		{
		setVisible(true);
		connect();
		}
	}.start();
	}

	/**
	 * Does nothing if the project name is empty or no command socket exists. The reader is started
	 * only once per connection, and the 500 ms pause gives it time to create oos before the writes
	 * below. The debug flags go first, then "$P;<name>;<inf>;<ver>", for example
	 * "$P;demo;false;1.6", and finally $E when serverInfo is set.
	 */
	public void sendProject()
	{
	if (textField.getText().length() == 0) return;
	if (socketC == null) return;
	if (debugHelperBox.isSelected()) println("(4) Wait client...");
	if (rc == null) rc= new ReadCommand(this);
	try
		{
		Thread.sleep(500);
		}
	catch (InterruptedException e1)
		{
		e1.printStackTrace();
		}
	try
		{
		oos.writeObject("$d;" + debugClientBox.isSelected());
		Thread.sleep(100);
		oos.writeObject("$f;" + debugVncBox.isSelected());
		Thread.sleep(100);
		oos.writeObject("$B;" + debugServerBox.isSelected());
		Thread.sleep(100);
		oos.writeObject("$P;" + textField.getText() + ";" + inf + ";" + ver);
		Thread.sleep(500);
		if (serverInfo) oos.writeObject("$E");
		}
	catch (Exception e)
		{
		e.printStackTrace();
		}
	}

	/**
	 * Closes the connection and reconnects; the reader calls it on R and Z messages and after any
	 * stream failure.
	 */
	public void restart()
	{
	try
		{
		close(true);
		}
	catch (IOException e)
		{
		e.printStackTrace();
		}
	}

	/**
	 * Appended to every message, so lines end with minutes and seconds only, for example "Closed
	 * connection....  07:42".
	 */
	DateFormat df= new SimpleDateFormat("  mm:ss");

	public void print(String msg)
	{
	msg= msg + df.format(new Date());
	textPane.append(msg);
	// Moving the caret to the end keeps the newest text scrolled into view.
	textPane.setCaretPosition(textPane.getDocument().getLength());
	System.out.print(msg);
	}

	public void println(String msg)
	{
	msg= msg + df.format(new Date());
	textPane.append(msg + "\n");
	textPane.setCaretPosition(textPane.getDocument().getLength());
	System.out.println(msg);
	}

	boolean closing= false;
	int colSorted= -1;
	SortOrder sortOrder;

	boolean toggleSorted= false;

	/**
	 * closing stops a second close() from running while one is in progress, for example when
	 * the reader thread and another caller both restart.
	 */
	public void close(boolean reconnect) throws IOException
	{
	// With reconnect set, connect() runs before closing is cleared, so until the new socket opens,
	// further close() calls return at once.
	if (closing) return;
	closing= true;
	if (!socketC.isClosed()) socketC.close();
	if (tunnel != null && !tunnel.socket().isClosed()) tunnel.socket().close();
	if (serverSocket != null && !serverSocket.socket().isClosed()) serverSocket.socket().close();
	rc= null;
	if (debugHelperBox.isSelected()) println("Closed connection....");
	try
		{
		Thread.sleep(100);
		if (isWindows())
			{
			Runtime rt= Runtime.getRuntime();
			// On Windows, any running tvnviewer.exe is forcibly ended; waitFor() blocks until
			// taskkill has finished.
			Process pr= rt.exec("cmd /C TaskKill /F /IM tvnviewer.exe".split(" "));
			pr.waitFor();
			Thread.sleep(100);
			}
		}
	catch (InterruptedException e)
		{
		e.printStackTrace();
		}
	// remember the sort column so it can be restored when rows come back
	int row= table.getRowCount();
	if (row > 0)
		{
		// Only the first sort key is kept. colSorted becomes -1 when the table was unsorted, and
		// stays unchanged when the table was already empty.
		List<? extends RowSorter.SortKey> sk= table.getRowSorter().getSortKeys();
		colSorted= -1;
		if (!sk.isEmpty())
			{
			colSorted= sk.get(0).getColumn();
			sortOrder= sk.get(0).getSortOrder();
			}
		}
	// Rows, then columns, are removed, and the model is replaced, so the next H message starts
	// from zero columns and rebuilds the headers.
	while (table.getRowCount() > 0)
		{
		((DefaultTableModel) table.getModel()).removeRow(0);
		}
	while (table.getColumnCount() > 0)
		{
		table.getColumnModel().removeColumn(table.getColumnModel().getColumn(0));
		}
	table.setModel(new DefaultTableModel(0, 0));
	if (reconnect) connect();
	closing= false;
	}

	boolean connecting= false;

	/**
	 * Repeats until a command socket opens, waiting 500 ms after each failed attempt; with an
	 * unreachable server it keeps retrying. connecting is set during an attempt and cleared after
	 * success or failure. On success, automatic mode sends the project after 500 ms, while manual
	 * mode enables Send.
	 */
	public void connect()
	{
	boolean exit= false;
	boolean first= true;
	while (exit == false)
		{
		try
			{
			if (connecting == false)
				{
				connecting= true;
				// connessione con il server sulla porta comandi.
				if (first && debugHelperBox.isSelected()) println("(2) Wait server connection...");
				first= false;
				// The host name is resolved again on each attempt.
				InetAddress u= InetAddress.getByName(ip);
				// The port is the command port constant from Server.
				socketC= new Socket(u.getHostAddress(), Server.cmdPort);
				socketC.setTcpNoDelay(true);
				if (debugHelperBox.isSelected()) println("(3) Server is OK, HelpDesk ready.");
				exit= true;
				if (auto)
					{
					// start project on server.
					try
						{
						Thread.sleep(500);
						}
					catch (InterruptedException e)
						{}
					sendProject();
					}
				else
					{
					sendButton.setEnabled(true);
					}
				connecting= false;
				}
			}
		catch (Exception e)
			{
			try
				{
				Thread.sleep(500);
				}
			catch (Exception e1)
				{}
			exit= false;
			connecting= false;
			}
		}
	}

	/**
	 * Builds the row key from every column of the selected row, empty cells included, and sends it
	 * as "$R;<key>"; for example, "A1", "x", "" give "A1_x_", unlike the double-click key, which
	 * drops empty cells.
	 */
	public void closeClient()
	{
	try
		{
		int tot= table.getColumnCount();
		int row= table.getSelectedRow();
		String data= "";
		for (int i= 0; i < tot; i++)
			{
			if (i > 0)
				{
				data+= "_";
				}
			data+= table.getValueAt(row, i);
			}
		oos.writeObject("$R;" + data);
		}
	catch (IOException e)
		{
		e.printStackTrace();
		}
	}

	/**
	 * Reader thread for one command connection, started by its own constructor; it captures
	 * socketC at creation and works on the outer frame's fields both directly and through adaptee.
	 */
	class ReadCommand extends Thread
	{
	HelpDesk adaptee;
	Socket socket= null;
	int counter= 0;
	float time= 0;
	float t= 0;
	long delay= 0;

	public ReadCommand(HelpDesk adaptee)
		{
		this.adaptee= adaptee;
		socket= adaptee.socketC;
		setName("ReadCommand");
		start();
		}

	public void run()
		{
		try
			{
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header; if both sides opened input first, each
			// would wait for the other.
			oos= new ObjectOutputStream(socket.getOutputStream());
			ois= new ObjectInputStream(socket.getInputStream());
			// Only String objects are accepted. A null class means a limit check rather than a
			// class, so it is left undecided; any other class is rejected, the read fails, and the
			// catch below restarts the connection.
			ois.setObjectInputFilter(info ->
			{
				Class<?> c= info.serialClass();
				if (c == null)
					{
					return ObjectInputFilter.Status.UNDECIDED;
					}
				return c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
			});
			while (true)
				{
				String[] arg= null;
				Object o= ois.readObject();
				if (o instanceof String)
					{
					String line= (String) o;
					if (line != null)
						{
						arg= line.split(";");
						// Only messages whose first field is "$" followed by at least one
						// character are handled; that second character picks the action, and
						// unknown letters are ignored.
						if (arg != null && arg.length > 0 && arg[0] != null && arg[0].length() > 0
							&& arg[0].charAt(0) == '$' && arg[0].length() > 1)
							{
							switch (arg[0].charAt(1))
								{
								case 'P':
									{// get port vnc
									// For example, "$P;5502" sets vncPort to 5502; a non-numeric
									// value throws and leads to a restart.
									vncPort= new Integer(arg[1]);
									}
								break;
								case 'H':
									{
									// The first two characters are kept aside before splitting on
									// '#', so they are never treated as separators. For example,
									// "AB1#Win#pc" gives "AB1", "Win", "pc", and "#A1#x" gives
									// "#A1", "x".
									String header= arg[1].substring(0, 2);
									String[] data= arg[1].substring(2).split("#");
									data[0]= header + data[0];
									int tot= table.getRowCount();
									int col= table.getColumnCount();
									int i= 0;
									// A row whose first column already equals the key is not added
									// again.
									for (i= 0; i < tot; i++)
										{
										String value= (String) table.getValueAt(i, 0);
										if (data[0].equals(value))
											{
											break;
											}
										}
									if (i == tot)
										{
										DefaultTableModel dtm= (DefaultTableModel) adaptee.table.getModel();
										// Columns are created only while the table is still empty.
										// For example, with no columns and three fields, the
										// headers become ID, info0 and info1.
										if (data.length >= col)
											{
											if (i == 0)
												{
												if (col == 0)
													{
													dtm.addColumn("ID");
													}
												while (data.length > table.getColumnCount())
													dtm.addColumn("info" + col++);
												}
											}
										// DefaultTableModel cuts a row down to the column count or
										// pads it with nulls.
										dtm.addRow(data);
										adaptee.table.validate();
										}
									// One toggle sorts ascending and a second toggle sorts
									// descending, which restores the order saved by close();
									// colSorted is then cleared so this happens only once.
									if (adaptee.colSorted != -1)
										{
										adaptee.table.getRowSorter().toggleSortOrder(adaptee.colSorted);
										if (adaptee.sortOrder == SortOrder.DESCENDING)
											{
											adaptee.table.getRowSorter().toggleSortOrder(adaptee.colSorted);
											}
										adaptee.colSorted= -1;
										}
									}
								break;
								case 'I':
									{
									if (arg.length > 1)
										{
										String header= arg[1].substring(0, 2);
										String[] data= arg[1].substring(2).split("#");
										data[0]= header + data[0];
										int tot= table.getRowCount();
										int i= 0;
										for (i= 0; i < tot; i++)
											{
											String value= (String) table.getValueAt(i, 0);
											if (data[0].equals(value))
												{
												break;
												}
											}
										if (i != tot)
											{
											DefaultTableModel dtm= (DefaultTableModel) adaptee.table.getModel();
											// i is a view index taken from getValueAt(), while
											// removeRow() needs a model index, hence the
											// conversion.
											dtm.removeRow(table.convertRowIndexToModel(i));
											adaptee.table.validate();
											}
										}
									else System.out.println("arrivo di una richiesta di rimozione help INCOMPLETA");
									}
								break;
								case 'R':
									{
									adaptee.restart();
									}
								break;
								case 'A':
									{
									adaptee.println(">> " + arg[1]);
									}
								break;
								case 'E':
									{
									// Every line of the third field gets a ">> " prefix; for
									// example, "a\nb" is printed as ">> ", ">> a", ">> b" on three
									// lines.
									arg[2]= "\n" + arg[2];
									arg[2]= arg[2].replace("\n", "\n>> ");
									adaptee.println(">> " + arg[2]);
									}
								break;
								case 'Z':
								adaptee.restart();
								break;
								// The tunnel runs on its own thread so this loop keeps reading
								// commands while the viewer starts.
								case 'S':
									{
									clientOs= arg[1];
									if (dbg && debugHelperBox.isSelected()) println("(6) Start VNC from server");
									// start a view vnc
									new Thread()
									{
										public void run()
										{
										try
											{
											startTunnel();
											}
										catch (IOException e)
											{
											e.printStackTrace();
											}
										catch (InterruptedException e)
											{
											e.printStackTrace();
											}
										}
									}.start();
									}
								break;
								case 'T':
									{
									// A T message is answered with "$T;".
									adaptee.oos.writeObject("$T;");
									}
								break;
								}
							}
						}
					}
				}
			}
		catch (Exception ex)
			{
			try
				{
				adaptee.restart();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}

	/**
	 * Written by the bind thread and polled by the thread running startTunnel(); volatile makes
	 * the write visible to the poller.
	 */
	volatile boolean serverReady= false;

	/**
	 * Start VNC View from Server
	 * <p>
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void startTunnel() throws IOException, InterruptedException
		{
		if (dbg && debugHelperBox.isSelected()) println("*************   Start Helper Tunnel   *************");
		serverReady= false;
		Thread bind= new Thread()
		{
			public void run()
				{
				SocketChannel vncSocket= null;
				try
					{
					vncDeskPort= Integer.parseInt(vncDesk.getText());
					if (dbg && debugHelperBox.isSelected())
						println("(7) Create server socket for VNC port:" + vncDeskPort + " ... ");
					tunnel= ServerSocketChannel.open();
					// Arguments 0, 1 and 2 give bandwidth the highest relative weight, then
					// latency, then connection time.
					tunnel.socket().setPerformancePreferences(0, 1, 2);
					tunnel.socket().bind(new InetSocketAddress(vncDeskPort));
					tunnel.configureBlocking(true);
					serverReady= true;
					// Wait vnc client.
					vncSocket= tunnel.accept();
					if (dbg && debugHelperBox.isSelected()) println("(9) OK connected to VNC" + vncSocket.getRemoteAddress());
					serverSocket= SocketChannel.open();
					serverSocket.socket().setTcpNoDelay(true);
					serverSocket.socket().setPerformancePreferences(0, 1, 2);
					serverSocket.socket().connect(new InetSocketAddress(ip, vncPort));
					if (dbg && debugHelperBox.isSelected()) println("(10) OK Connected to server port:" + vncPort);
					new Tunnel(vncSocket, serverSocket, adaptee);
					new Tunnel(serverSocket, vncSocket, adaptee);
					if (dbg && debugHelperBox.isSelected()) println("*************   Finish Start Helper Tunnel   *************");
					}
				catch (Exception e)
					{
					println("ERROR HelpDesk :" + e.getMessage());
					e.printStackTrace();
					// On failure, the viewer's channel and the listening port are closed, then a
					// connection to the server's VNC port is opened and closed straight away.
					try
						{
						// close by force, the viewer's channel and the local port too.
						if (vncSocket != null)
							{
							vncSocket.close();
							tunnel.close();
							}
						serverSocket= SocketChannel.open();
						serverSocket.socket().setTcpNoDelay(true);
						serverSocket.socket().setPerformancePreferences(0, 1, 2);
						serverSocket.socket().connect(new InetSocketAddress(ip, vncPort));
						serverSocket.socket().close();
						}
					catch (Exception e1)
						{}
					}
				}
		};
		bind.start();
		// This busy-waits in 10 ms steps for the bind above, and gives up if it failed.
		while (serverReady == false)
			{
			// If the bind thread ended before setting serverReady, for example because the port
			// was busy or not a number, no viewer is launched.
			if (!bind.isAlive()) return;
			Thread.sleep(10);
			}
		ProcessBuilder pb= null;
		vncDeskPort= Integer.parseInt(vncDesk.getText());
		if (HelpDesk.isWindows())
			{
			if (adaptee.rvncButton.isSelected())
				{
				if (HelpDesk.is64())
					{
					pb= new ProcessBuilder("cmd", "/C", "Sys\\Windows\\x64\\rvnviewer.exe",
						"127.0.0.1::" + vncDeskPort);
					}
				else
					{
					pb= new ProcessBuilder("cmd", "/C", "Sys\\Windows\\x86\\rvnviewer.exe",
						"127.0.0.1::" + vncDeskPort);
					}
				}
			else if (adaptee.uvncButton.isSelected())
				{
				if (HelpDesk.is64())
					{
					pb= new ProcessBuilder("cmd", "/C", "Sys\\Windows\\x64\\uvncviewer.exe", "-config",
						"Sys\\Windows\\x64\\options.vnc", "-connect", "127.0.0.1::" + vncDeskPort);
					}
				else
					{
					pb= new ProcessBuilder("cmd", "/C", "Sys\\Windows\\x86\\uvncviewer.exe", "-config",
						"Sys\\Windows\\x86\\options.vnc", "-connect", "127.0.0.1::" + vncDeskPort);
					}
				}
			else
				{
				// tvnviewer
				if (HelpDesk.is64())
					{
					pb= new ProcessBuilder("cmd", "/C", "sys\\windows\\x64\\tvnviewer.exe",
						"127.0.0.1::" + vncDeskPort);
					}
				else
					{
					pb= new ProcessBuilder("cmd", "/C", "sys\\windows\\x86\\tvnviewer.exe",
						"127.0.0.1::" + vncDeskPort);
					}
				}
			}
		else
			{
			// Other system then Windows
			String home= System.getProperty("java.home");
			// Outside Windows, the Java viewer jar runs on the same Java installation as this
			// program.
			pb= new ProcessBuilder(home + "/bin/java", "-jar", "./library/tightvnc-jviewer.jar",
				"127.0.0.1::" + vncDeskPort);
			}
		if (dbg)
			{
			if (debugHelperBox.isSelected()) println("(8) Start VNC Viewer port:" + vncDeskPort);
			System.out.println("(8) " + pb.command());
			}
		adaptee.process= pb.start();
		// The viewer's output is followed on a separate thread so startTunnel() can return.
		new Thread()
		{
			public void run()
				{
				try
					{
					traceProcess(adaptee.process, null);
					}
				catch (IOException e)
					{
					e.printStackTrace();
					}
				}
		}.start();
		}

	/**
	 * Polls both streams with ready() so neither read blocks, echoing each chunk of up to 1024
	 * characters to the status area when Debug Helper is on. After a pass that reads nothing,
	 * exitValue() either ends the loop or, while the process still runs, throws, which leads to a
	 * 100 ms sleep. An interrupt during that sleep destroys the process and throws IOException.
	 */
	public void traceProcess(Process process, String charset) throws IOException
		{
		StringBuffer output= new StringBuffer();
		StringBuffer error= new StringBuffer();
		Reader stdout;
		Reader stderr;
		// Without a charset the readers use the platform default encoding.
		if (charset == null)
			{
			stdout= new InputStreamReader(process.getInputStream());
			stderr= new InputStreamReader(process.getErrorStream());
			}
		else
			{
			stdout= new InputStreamReader(process.getInputStream(), charset);
			stderr= new InputStreamReader(process.getErrorStream(), charset);
			}
		char[] buffer= new char[1024];
		boolean done= false;
		boolean stdoutclosed= false;
		boolean stderrclosed= false;
		while (!done)
			{
			boolean readSomething= false;
			if (!stdoutclosed && stdout.ready())
				{
				readSomething= true;
				int read= stdout.read(buffer, 0, buffer.length);
				if (read < 0)
					{
					readSomething= true;
					stdoutclosed= true;
					}
				else if (read > 0)
					{
					readSomething= true;
					// Each buffer keeps only the latest chunk, which is printed and then replaced.
					output.delete(0, output.length());
					output.append(buffer, 0, read);
					if (debugHelperBox.isSelected()) println(output.toString());
					}
				}
			if (!stderrclosed && stderr.ready())
				{
				int read= stderr.read(buffer, 0, buffer.length);
				if (read < 0)
					{
					readSomething= true;
					stderrclosed= true;
					}
				else if (read > 0)
					{
					readSomething= true;
					error.delete(0, error.length());
					error.append(buffer, 0, read);
					if (debugHelperBox.isSelected()) println(error.toString());
					}
				}
			if (!readSomething)
				{
				try
					{
					if (debugHelperBox.isSelected()) println("ExitStatus:" + process.exitValue());
					done= true;
					}
				catch (IllegalThreadStateException itx)
					{
					try
						{
						Thread.sleep(100);
						}
					catch (InterruptedException ix)
						{
						process.destroy();
						throw new IOException("Interrupted - processes killed");
						}
					}
				}
			}

		}
	}
	}
