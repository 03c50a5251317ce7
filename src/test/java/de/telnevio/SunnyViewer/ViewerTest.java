package de.telnevio.SunnyViewer;

import static de.telnevio.SunnyViewer.AppletPage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.swing.DebugGraphics;

import org.junit.Test;

public class ViewerTest extends StandInTest {
	/** Records where each string is drawn, leaving out the black shadows of draw3DString. */
	static class Recorder extends DebugGraphics {
		final List<Object[]> drawn = new ArrayList<>();

		Recorder(Component c) {
			// The image is as big as the component, so a component of zero width or height makes
			// BufferedImage throw.
			super(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			setFont(c.getFont());
		}

		public void drawString(String s, int x, int y) {
			if (!Color.black.equals(getColor()))
				drawn.add(new Object[] { s, x, y });
			super.drawString(s, x, y);
		}

		/**
		 * Measures with the Recorder's current font, which after paint is the last font the viewer
		 * set.
		 */
		int width(Object[] d) {
			return getFontMetrics().stringWidth((String) d[0]);
		}
	}

	static Recorder paint(Component viewer) throws Exception {
		Recorder r = new Recorder(viewer);
		// paint runs on the event thread and has finished when this returns.
		EventQueue.invokeAndWait(() -> viewer.paint(r));
		return r;
	}

	static void dispatch(MouseEvent e) throws Exception {
		EventQueue.invokeAndWait(() -> e.getComponent().dispatchEvent(e));
	}

	@Test
	public void digitalViewersShowEachValueBetweenItsNameAndUnit() throws Exception {
		AppletPage page = open("Channel1", "Pac", "Channel1.Name", "Power",
				"Channel2", "Mode", "Channel2.SText", "Stop,MPP,Fault", "Channel3", "Temp", "Channel3.Unit", "C",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac,Mode,Temp",
				"component2", "de.telnevio.SunnyViewer.DigitalViewer", "component2.Channels", "Pac,Mode,Temp");
		List<?> channels = page.viewer(ViewerDigital.class, 0).ChanList;
		Channel power = (Channel) channels.get(0), mode = (Channel) channels.get(1);
		waitFor("values arrive", () -> power.getValCnt() >= 2 && mode.getValCnt() >= 2);
		// Stopped so the last value cannot change between building the expectation and painting.
		page.applet.stop();
		// Mode shows its status name with no unit; Temp receives no values, so it shows "---".
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Power", Tools.precision(power.getLastValue(), 1) + "", "W"),
				Arrays.asList("Mode", "MPP", ""),
				Arrays.asList("Temp", "---", "C"));

		for (Component viewer : new Component[] { page.viewer(ViewerDigital.class, 0), page.viewer(DigitalViewer.class, 0) }) {
			Recorder r = paint(viewer);
			Map<Integer, List<Object[]>> rows = new TreeMap<>();
			// A TreeMap keyed by baseline y orders the rows top to bottom.
			for (Object[] d : r.drawn)
				rows.computeIfAbsent((Integer) d[2], y -> new ArrayList<>()).add(d);
			List<List<String>> texts = new ArrayList<>();
			for (List<Object[]> row : rows.values()) {
				row.sort((a, b) -> (Integer) a[1] - (Integer) b[1]);
				List<String> line = new ArrayList<>();
				for (int i = 0; i < row.size(); i++) {
					line.add((String) row.get(i)[0]);
					// Each string must start to the right of the end of the previous one in its
					// row, so texts may not overlap.
					if (i > 0)
						assertTrue(viewer.getClass().getSimpleName() + " " + line,
								(Integer) row.get(i - 1)[1] + r.width(row.get(i - 1)) < (Integer) row.get(i)[1]);
				}
				texts.add(line);
			}
			assertEquals(viewer.getClass().getSimpleName(), expected, texts);
		}
	}

