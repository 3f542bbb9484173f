/*
 * Stand-in for library/tightvnc-jviewer.jar, the VNC viewer HelpDesk starts on systems other
 * than Windows. It is not a viewer: it takes HelpDesk's target "HOST::PORT" and hands on to the
 * viewer of Debian's package tightvnc-java (tightvncviewer.VncViewer, on the Class-Path of the
 * jar's manifest), which takes its target as "HOST h PORT p".
 */
public class JViewer
	{
	public static void main(String[] args) throws Exception
	{
	int sep= args[0].indexOf("::");
	String[] target= { "HOST", args[0].substring(0, sep), "PORT", args[0].substring(sep + 2) };
	Class.forName("tightvncviewer.VncViewer").getMethod("main", String[].class).invoke(null, (Object) target);
	}
	}
