package de.telnevio.SunnyViewer;

import static de.telnevio.SunnyViewer.AppletPage.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SunnyAppletTest extends StandInTest {
	@Test
	public void startCreatesViewersSubscribesChannelsAndFeedsValues() throws Exception {
		// Pac is renamed Power, E-Total's unit is overridden to MWh, and Heatsink-Temperature
		// keeps everything the server sends.
		AppletPage page = open("Channel1", "Pac", "Channel1.Name", "Power",
				"Channel2", "E-Total", "Channel2.Unit", "MWh", "Channel3", "Heatsink-Temperature",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac,E-Total,Heatsink-Temperature",
				"component2", "de.telnevio.SunnyViewer.DigitalViewer", "component2.Channels", "Pac",
				"component3", "de.telnevio.SunnyViewer.ViewerDiagram", "component3.Channels", "Pac",
				"component4", "de.telnevio.SunnyViewer.ViewerGrid");

		Component[] viewers = page.applet.getComponents();
		// Viewers appear in the order of their component numbers, one per componentN parameter.
		assertEquals(Arrays.asList(ViewerDigital.class, DigitalViewer.class, ViewerDiagram.class, ViewerGrid.class),
				Arrays.stream(viewers).map(Object::getClass).toList());

		Channel power = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		Channel energy = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(1);
		Channel heatsink = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(2);
		waitFor("values arrive", () -> power.getValCnt() >= 3 && energy.getValCnt() >= 1 && heatsink.getValCnt() >= 1);
		assertEquals("Power", power.getName());
		assertEquals("W", power.getUnit());
		assertEquals("MWh", energy.getUnit());
		assertEquals("C", heatsink.getUnit());
		assertArrayEquals(new float[] { 0, 180, 420 }, Arrays.copyOf(power.getYValues(), 3), 0);
		// Samples are sample.seconds apart in server time (60 here) although they are sent every
		// 100 ms.
		assertEquals(60, power.getTimeValues()[1] - power.getTimeValues()[0]);
		assertEquals(5321.0f, energy.getYValues()[0], 0);
		// One applet, one logon.
		assertEquals(1, server.logons);
	}

	@Test
	public void stopPausesAndStartResumesOnTheSameConnection() throws Exception {
		AppletPage page = open("Channel1", "Pac",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac");
		Channel power = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		waitFor("values arrive", () -> power.getValCnt() >= 2);

		page.applet.stop();
		int stopped = power.getValCnt();
		// Five send periods pass while stopped.
		Thread.sleep(500);
		assertEquals("no values while stopped", stopped, power.getValCnt());

		page.applet.start();
		waitFor("values arrive again", () -> power.getValCnt() >= stopped + 2);
		// Still one logon: start resumed on the same connection instead of logging on again.
		assertEquals(1, server.logons);

		Socket socket = page.stream().sock;
		page.applet.destroy();
		// destroy closes the socket.
		assertTrue(socket.isClosed());
	}

	@Test
	public void stopLetsTheMessageBeingReadEndSoStartReadsTheNextOne() throws Exception {
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AppletPage page = open(new AppletPage("Server", "localhost", "ServerPort", "" + slow.getLocalPort(), "Channel1", "Pac",
					"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac"));
			Channel power = (Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
			try (Socket s = slow.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// The logon request is an 8-byte header plus a 16-byte alias. The reply is a bare
				// header: length 8, client 1, command 1, error 0.
				in.readFully(new byte[8 + 16]);
				out.write(new byte[] { 0, 8, 0, 1, 1, 1, 0, 0 });
				// A subscription for one channel is a header plus one 32-byte record.
				in.readFully(new byte[8 + 32]);
				// Reply record: channel number 1 and the name padded to 15 bytes. The unit follows
				// at 8 + 1 + 15 = 24.
				byte[] abo = Arrays.copyOf(new byte[] { 0, 40, 0, 1, 1, 2, 0, 0, 1, 'P', 'a', 'c' }, 40);
				abo[8 + 16] = 'W';
				out.write(abo);
				waitFor("subscribed", power::getIsAbo);

				byte[] first = channelUpdate(1000, 1);
				// Only the header and the channel byte with its padding arrive, so the reader is
				// left waiting inside the message.
				out.write(first, 0, 12);
				Thread.sleep(400);
				// stop runs on its own thread while the read is pending; the rest of the message
				// is sent afterwards.
				Thread stopping = new Thread(page.applet::stop);
				stopping.start();
				Thread.sleep(200);
				out.write(first, 12, first.length - 12);
				stopping.join();
				page.applet.start();
				out.write(channelUpdate(1060, 2));
				// Both values count, so the interrupted message was finished rather than lost, and
				// the next one was read from its start.
				waitFor("both values", () -> power.getValCnt() == 2);
				assertEquals(2, power.getLastValue(), 0);
			}
		}
	}

	static byte[] channelUpdate(int time, double value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header with length 24 (8 + 16) and command 3, then channel 1 and three padding bytes;
		// the time (int) and value (double) follow.
		out.write(new byte[] { 0, 8 + 16, 0, 1, 1, 3, 0, 0, 1, 0, 0, 0 });
		out.writeInt(time);
		out.writeDouble(value);
		return bytes.toByteArray();
	}

	@Test
	public void configFileReplacesThePageParametersAndAMissingOneFallsBackToThem() throws Exception {
		File dir = Files.createTempDirectory("page").toFile();
		// The file names Pac and a ViewerDigital, while the page names Upv and a ViewerDiagram, so
		// the viewer built shows which source was used.
		Files.writeString(new File(dir, "sunny.properties").toPath(), String.join("\n",
				"Server=localhost", "ServerPort=" + server.getPort(), "ServerAlias=Sunhill", "Channel1=Pac",
				"component1=de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels=Pac"));
		String[] page = { "ConfigFile", "sunny.properties", "Server", "localhost", "ServerPort", "" + server.getPort(),
				"ServerAlias", "Sunhill", "Channel1", "Upv", "component1", "de.telnevio.SunnyViewer.ViewerDiagram",
				"component1.Channels", "Upv" };
		AppletPage fromFile = new AppletPage(page);
		// The relative ConfigFile name is resolved against the document base, so this points it at
		// the temporary directory.
		fromFile.documentBase = new File(dir, "page.html").toURI().toURL();
		open(fromFile);
		Channel power = (Channel) fromFile.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		// With the file present, its parameters replace the page's entirely: one component, a
		// ViewerDigital.
		assertEquals(1, fromFile.applet.getComponentCount());
		waitFor("values arrive", () -> power.getValCnt() > 0);
		assertEquals("W", power.getUnit());

		// The expected text holds the file's URL, built before the file is deleted.
		String missingFile = "Can't load config file " + new File(dir, "sunny.properties").toURI().toURL();
		new File(dir, "sunny.properties").delete();
		AppletPage missing = new AppletPage(page);
		missing.documentBase = fromFile.documentBase;
		open(missing);
		waitFor("the box", () -> AppletPage.messages().contains(missingFile));
		// Without the file, the page's own parameters are used.
		assertEquals(ViewerDiagram.class, missing.applet.getComponent(0).getClass());
	}

	@Test
	public void aWrongAliasShowsTheServersTextAndSubscribesNothing() throws Exception {
		AppletPage page = open("ServerAlias", "Moonhill", "Channel1", "Pac",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac");
		waitFor("the box", () -> AppletPage.messages().contains("SDC-Agent don't know the server alias name 'Moonhill'."));
		Thread.sleep(300);
		assertFalse(((Channel) page.viewer(ViewerDigital.class, 0).ChanList.elementAt(0)).getIsAbo());
		// logons counts only accepted aliases.
		assertEquals(0, server.logons);
		TCPStream stream = page.stream();
		waitFor("the attempt ends", () -> stream.proxyThread == null);

		MessageBox box = (MessageBox) Arrays.stream(Window.getWindows()).filter(w -> w instanceof MessageBox).findFirst().get();
		// The OK button is the first child of the box's last container.
		Button ok = (Button) ((java.awt.Container) box.getComponent(box.getComponentCount() - 1)).getComponent(0);
		EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "Ok")));
		assertFalse(box.isShowing());
	}

	@Test
	public void connectionErrorsShowTheirTextUnlessDisplayErrMsgIsOff() throws Exception {
		int closedPort;
		// The port is taken and released at once, so nothing listens on it and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// DisplayErrMsg 0 keeps the box from appearing.
		AppletPage quiet = open(new AppletPage("Server", "localhost", "ServerPort", "" + closedPort, "DisplayErrMsg", "0"));
		TCPStream quietStream = quiet.stream();
		waitFor("the attempt ends", () -> quietStream.proxyThread == null);
		assertEquals(Arrays.asList(), AppletPage.messages());

		open(new AppletPage("Server", "localhost", "ServerPort", "" + closedPort));
		waitFor("the box", () -> AppletPage.messages().contains("Solar-Server/Agent is currently not reachable!"));

		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			open(new AppletPage("Server", "localhost", "ServerPort", "" + cut.getLocalPort()));
			try (Socket s = cut.accept()) {
				OutputStream out = s.getOutputStream();
				// Five bytes of a header that claims 20, then the socket closes, so the message
				// ends early.
				out.write(new byte[] { 0, 20, 0, 1, 1 });
				out.flush();
				Thread.sleep(200);
			}
			waitFor("the box", () -> AppletPage.messages().contains("Connection to Solar-Server is lost!"));
		}
	}

	@Test
	public void sharedConnectionLogsOnOnceAndFeedsEachApplet() throws Exception {
		// Otherwise a shared connection left by an earlier test would be reused and the logon
		// count would be off.
		AppletPage.newSharedConnection();
		AppletPage first = open("SharedServerConnection", "1", "Channel1", "Pac",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac");
		// This page has no SharedServerConnection, so it gets a stream and a logon of its own: two
		// logons in all.
		AppletPage own = open("Channel1", "Pac");
		AppletPage second = open("SharedServerConnection", "1", "Channel1", "Upv",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Upv");
		Channel power = (Channel) first.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		Channel voltage = (Channel) second.viewer(ViewerDigital.class, 0).ChanList.elementAt(0);
		waitFor("values arrive", () -> power.getValCnt() >= 2 && voltage.getValCnt() >= 2);

		assertSame(first.stream(), second.stream());
		assertNotSame(first.stream(), own.stream());
		assertEquals(2, server.logons);
		assertEquals("[W, V]", Arrays.asList(power.getUnit(), voltage.getUnit()).toString());
		assertArrayEquals(new float[] { 0, 180 }, Arrays.copyOf(power.getYValues(), 2), 0);
		for (int i = 0; i < voltage.getValCnt(); i++)
			assertTrue(voltage.getYValues()[i] >= 398 && voltage.getYValues()[i] <= 440);

		// A reload: the applets end, and the new page's applet takes the shared connection again.
		first.close();
		second.close();
		// After both shared pages close, the new page's applet logs on again (the third logon).
		// The Channel object of the closed first page keeps receiving values.
		open("SharedServerConnection", "1", "Channel1", "Pac",
				"component1", "de.telnevio.SunnyViewer.ViewerDigital", "component1.Channels", "Pac");
		int before = power.getValCnt();
		waitFor("values arrive again", () -> power.getValCnt() >= before + 2);
		assertEquals(3, server.logons);
	}
}
