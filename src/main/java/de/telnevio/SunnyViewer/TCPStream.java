package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stellt eine Datenquelle über eine TCP-Verbindung zu einem Server-
 * Prozess bereit. Der Server-Prozess kann auch auf der lokalen Maschine
 * (localhost) stehen.
 *
 * @see DataSource
 */
public class TCPStream implements DataSource
{
  // Nachrichten - cmd
  static final int MSG_ERROR = 0;
  static final int MSG_INIT_CONNECTION = 1;
  static final int MSG_CHANNEL_ABO = 2;
  static final int MSG_CHANNEL_UPDATE = 3;
  static final int MSG_CHANNEL_UNABO = 4;
  static final int MSG_GRID_VIEW_ABO = 5;
  static final int MSG_GRID_VIEW_UPDATE = 6;
  static final int MSG_GRID_VIEW_UNABO = 7;

  // Server Status
  static final int STATE_NOT_CONNECTED = 0;
  static final int STATE_CONNECTED = 1;

  // Fehlertexte/meldungen
  static final String ERR_ERR = "Connecting Error...";
  static final String ERR_CONNECTION_LOST = "Connection to Solar-Server is lost!\nPlease try again later!";
  static final String ERR_SERVER_DOWN = "Can't connect to the server: \n";
  static final String ERR_TOO_MANY_USERS = "Too many users or Solar-Server is down!\nPlease try again later!";
  static final String ERR_FIREWALL_PROBLEM = "Unable to connect! Probably there are Firewall problems!";
  static final String ERR_UNKNOWN_APPLET = "Unknown shared Applet ";
  static final String ERR_AGENT_DOWN = "Solar-Server/Agent is currently not reachable!\nPlease try again later!";
  static final String ERR_SECURITY = "Can't connect to server because of security problems! (Do you start me local?)";
  static final String ERR_CONTACT_ADMIN = "Please contact the web administrator of this page.";



  Vector ChannelList = new Vector(50);		// Liste von Channel-Objekten
  boolean		ChannelListListenerChanged = false;

  String host;
  String plantName;
  int portNr;
  short ClientID;
  byte lastErrorCode;
  int state;
  Socket sock;
  DataInputStream inStream;
  DataOutputStream outStream;

  ProxyThread proxyThread;

  Vector 		listGridListener = new Vector(5);	// Liste von GridListenener-Objekten
  boolean		listGridListenerChanged = false;


  byte[] InBuf = new byte[1000];
  boolean bDisplayErrMsg = true;

  private Vector pendingMessages = new Vector();

  private static TCPStream sharedInstance = null;

  /**
   * Erzeugt bzw. "holt" sich eine Quelle f&uuml;r Daten von einem
   * SunnyDataControl-Server (siehe Beschreibung zum Subpaket).
   * <P>
   * Mehrere Applets k&ouml;nnen sich eine Socketverbindung teilen.
   * M&ouml;chte ein Applet allein eine Verbindung zum Server aufbauen, so findet der
   * Param "SharedServerConnection" die Verwendung.
   *
   * <P>
   * Beispiel f&uuml;r einen Eintrag in einem Browser:
   * <PRE>
   * &lt;PARAM NAME="DataSource" VALUE="de.telnevio.SunnyViewer.TCPStream"&gt;
   * &lt;PARAM NAME="Server" VALUE="solar-server.example"&gt;
   * &lt;PARAM NAME="ServerPort" VALUE=18500&gt;
   * &lt;PARAM NAME="ServerAlias" VALUE="localhost"&gt;
   * &lt;PARAM NAME="SharedServerConnection" VALUE="N"&gt;
   * </PRE>
   *
   *
   * <P>
   * Dabei werden folgenden Param ausgewertet:
   * <OL>
   *	<LI> "Server" (Wert Text):
   *	<br>	Adresse des Rechners, auf dem
   *		der SunnyData-Server läuft. Default: Rechner, von dem der Applet geladen wurde.
   *		
   *	<LI> "ServerPort" (Wert Zahl):
   *	<br>	TCP/IP-Portnummer, &uuml;ber die der Server Verbindungen von Clients entgegen
   *		nimmt. Default: 18500.
   *
   *	<LI> "ServerAlias" (Wert Text):
   *	<br>	Name der PV-Anlage, für die Daten vom Server erwartet werden.
   *		Default: Leerstring.
   *	<LI> "DisplayErrMsg" (Wert Bool):
   *	<br>	Spezifiziert, ob Fehlermeldungen etc. als Popup-Dialogbox
   *		angezeigt werden sollen. Sollen sie nicht angezeigt werden, so
   *		muss als Wert "N" eingetragen werden. Default: Y.
   *	<LI> "SharedServerConnection" (Wert Bool):
   *	<br>	Spezifiziert, ob eine Verbindung zum Server eventuell von 
   *		mehreren Applets geteilt werden soll.
   *		Applet, die eine eigene Verbindung haben wollen, brauchen auch false
   *		zu schreiben. Default: false.
   * </OL>
   *
   * @param
   *    Applet aParamApp:
   *    Applet, über das alle nötigen Params abgefragt werden.
   *
   * @return
   *    DataSource instance:
   *    Referenz auf die <CODE>DataSource</CODE>-Instanz.
   */
  public static DataSource getInstance(Applet aParamApp) {
	DataSource ds = null;

	// The lock on the DataSource class makes concurrent applets that ask for a shared connection
	// get one and the same instance.
	synchronized (DataSource.class) {
		// Ist man Shared oder nicht
		if ( Tools.readBoolParameter(aParamApp, "SharedServerConnection", false) ) {
			if(sharedInstance==null)
				sharedInstance = new TCPStream(aParamApp);
			ds = sharedInstance;
		}
		else {
			ds = new TCPStream(aParamApp);
		}
	}
	return ds;
  }

