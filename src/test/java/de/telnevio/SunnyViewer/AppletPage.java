package de.telnevio.SunnyViewer;

import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import sdc.SolarServer;

/** Test helper: a page that hosts one SunnyApplet in a shown Frame, as an applet host would. */
class AppletPage implements AppletStub {
	final Map<String, String> params = new HashMap<>();
	final SunnyApplet applet = new SunnyApplet();
	final Frame frame = new Frame();
	URL documentBase;

	/** params: name, value, name, value ... */
	AppletPage(String... nameValue) throws Exception {
		// A file URL with no real directory; a test that needs relative files replaces
		// documentBase before open().
		documentBase = new URL("file:/nowhere/page.html");
		// An odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < nameValue.length; i += 2)
			params.put(nameValue[i], nameValue[i + 1]);
	}

	/** The page parameters that connect to the stand-in. */
	static String[] server(SolarServer server, String... more) {
		// Later pairs from more are put after these, so a repeated name such as ServerAlias
		// replaces the default.
		List<String> all = new ArrayList<>(List.of("Server", "localhost", "ServerPort", "" + server.getPort(),
				"ServerAlias", "Sunhill"));
		all.addAll(List.of(more));
		return all.toArray(new String[0]);
	}

	/** The stand-in on a free port, serving stubs/plant.properties with quick ticks. */
	static SolarServer startServer() throws Exception {
		Properties plant = new Properties();
		try (InputStream in = new FileInputStream("stubs/plant.properties")) {
			plant.load(in);
		}
		// Samples every 100 ms instead of the file's period, so waits for several values end
		// quickly.
		plant.setProperty("send.millis", "100");
		// Port 0 lets the system pick a free port; getPort() reports it.
		SolarServer server = new SolarServer(plant, 0);
		server.start();
		return server;
	}

	AppletPage open() throws Exception {
		// The stub is set before init so init can read the parameters.
		applet.setStub(this);
		frame.add(applet);
		frame.setSize(1100, 700);
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
		return this;
	}

	void close() {
		applet.stop();
		applet.destroy();
		// This also disposes message boxes and the frames of other pages still open.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	<T> T viewer(Class<T> type, int index) {
		// Matches the exact class only, not subclasses; index counts only components of that
		// class, and null means there are fewer.
		for (Component c : applet.getComponents())
			if (c.getClass() == type && index-- == 0)
				return type.cast(c);
		return null;
	}

	/** Forgets the shared connection of an earlier test, as a new JVM would. */
	static void newSharedConnection() throws Exception {
		Field f = TCPStream.class.getDeclaredField("sharedInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	TCPStream stream() throws Exception {
		Field f = SunnyApplet.class.getDeclaredField("dataSource");
		f.setAccessible(true);
		return (TCPStream) f.get(applet);
	}

	/** The lines of the message boxes shown now. */
	static List<String> messages() {
		List<String> lines = new ArrayList<>();
		// Each direct child of a showing MessageBox is cast to Panel, so a box laid out otherwise
		// would throw ClassCastException.
		for (Window w : Window.getWindows())
			if (w instanceof MessageBox && w.isShowing())
				for (Component p : ((MessageBox) w).getComponents())
					for (Component l : ((Panel) p).getComponents())
						if (l instanceof Label)
							lines.add(((Label) l).getText().trim());
		return lines;
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Polls at most 200 times, 50 ms apart (about ten seconds), and stops early once the
		// condition holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		// Waits until every AWT event queued so far has run, so the final check sees painting and
		// layout they cause.
		EventQueue.invokeAndWait(() -> { });
		assertTrue(what, condition.getAsBoolean());
	}

	public boolean isActive() {
		// Always active, whatever the frame's state.
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	/**
	 * Resize requests are ignored; the frame stays 1100x700.
	 */
	public void appletResize(int width, int height) {
	}
}
