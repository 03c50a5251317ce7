package de.telnevio.SunnyViewer;

import static de.telnevio.SunnyViewer.AppletPage.server;
import static de.telnevio.SunnyViewer.AppletPage.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sdc.SolarServer;

public class SunnyAppletTest {
	SolarServer server;
	AppletPage page;

	@Before
	public void startServer() throws Exception {
		server = AppletPage.startServer();
	}

	@After
	public void closeAll() throws Exception {
		if (page != null)
			page.close();
		server.close();
	}

	@Test
	public void startCreatesViewersSubscribesChannelsAndFeedsValues() throws Exception {
		page = new AppletPage(server(server,
				"Channel1", "Pac", "Channel1.Name", "Power",
				"Channel2", "E-Total", "Channel2.Unit", "MWh",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac,E-Total",
				"component2", "de.telnevio.SunnyViewer.DigitalViewer", "component2.Channels", "Pac",
				"component3", "de.telnevio.SunnyViewer.ViewerDiagram", "component3.Channels", "Pac",
				"component4", "de.telnevio.SunnyViewer.ViewerGrid")).open();

		Component[] viewers = page.applet.getComponents();
		assertEquals(Arrays.asList(ViewerDigital.class, DigitalViewer.class, ViewerDiagram.class, ViewerGrid.class),
				Arrays.stream(viewers).map(Object::getClass).toList());

		Channel power = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		Channel energy = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(1);
		waitFor("values arrive", () -> power.getValCnt() >= 3 && energy.getValCnt() >= 1);
		assertEquals("Power", power.getName());
		assertEquals("W", power.getUnit());
		assertEquals("MWh", energy.getUnit());
		assertArrayEquals(new float[] { 0, 180, 420 }, Arrays.copyOf(power.getYValues(), 3), 0);
		assertEquals(60, power.getTimeValues()[1] - power.getTimeValues()[0]);
		assertEquals(5321.0f, energy.getYValues()[0], 0);
		assertEquals(1, server.logons);
	}

	@Test
	public void stopPausesAndStartResumesOnTheSameConnection() throws Exception {
		page = new AppletPage(server(server, "Channel1", "Pac",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac")).open();
		Channel power = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		waitFor("values arrive", () -> power.getValCnt() >= 2);

		page.applet.stop();
		int stopped = power.getValCnt();
		Thread.sleep(500);
		assertEquals("no values while stopped", stopped, power.getValCnt());

		page.applet.start();
		waitFor("values arrive again", () -> power.getValCnt() >= stopped + 2);
		assertEquals(1, server.logons);

		Socket socket = page.stream().sock;
		page.applet.destroy();
		assertTrue(socket.isClosed());
	}
}