  /**
   * An empty "Server" parameter falls back to the host the applet page was loaded from; the port
   * defaults to 18500.
   */
  private TCPStream(Applet aApp) {
	host = Tools.readParameter(aApp, "Server", "");
	if(host.length()==0)
		host = aApp.getDocumentBase().getHost();
	plantName = Tools.readParameter(aApp, "ServerAlias", "");
	portNr = Tools.readIntParameter(aApp, "ServerPort", 18500);
	bDisplayErrMsg = Tools.readBoolParameter(aApp, "DisplayErrMsg", true);

	state = STATE_NOT_CONNECTED;
  }

  public int getState() {
	return state;
  }


  /**
   * Only the thread made here forces the socket setup and handshake; start() later reuses an
   * existing connection without them.
   */
  public synchronized void connect() {
	if (proxyThread == null) {
		proxyThread = new ProxyThread(true);
		proxyThread.start();
	}
  }

  private synchronized void addChannel(Channel C) {
	if (C==null)
		return;
	ChannelList.addElement(C);
	ChannelListListenerChanged = true;
  }

  /**
   * The proxy thread is stopped and joined before the streams are closed, because that thread
   * reads and writes through them.
   */
  public synchronized void disconnect() {
	System.out.println("Disconnect from Server");
	if (proxyThread != null) {
		proxyThread.requestStop();
		proxyThread.stop();
		Thread.yield();
		try {
			Thread.sleep(100);
			proxyThread.join();
		} catch (InterruptedException ie) {}
		proxyThread = null;
	}
	// The next connect() opens new streams and subscribes every channel again.
	try {
		if (inStream != null) inStream.close();
		if (outStream != null) outStream.close();
		inStream = null;
		outStream = null;
		if (sock != null) {
			sock.close();
			sock = null;
		}
	} catch (IOException e){
	}
	Enumeration e = ChannelList.elements();
	while (e.hasMoreElements())
		((Channel) e.nextElement()).setIsAbo(false);
	ChannelListListenerChanged = true;
	state = STATE_NOT_CONNECTED;
  }

