package de.telnevio.SunnyViewer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import sdc.SolarServer;

/** Test base: the stand-in on a free port, and the pages a test opens, closed after it. */
abstract class StandInTest {
	SolarServer server;
	List<AppletPage> pages = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = AppletPage.startServer();
	}

	@After
	public void closeAll() throws Exception {
		for (AppletPage page : pages)
			page.close();
		server.close();
	}

	AppletPage open(AppletPage page) throws Exception {
		pages.add(page);
		return page.open();
	}

	/** Opens a page that connects to the stand-in, with more params: name, value, ... */
	AppletPage open(String... params) throws Exception {
		return open(new AppletPage(AppletPage.server(server, params)));
	}
}
