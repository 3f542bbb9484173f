/*
 * Drives the helper window end to end: it starts HelpDesk for project W1, finds its frame and
 * reads its private table by reflection. Two Peer clients join. After the first leaves under a
 * sorted view only its row goes, and a double-click on the remaining row must send that client $P
 * with local port 5900, then $S.
 */
package fp.helpDesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HelpDeskTest {

	@Test
	void windowListsTheProjectsClientAndADoubleClickAsksForItsScreen() throws Exception {
		Peer.startServer();
		HelpDesk.main(new String[] { "-aut", "-prj", "W1", "-ip", "127.0.0.1" });
		HelpDesk desk = null;
		// Up to 200 × 50 ms for the frame and its command socket to appear.
		for (int i = 0; i < 200 && (desk == null || desk.socketC == null); i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof HelpDesk) desk = (HelpDesk) f;
			Thread.sleep(50);
		}
		Peer.awaitIdentified(desk.socketC);
		Field field = HelpDesk.class.getDeclaredField("table");
		field.setAccessible(true);
		JTable table = (JTable) field.get(desk);
		// The first row makes the columns, one for each of its '#' fields. A sorted list loses the
		// row of the client that left, and only that one.
		Peer fields = new Peer("$I;W1;ab#x#y;Linux;1.6");
		for (int i = 0; i < 200 && table.getRowCount() == 0; i++)
			Thread.sleep(50);
		assertEquals(3, table.getColumnCount());
		try (Peer client = new Peer("$I;W1;carol_h;Linux;1.6")) {
			for (int i = 0; i < 200 && table.getRowCount() < 2; i++)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				// Two toggles give descending order on column 0, so view and model rows differ
				// when a row is removed.
				table.getRowSorter().toggleSortOrder(0);
				table.getRowSorter().toggleSortOrder(0);
			});
			fields.close();
			for (int i = 0; i < 200 && table.getRowCount() > 1; i++)
				Thread.sleep(50);
			assertEquals("carol_h", table.getValueAt(0, 0));
			SwingUtilities.invokeAndWait(() -> {
				table.setRowSelectionInterval(0, 0);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
						false, MouseEvent.BUTTON1));
			});
			assertNotNull(client.await("$P;"));
			// A second $P is awaited here; its field 2 carries the local VNC port.
			assertEquals("5900", client.await("$P;").split(";")[2]);
			assertNotNull(client.await("$S"));
		}
	}
}