  public final Channel getChannel(String aMeta, String aUnit, String aName, String aStatusText) {
	Channel TmpInfoCh;

	// An empty meta name yields null. Lookup compares trimmed meta names, and a hit only takes
	// over the new unit, keeping its old name and status texts.
	if ("".equals(aMeta))  return null;
	if (aName.length() == 0)
		aName = aMeta;
	Enumeration e = ChannelList.elements();
	while (e.hasMoreElements()) {
		TmpInfoCh = (Channel) e.nextElement();
		if (TmpInfoCh.getMetaName().trim().equals(aMeta.trim())) {
			TmpInfoCh.setUnit(aUnit);
			return TmpInfoCh;
		}
	}
	TmpInfoCh = new Channel();
	TmpInfoCh.setUnit(aUnit);
	TmpInfoCh.setName(aName);
	TmpInfoCh.setMetaName(aMeta);
	TmpInfoCh.setStatusTexts(aStatusText);
	addChannel(TmpInfoCh);
	return TmpInfoCh;
  }

/**
 * Meldet sich mit dem Alias-Namen beim Solar-Server an und holt die ClientID.
 * @return Fehlercode falls einer gemeldet wurde
 * @param aAlias : Alias-Name der Anlage
 */
  private final byte connectToServer(String aAlias) throws IOException {
        String ErrorText="";
        byte ErrorCode;
        SDCMessage OutMsg, InMsg;

        System.out.println("Connection to server...");
        try {
		// Alias an Server senden und auf ClientID warten.
		OutMsg = new SDCMessage(MSG_INIT_CONNECTION, 0, null);
		OutMsg.add(aAlias, 16);
		OutMsg.sendTo(outStream);
		InMsg = waitForMessage(MSG_INIT_CONNECTION, 10*1000);
		ClientID = InMsg.getClientID();
		ErrorCode = InMsg.getErrorCode();
		System.out.println(" Ok. I'm Client " + ClientID);
		if (ErrorCode != 0 & bDisplayErrMsg) {
			ErrorText = getServerErrorText(ErrorCode);
			new MessageBox(ErrorText, ERR_ERR);
			System.out.print(ErrorText);
		}
	} catch(SocketException e) { 
		if (bDisplayErrMsg) {
			new MessageBox(ERR_TOO_MANY_USERS, ERR_ERR);
			System.out.println(ERR_TOO_MANY_USERS);
		}
		// A socket failure during the handshake is reported as -1, the same negative range the
		// server uses, so the proxy thread ends on either.
		ErrorCode=-1;
	}

  System.out.println(" Last Error Code from Server: "+ErrorCode);
  return ErrorCode;
  }	// private byte connectToServer(String aAlias)...

/**
 * Wartet, bis eine Nachricht mit einem bestimmten Statuscode
 * angekommen ist und liefert diese zur&uuml;ck.
 *
 * @param
 *     aCmd: int
 *     Gew&uuml;nschter Status Code.
 *
 * @param aTimeOut: int
 *     Wird nicht ausgewertet; es wird ohne Zeitgrenze gewartet.
 * 
 * @return
 *	SDCMessage msg:
 *      Liefert die erhaltene Nachricht.
 *
 * @see SDCMessage
 */
  private final SDCMessage waitForMessage(int aCmd, int aTimeOut) throws IOException
  {
	// Messages with other commands stay queued for dispatchMessages(). The loop only ends on a
	// matching message or an IOException.
	while (true) {
		Enumeration e = pendingMessages.elements();
		while ( e.hasMoreElements() ) {
			SDCMessage msg = (SDCMessage) e.nextElement();
			if ( msg.getCmd() == aCmd ) {
				pendingMessages.removeElement(msg);
				return msg;
			}
		}
		receiveIfAvailable();
	}
  }

  private final void receiveIfAvailable() throws IOException {
	SDCMessage InMsg = new SDCMessage();

	// The available() check keeps the caller from blocking while no data has arrived, so the proxy
	// loop can notice a stop request. Once a message has started, readFrom() blocks until it is
	// complete.
	if ( inStream.available() > 0 ) {
		InMsg.readFrom(inStream);
		pendingMessages.addElement(InMsg);
	} else
		try {
			Thread.sleep(250);
		} catch (InterruptedException aExp) {
		}
  }


  private final byte updateGridListeners() throws IOException {
	byte ErrorCode = 0;
	int  lang;
	SDCMessage	OutMsg ;
	SDCMessage	InMsg ;


	synchronized (listGridListener) {
		// ersten MaxRows, MaxGroups bestimmen
		if (listGridListener.size() == 0)
			return ErrorCode;
		// Exactly one subscription goes out per preferred language 0 and 1, triggered by the first
		// listener with that language. The two reply bytes are handed to every listener, whatever
		// its language. The break only leaves the inner loop.
		for (lang = 0; lang<=1; lang++) {
			Enumeration e = listGridListener.elements();
			while ( e.hasMoreElements() ) {
				if (((GridListener) e.nextElement()).getPrefLang() == lang) {
					OutMsg = new SDCMessage(MSG_GRID_VIEW_ABO, ClientID, null);
					OutMsg.addPad(2);
					OutMsg.setReserveByte((byte) lang);
					OutMsg.sendTo(outStream);

					InMsg = waitForMessage(MSG_GRID_VIEW_ABO,0);
					byte MaxGroups = InMsg.removeByte();
					byte MaxRows = InMsg.removeByte();
					Enumeration f = listGridListener.elements();
					while ( f.hasMoreElements() )
						((GridListener) f.nextElement()).SetMaxGrids(MaxGroups,MaxRows);
					break;
				}
			} 
		}
	} 
	return ErrorCode;
  }	// (...) updateGridListeners)()

