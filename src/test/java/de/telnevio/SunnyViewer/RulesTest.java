/*
 * Checks the applet's rules in isolation, without the server or a shown frame. The tests cover
 * Channel's bounded sample buffer and status names, the byte layout SDCMessage writes and reads,
 * Tools' parameter parsing, HighlightFilter's colour shift, ViewerGrid's load colours and zoom
 * view, and ViewerDiagram's time step. Objects are built directly; AppletPage serves only as a
 * stub where parameters are needed, and its open() is never called.
 */
package de.telnevio.SunnyViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class RulesTest {
	@Test
	public void channelKeepsTheNewestSamplesAndNamesItsStatus() {
		Channel c = new Channel();
		assertEquals("---", c.getStatusText(c.getLastValue()));
		// A second sample at the same time 10 is not added: the count stays 1 and the last value
		// stays 1.
		c.setValue(10, 1);
		c.setValue(10, 2);
		assertEquals(1, c.getValCnt());
		assertEquals(1, c.getLastValue(), 0);
		// That makes 101 samples in all; with the oldest kept time now 11, only the one at time 10
		// was dropped.
		for (int t = 11; t <= 110; t++)
			c.setValue(t, t);
		assertEquals(Channel.BUF_SIZE, c.getValCnt());
		assertEquals(11, c.getTimeValues()[0]);
		assertEquals(110, c.getLastTime());
		// Without status texts, any value reads "---".
		assertEquals("---", c.getStatusText(1));

		c.setStatusTexts("Stop,MPP,Fault");
		// 1.7 is truncated to index 1, giving "MPP". Index 3 lies past the three names and gives
		// "(unknown)"; INVAL_FLOAT gives "---".
		assertEquals("MPP", c.getStatusText(1.7f));
		assertEquals("(unknown)", c.getStatusText(3));
		assertEquals("---", c.getStatusText(Channel.INVAL_FLOAT));
	}

	@Test
	public void messagesPadCutAndReadBigEndian() throws Exception {
		AppletPage page = new AppletPage();
		page.applet.setStub(page);
		TCPStream stream = (TCPStream) TCPStream.getInstance(page.applet);

		// Header layout, big-endian: length (short), client ID (short), a 1, command, error code
		// and reserve byte, 8 bytes in all.
		TCPStream.SDCMessage out = stream.new SDCMessage(TCPStream.MSG_INIT_CONNECTION, 7, null);
		// "abc" is padded with zeros to 16 bytes; the 21-character name below is cut to its first
		// 15.
		out.add("abc", 16);
		out.add("Channel-Name-Too-Long", 15);
		out.setReserveByte((byte) 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.sendTo(new DataOutputStream(bytes));
		byte[] sent = bytes.toByteArray();
		// 8 + 16 + 15 = 39, which is also the length written in the first two bytes.
		assertEquals(8 + 16 + 15, sent.length);
		assertArrayEquals(new byte[] { 0, 39, 0, 7, 1, 1, 0, 1, 'a', 'b', 'c', 0 }, java.util.Arrays.copyOf(sent, 12));
		assertEquals("Channel-Name-To", new String(sent, 24, 15));

		// Header: length 33, client 5, a 1, command 3, error -2, reserve 1. The 25 content bytes
		// are int -2, long 0x1FFFFFFFF, double 1.5 (0x3FF8 followed by zeros), short -2 and "ok"
		// with its terminating zero.
		byte[] in = { 0, 33, 0, 5, 1, 3, -2, 1,
				-1, -1, -1, -2,
				0, 0, 0, 1, -1, -1, -1, -1,
				0x3F, (byte) 0xF8, 0, 0, 0, 0, 0, 0,
				-1, -2, 'o', 'k', 0 };
		TCPStream.SDCMessage msg = stream.new SDCMessage();
		msg.readFrom(new DataInputStream(new ByteArrayInputStream(in)));
		assertEquals(5, msg.getClientID());
		assertEquals(3, msg.getCmd());
		assertEquals(-2, msg.getErrorCode());
		assertEquals(25, msg.getContentSize());
		assertEquals(-2, msg.removeInt());
		assertEquals(0x1FFFFFFFFL, msg.removeLong());
		assertEquals(1.5, msg.removeDouble(), 0);
		assertEquals(-2, msg.removeShort());
		assertEquals("ok", msg.removeString(3));
		// All 25 content bytes have been read, so removeByte gives 0 rather than throwing.
		assertEquals(0, msg.removeByte());
	}

	@Test
	public void toolsReadColoursNumbersAndOnlyOneAsTrue() throws Exception {
		AppletPage page = new AppletPage("c1", "#FF8000", "c2", "#GG0000", "c3", "red",
				"i1", "42", "i2", "4x", "b1", "1", "b2", "2", "b3", "Y");
		page.applet.setStub(page);
		// Only "#RRGGBB" hex is read. Bad hex digits, colour names and a missing parameter all
		// give the default.
		assertEquals(new Color(255, 128, 0), Tools.readColorParameter(page.applet, "c1", Color.blue));
		assertEquals(Color.blue, Tools.readColorParameter(page.applet, "c2", Color.blue));
		assertEquals(Color.blue, Tools.readColorParameter(page.applet, "c3", Color.blue));
		assertEquals(Color.blue, Tools.readColorParameter(page.applet, "c4", Color.blue));
		assertEquals(42, Tools.readIntParameter(page.applet, "i1", 7));
		assertEquals(7, Tools.readIntParameter(page.applet, "i2", 7));
		// "2" reads false even with a default of true, "Y" reads true, and a missing name gives
		// the default.
		assertTrue(Tools.readBoolParameter(page.applet, "b1", false));
		assertFalse(Tools.readBoolParameter(page.applet, "b2", true));
		assertTrue(Tools.readBoolParameter(page.applet, "b3", true));
		assertTrue(Tools.readBoolParameter(page.applet, "b4", true));
	}

	@Test
	public void highlightFilterMovesRgbTowardWhiteOrBlackInsideItsBox() {
		// 0x64 is 100. Toward white by 20 gives 100 + 155 * 0.2 = 131 (0x83); toward black gives
		// 100 * 0.8 = 80 (0x50). Alpha 0x80 is kept.
		assertEquals(0x80838383, new HighlightFilter(true, 20).filterRGB(0, 0, 0x80646464));
		assertEquals(0x80505050, new HighlightFilter(false, 20).filterRGB(0, 0, 0x80646464));
		// Only pixels inside the box set by the last four arguments change: (6,8) is darkened,
		// while (7,8) and (2,2) come back unchanged.
		HighlightFilter partial = new HighlightFilter(false, 20, 2, 3, 4, 5);
		assertEquals(0xFF505050, partial.filterRGB(6, 8, 0xFF646464));
		assertEquals(0xFF646464, partial.filterRGB(7, 8, 0xFF646464));
		assertEquals(0xFF646464, partial.filterRGB(2, 2, 0xFF646464));
	}

	@Test
	public void gridClampsTheLoadAndKeepsTheViewInside() {
		ViewerGrid grid = new ViewerGrid();
		// A load above 100 clamps to the last palette entry, one below 0 to the first, and 50 maps
		// to index 49.
		assertEquals(grid.Palette[99], grid.calcGridColor(150));
		assertEquals(grid.Palette[0], grid.calcGridColor(-5));
		assertEquals(grid.Palette[49], grid.calcGridColor(50));

		// 500x300 over 20x20 cells gives cells 25 wide and 15 high, so the point below lies in
		// cell [18][5].
		grid.setSize(500, 300);
		grid.SetMaxGrids((byte) 20, (byte) 20);
		// Zooming onto an empty cell is refused; once the cell has text, it succeeds.
		assertFalse(grid.calcNewView(18 * 25 + 1, 5 * 15 + 1, true));
		grid.Grids[18][5].setText("Inverter 18; ; ");
		assertTrue(grid.calcNewView(18 * 25 + 1, 5 * 15 + 1, true));
		// The zoomed view is 10x10 from column 8, row 0.
		assertArrayEquals(new int[] { 8, 0, 10, 10 },
				new int[] { grid.XViewPoint, grid.YViewPoint, grid.ViewWidth, grid.ViewHight });
		// Zooming out at the bottom-right corner returns the full 20x20 view from (0,0).
		assertTrue(grid.calcNewView(499, 299, false));
		assertArrayEquals(new int[] { 0, 0, 20, 20 },
				new int[] { grid.XViewPoint, grid.YViewPoint, grid.ViewWidth, grid.ViewHight });
	}

	@Test
	public void diagramRoundsTheTimeStepUpToTheNextRoundStep() throws Exception {
		ViewerDiagram diagram = new ViewerDiagram();
		diagram.fm = diagram.getFontMetrics(new Font("Dialog", Font.BOLD, 12));
		diagram.dimInnerChart.width = 10 * diagram.fm.stringWidth(ViewerDiagram.DEFAULT_TIME_STR_SMALL);
		Method calcTimeStep = ViewerDiagram.class.getDeclaredMethod("calcTimeStep", String.class);
		calcTimeStep.setAccessible(true);
		// The chart is ten small time labels wide, so each range asks for about a tenth of itself.
		// 700 s gives 70, rounded up to 120; 3000 gives exactly 300; 70 hours gives 7 hours; a
		// zero range gives the smallest step, 5.
		int[][] rangeAndStep = { { 0, 5 }, { 700, 120 }, { 3000, 300 }, { 10 * 7 * 3600, 7 * 3600 } };
		for (int[] c : rangeAndStep) {
			// XRangeHeight holds the upper end of the range, not its span, so it is set to the low
			// end plus the range.
			diagram.XRangeLow = 1000;
			diagram.XRangeHeight = 1000 + c[0];
			assertEquals(c[1], calcTimeStep.invoke(diagram, ViewerDiagram.DEFAULT_TIME_STR_SMALL));
		}
	}
}