	@Test
	public void diagramLabelsTimeInGmtAtARoundStepAndValuesAtOneStepFromZero() throws Exception {
		TimeZone local = TimeZone.getDefault();
		// Kolkata is five and a half hours from GMT, so labels drawn in local time would differ in
		// their minutes as well.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ViewerDiagram diagram = open("Channel1", "Pac",
					"component1", "de.telnevio.SunnyViewer.ViewerDiagram", "component1.Channels", "Pac")
					.viewer(ViewerDiagram.class, 0);
			Channel power = (Channel) diagram.vGraph.elementAt(0);
			Recorder r = null;
			// Paints again after each new sample, from 2 to 8, and keeps the last recording.
			for (int n = 2; n <= 8; n++) {
				int count = n;
				waitFor("values arrive", () -> power.getValCnt() >= count);
				r = paint(diagram);
			}

			List<Float> values = new ArrayList<>();
			// Strings that end inside the inner chart's left margin are the value labels; empty
			// ones are skipped.
			for (Object[] d : r.drawn)
				if ((Integer) d[1] + r.width(d) <= diagram.dimInnerChartPos.width && !"".equals(d[0]))
					values.add(Float.parseFloat((String) d[0]));
			values.sort(null);
			assertEquals(0f, values.get(0), 0);
			// Every gap must equal the first label above zero, within 0.01, so the labels are
			// multiples of one step from 0.
			for (int i = 1; i < values.size(); i++)
				assertEquals("value labels " + values, values.get(1), values.get(i) - values.get(i - 1), 0.01f);

			List<Integer> times = new ArrayList<>();
			for (int i = 0; i < diagram.XAxisPos.length; i++)
				if (diagram.XAxisPos[i] > 0) {
					int t = diagram.XAxisPos[i];
					assertEquals(String.format("%02d:%02d", t / 3600 % 24, t / 60 % 60), diagram.XAxisLabel[i]);
					times.add(t);
				}
			// The step must be one of NORMTIMESTEPS, and every label a multiple of it in unbroken
			// order.
			int step = times.get(1) - times.get(0);
			assertTrue(Arrays.stream(ViewerDiagram.NORMTIMESTEPS).anyMatch(s -> s == step));
			for (int i = 0; i < times.size(); i++) {
				assertEquals(0, times.get(i) % step);
				assertEquals(times.get(0) + i * step, (int) times.get(i));
			}
		} finally {
			TimeZone.setDefault(local);
		}
	}

	@Test
	public void gridShowsItsLanguageAndZoomsWithLeftAndRightButton() throws Exception {
		AppletPage.newSharedConnection();
		ViewerGrid german = open("SharedServerConnection", "1", "Language", "de",
				"component1", "de.telnevio.SunnyViewer.ViewerGrid").viewer(ViewerGrid.class, 0);
		AppletPage page = open("SharedServerConnection", "1", "Language", "en",
				"component1", "de.telnevio.SunnyViewer.ViewerGrid");
		ViewerGrid grid = page.viewer(ViewerGrid.class, 0);
		// The cells come group by group; the one before the last ends in a row without a unit.
		waitFor("cells arrive", () -> grid.Grids[2][0].hasValues() && german.Grids[2][0].hasValues());
		Thread.sleep(300);
		assertEquals("Inverter 1; ; ;Pac;2340;W;Upv;440;V", grid.Grids[0][0].getText());
		assertEquals("Wechselrichter 1; ; ;Pac;2340;W;Upv;440;V", german.Grids[0][0].getText());
		assertEquals(3, grid.ViewWidth);

		// Over a cell the frame shows the hand cursor; at (400,200), outside the cells, it shows
		// the default one.
		dispatch(new MouseEvent(grid, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
		assertEquals(Frame.HAND_CURSOR, page.frame.getCursor().getType());
		dispatch(new MouseEvent(grid, MouseEvent.MOUSE_MOVED, 0, 0, 400, 200, 0, false));
		assertEquals(Frame.DEFAULT_CURSOR, page.frame.getCursor().getType());

		// A left press zooms in to one column, and the right press below widens the view to two.
		dispatch(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false,
				MouseEvent.BUTTON1));
		assertEquals(1, grid.ViewWidth);
		// As X11 delivers a right-button press on this Java
		dispatch(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, false,
				MouseEvent.BUTTON3));
		assertEquals(2, grid.ViewWidth);
	}
}