  private final byte updateChannelSubscriptions() throws IOException {
	int n_ch, cnt;
	byte[] NameField = new byte[15];
	byte[] UnitField = new byte[16];
	SDCMessage	OutMsg ;
	SDCMessage	InMsg ;

	if (ChannelList.size() == 0)
		return 0;
	// Only channels not yet subscribed are sent. Each takes 32 bytes: 1 pad byte, the meta name
	// cut to 15 bytes and zero-padded, then 16 pad bytes.
	OutMsg = new SDCMessage(MSG_CHANNEL_ABO, ClientID, null);

	Enumeration e = ChannelList.elements();
	while ( e.hasMoreElements() ) {
		Channel TmpInfoCh = (Channel) e.nextElement();
		if (!TmpInfoCh.getIsAbo()) {
			OutMsg.addPad(1);
			OutMsg.add(TmpInfoCh.getMetaName().substring(0, Math.min(NameField.length,
					TmpInfoCh.getMetaName().length())), NameField.length);
			OutMsg.addPad(16);
		}
	}
	OutMsg.sendTo(outStream);
	InMsg = waitForMessage(MSG_CHANNEL_ABO,0);
	// Each reply record is 32 bytes as well: 1 byte channel ID, 15 bytes name, 16 bytes unit. For
	// example, a content size of 96 gives 3 channels.
	n_ch = InMsg.getContentSize() / 32;

	for (int i = 0; i < n_ch; i++) {
		byte ChannelID = InMsg.removeByte();
		String TmpName = InMsg.removeString(NameField.length).trim();
		String TmpUnit = InMsg.removeString(UnitField.length);
		// The reply names the channel as it was sent, cut to 15 bytes.
		Channel ch = null;
		Enumeration f = ChannelList.elements();
		while ( ch == null && f.hasMoreElements() ) {
			Channel c = (Channel) f.nextElement();
			if (c.getMetaName().substring(0, Math.min(NameField.length, c.getMetaName().length())).equals(TmpName))
				ch = c;
		}
		if ( ch != null )  {
			if (ch.getIsAbo() == false) {
				ch.setIsAbo(true);
				// The first byte of a reply record is stored as the channel ID that later update
				// messages are matched against.
				ch.setID(ChannelID);
				// A unit set by the applet wins over the one the server reports.
				if (ch.getUnit().length() == 0)
					ch.setUnit(TmpUnit);
				ch.dispatchServerConnectEvent();
        		}	// if (ch.getIsAbo() == false)...
		}	// if ( ch != null )...
		else {
			System.out.println("  Mh, ich hatte Kanal '"+TmpName+"' id = "+ChannelID+" gar nicht abonniert!!!");
		}
	}	// for (int i = 0;...

	return 0;
  }


   public final Channel findChannel(String aMetaName) {
	Enumeration e = ChannelList.elements();
	while ( e.hasMoreElements() ) {
		Channel ch = (Channel) e.nextElement();
		if ( ch.getMetaName().equals(aMetaName) )
			return ch;
	}
	return null;
  }


  public final Channel findChannel(byte aID) {
	Enumeration e = ChannelList.elements();
	while ( e.hasMoreElements() ) {
		Channel ch = (Channel) e.nextElement();
		if ( ch.getID() == aID )
			return ch;
	}
	return null;
  }


  final void SendPad(int n) throws IOException {
	for (int i = 0; i < n; i++)
		outStream.writeByte((byte) 0);
  }


  public void addGridListener(GridListener aListener) {
	synchronized (listGridListener) {
		listGridListener.addElement(aListener);
		listGridListenerChanged = true;
	}
  }


  /**
   * Unlike disconnect(), the socket and streams stay open, so start() can resume without a new
   * handshake.
   */
  public void stop() {
	ProxyThread stopping = proxyThread;
	if (stopping != null) {
		stopping.requestStop();
		Thread.yield();
		try {
			// The thread ends by itself at its next loop check, so no message is left half-read;
			// only one still running after a second is stopped.
			stopping.join(1000);
			stopping.stop();
			stopping.join();
		} catch (InterruptedException e) {
		}
		proxyThread = null;
	}
  }


  public void start() {
	// Only a connected source without a running thread is resumed, and that thread skips the
	// handshake.
	if (proxyThread == null && state == STATE_CONNECTED) {
		proxyThread = new ProxyThread(false);
		proxyThread.start();
	}
  }

  private String getServerErrorText(int errorCode) {
	String sRet = ERR_SERVER_DOWN;

	// Codes -1 to -4 come from the server in the handshake reply; any other value falls to the
	// default text.
	switch (errorCode) {
		case -4:
			sRet += "Sunny Data Control (Server) is not active!\n" +
				ERR_CONTACT_ADMIN;
			break;
		case -3:
			sRet += "Too many connected Applets!";
			break;
		case -2:
			sRet += "SDC-Agent don't know the server alias name '"
				+ plantName + "'.\n" + ERR_CONTACT_ADMIN;
			break;
		case -1:
			sRet += "SDC-Agent don't understand the last Applet command!";
			break;
		default:
			sRet += "Unknown reason...";
			break;
	}
	return sRet;
  }

  class SDCMessage
  {
	private short	clientID;
	private byte	version;
	private byte	cmd;
	private byte	errorCode;

	private byte	reserveByte;
	private byte[]	data;

	private int	size, readPos;

	public SDCMessage(int aCmd, int aClientID, byte[] aData) {
		version = 1;
		size = readPos = 0;
		cmd = (byte) aCmd;
		clientID = (short) aClientID;
		if (aData != null)
			data = aData.clone();
	}


	public SDCMessage() {
	}


	public void sendTo(DataOutputStream aOut) throws IOException {
		// The length field counts the 8-byte header too (length, client ID, version, command,
		// error code, reserve byte). For example, two channel subscriptions have 64 content bytes
		// and are sent with length 72.
		aOut.writeShort(8 + size);
		aOut.writeShort(clientID);
		aOut.writeByte(version);
		aOut.writeByte(cmd);
		aOut.writeByte(errorCode);
		aOut.writeByte(reserveByte);
		if (data != null)
			aOut.write(data, 0, size);
	}


	public void readFrom(DataInputStream aIn) throws IOException {
		size = readPos = 0;
		short TmpSize = aIn.readShort();

		clientID = aIn.readShort();
		version = aIn.readByte();
		cmd = aIn.readByte();
		errorCode = aIn.readByte();
		reserveByte = aIn.readByte();
		// Content size is the length field minus the 8 header bytes. A length below 8 leaves the
		// content empty.
		if (TmpSize >= 8) {
			data = new byte[TmpSize - 8];
			aIn.readFully(data, 0, TmpSize - 8);
			size = TmpSize - 8;
		}
		else
			System.out.println("There is a problem: Size of Message < 8!");
		if(aIn.available() > 0) {
		}
	}


	public String toString() {
		return "SDCMessage: Cmd = "+cmd+", Error = "+errorCode+", WritePtr = "+size;
	}


	public void addPad(int n) {
		add(new byte[n]);
	}


	public void add(String aStr, int aLen) {
		// Shorter strings are padded with zero bytes up to aLen bytes, longer ones cut to aLen
		// bytes. For example, "abc" with aLen 16 gives 3 text bytes and 13 zero bytes.
		byte[] bytes = aStr.getBytes();
		if (bytes.length == aLen)
			add(bytes);
		else
			if (bytes.length > aLen)
				add(java.util.Arrays.copyOf(bytes, aLen));
			else {
				add(bytes);
				addPad(aLen - bytes.length);
			}
	}


	public short getClientID() {
		return clientID;
	}


	public byte getErrorCode() {
		return errorCode;
	}


	public byte getCmd() {
		return cmd;
	}


	public int getContentSize() {
		return size;
	}


	public byte getReserveByte() {
		return reserveByte;
	}


	public void setReserveByte(byte aByte) {
		reserveByte = aByte;
	}


	public void add(byte[] aData) {
		if (aData == null)
			return;

		int INC_SIZE = 50;

		if (aData.length > 0) {
			if (data == null)
				data = new byte[INC_SIZE];
			// The buffer grows to the needed size plus 50 spare bytes. For example, with size 40
			// in a 50-byte buffer, adding 16 bytes gives a 106-byte buffer.
			if ( (size + aData.length) > data.length) {
				byte[] TmpData = new byte[size + aData.length + INC_SIZE];
				for (int i = 0; i < size; i++)
					TmpData[i] = data[i];
				data = TmpData;
			}
			for (int i = 0; i < aData.length; i++)
				data[size + i] = aData[i];
			size += aData.length;
		}
	}


	public String removeString(int aLen) {
		int len = Math.min(aLen, size);
		byte[] TmpBt = new byte[len];

		for (int i = 0; i < len; i++)
			TmpBt[i] = data[readPos++];
		return new String(TmpBt,0,len).trim();
	}


	public byte removeByte() {
		if (readPos < data.length)
			return data[readPos++];
		else return 0;
	}


	public void skipBytes(int n) {
		readPos += n;
	}


	/**
	 * Big-endian, and each byte is masked so that negative bytes add no sign bits. For example, 00
	 * 00 01 02 gives 258.
	 */
	public int removeInt() {
		return ( (removeByte() & 0x000000FF) << 24) +
			( (removeByte() & 0x000000FF) << 16) +
			( (removeByte() & 0x000000FF) << 8) +
			( (removeByte() & 0x000000FF) << 0);
	}


	public long removeLong() {
		// The low word is masked to 32 bits so its sign does not carry into the high word.
		return ( (long) removeInt() << 32) +
			( (removeInt() & 0x00000000FFFFFFFFL));
	}


	public double removeDouble() {
		return Double.longBitsToDouble(removeLong());
	}


	public short removeShort() {
		return (short) ( ( (removeByte() & 0x00FF) << 8) +
			( (removeByte() & 0x00FF) << 0));
	}


	public void removeBytes(byte[] aData, int aOff, int aLen) {
		for (int i = 0; i < aLen; i++)
			aData[aOff + i] = removeByte();
	}
  } // class SDCMessage


  class ProxyThread extends Thread 
  {
  	private final TCPStream owner=TCPStream.this;
	boolean stopRequested;
  	boolean bForceServerInit;

  public ProxyThread(boolean aForceServerInit) {
	super("Data Source Object Thread");
	stopRequested = false;
	bForceServerInit = aForceServerInit;
  }


  public synchronized void requestStop() {
	stopRequested = true;
  }


  public void sleeping(int aDT) {
	try {
		Thread.sleep(aDT);
	} catch (InterruptedException ie) {
	}
  }


  public void run() {

	try {
		while (!stopRequested) {
			// The flag is true only for a thread started by connect(). It is cleared after a
			// successful handshake, so the handshake runs once per thread.
			if (bForceServerInit) {
				if (owner.sock == null)  {
					owner.sock = new Socket(owner.host,owner.portNr);
					owner.sock.setSoTimeout(0);
					bForceServerInit = true;
				}
				if (owner.inStream == null)
					owner.inStream = new DataInputStream(owner.sock.getInputStream());
				if (owner.outStream == null)
					owner.outStream = new DataOutputStream(owner.sock.getOutputStream());
				// The state becomes connected as soon as the streams exist, before the server has
				// answered the handshake.
				owner.state = TCPStream.STATE_CONNECTED;
				owner.lastErrorCode = owner.connectToServer(owner.plantName);
				if (owner.lastErrorCode < 0)
					break;
				bForceServerInit = false;
			}
			synchronized (owner.ChannelList) {
				// The flag is reset before the update, so a channel added during the update
				// triggers another pass.
				if (owner.ChannelListListenerChanged) {
					owner.ChannelListListenerChanged = false;
					owner.lastErrorCode = owner.updateChannelSubscriptions();
					if (owner.lastErrorCode < 0)
						return;
				}
			}

			synchronized (owner.listGridListener) {
				if (owner.listGridListenerChanged) {
					owner.listGridListenerChanged = false;
					owner.lastErrorCode = owner.updateGridListeners();
					if (owner.lastErrorCode < 0)
						return;
				}
			}

			owner.receiveIfAvailable();
			dispatchMessages();
		}	// while (!stopRequested)...
	} catch (EOFException e) {
		if (owner.bDisplayErrMsg) {
			new MessageBox(TCPStream.ERR_CONNECTION_LOST, TCPStream.ERR_ERR);
		}
		System.out.println(TCPStream.ERR_CONNECTION_LOST);
	} catch (ConnectException e) {
		System.out.println(e.toString());
		System.out.println(TCPStream.ERR_AGENT_DOWN);
		if (owner.bDisplayErrMsg) {
			new MessageBox(TCPStream.ERR_AGENT_DOWN, TCPStream.ERR_ERR);
		}
	} catch (NoRouteToHostException e) {
		System.out.println(e.toString());
		if (owner.bDisplayErrMsg) {
			new MessageBox(
					TCPStream.ERR_FIREWALL_PROBLEM,
					TCPStream.ERR_ERR);
		}
	} catch (UnknownHostException e) {
		System.out.println(e.toString());
		if (owner.bDisplayErrMsg) {
			new MessageBox(
					TCPStream.ERR_FIREWALL_PROBLEM,
					TCPStream.ERR_ERR);
		}
	} catch (IOException e) {
		System.out.println("ReceiverThread:: " + e.toString());
	} catch (SecurityException e) {
		System.out.println(e.toString());
		if (owner.bDisplayErrMsg) {
			new MessageBox(
				TCPStream.ERR_SECURITY, 
				TCPStream.ERR_ERR);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	// Clearing the reference lets connect() or start() create a new thread after this one ends.
	owner.proxyThread = null;
	System.out.println("ReceiverThread::dies...");
  }


  private final void dispatchMessages() throws IOException {
	// A copy is walked, as each handled message is removed from the queue.
	Enumeration e = ((Vector) owner.pendingMessages.clone()).elements();

	while (e.hasMoreElements()) {
		TCPStream.SDCMessage msg = (TCPStream.SDCMessage) e.nextElement();
		switch (msg.getCmd()) {
			// Subscription replies are consumed inside waitForMessage(); any that end up here are
			// only dropped.
			case TCPStream.MSG_CHANNEL_ABO:
			case TCPStream.MSG_GRID_VIEW_ABO:
				break;
			case TCPStream.MSG_CHANNEL_UPDATE:
				handleChannelData(msg);
				break;
			case TCPStream.MSG_GRID_VIEW_UPDATE:
				handleGridData(msg);
				break;
			default:
				System.out.println("Message Error (cmd="+msg.getCmd()+" size = "+msg.getContentSize()+")");
				System.out.println("  lastErrorCode = "+owner.lastErrorCode);
				System.out.println("  inAvail()     = "+owner.inStream.available());
				System.out.println("==> Applet will be halted!");
				// An unknown command ends the loop once this pass over the queue is done.
				stopRequested = true;
		} // switch (msg.getCmd())...
		owner.pendingMessages.removeElement(msg);
	}
  }

  private final void handleChannelData(TCPStream.SDCMessage aMessage) throws IOException {
        // Layout: channel ID byte, 3 skipped bytes, then pairs of a 4-byte time and an 8-byte
        // double. For example, a content size of 26 gives (26-2)/12 = 2 values. Each double is
        // narrowed to float.
        byte ch_id = aMessage.removeByte();
        aMessage.skipBytes(3);
        int n_val = (aMessage.getContentSize() - 2) / 12;
        Channel Ch = owner.findChannel(ch_id);

        if ( Ch != null ) {
                for (int i = 0; i < n_val; i++) {
                        int tVal = aMessage.removeInt();
                        float vVal = (float) aMessage.removeDouble();
                        Ch.setValue(tVal, vVal );
                }
                Ch.dispatchEvent();
        }
  }

  private void handleGridData(TCPStream.SDCMessage aMessage) throws IOException {
        // The language comes from the header reserve byte. The 6 content bytes before the text are
        // group, zeile, load, one skipped byte and the text count.
        byte			lang = aMessage.getReserveByte();
        byte			group = aMessage.removeByte();
        byte			zeile = aMessage.removeByte();
        byte			load = aMessage.removeByte();
        aMessage.skipBytes(1);
        short			no_txt = aMessage.removeShort();
        String 			text="";
        if (no_txt > 0)
                text = aMessage.removeString(aMessage.getContentSize()-6);
        
	Enumeration e = owner.listGridListener.elements();
	while ( e.hasMoreElements() ) {
		GridListener lGL = ((GridListener) e.nextElement());
		// Only listeners whose preferred language matches the message get the update.
		if (lGL.getPrefLang() == lang)
			lGL.gridChanged(group,zeile,load,text);
	}
  }	// ...handleGridData()
}	// class ProxyThread
}
