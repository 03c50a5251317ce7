/*
 * Draws a table with one row per channel showing its name, latest value and unit, over a
 * background color or picture, with an optional title and 3D frame. loadSettings configures the
 * view from applet parameters prefixed with the component name and registers each listed channel
 * through addChannel, which subscribes this view to it. A channel change calls valueChanged, which
 * repaints; update renders paint into an offscreen image and copies it to the screen. paint first
 * measures every row to size the three columns, then draws them centered.
 */
package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Digital Display Component of SunnyViewer Applet
 * 
 * Lists the name, value and unit of each channel.
 */
public class ViewerDigital extends SunnyViewer implements ChannelListener {
	/* GUI Variables */
	FontMetrics fm;
	
	Dimension compDim = new Dimension(500,300);
	String FontName = "Dialog";
	// Backgound Color, Picture
	boolean bPaintBGImage = false;
	Image BGImage;
	Image dbImage;	
	Graphics dbGraphics;
	
	Color BGColor = Color.blue;
	// Vars for Text-Draw function
	Color TextColor = Color.white;
	Color ValueColor = Color.yellow;
	boolean bTitleVisible = false;
	String sTitle;
	Color TitleTextColor = Color.white;
	
	// Flags
	boolean bDraw3DFrame = true;
	/**
	 * Channels in insertion order, which is also the row order in paint.
	 */
	Vector ChanList = new Vector(10);

	public ViewerDigital() {
		super();
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initLayout() throws Exception
	{
		setLayout(null);		
	}
	
	public void addChannel(Channel chan) {
		if (chan == null) return;		
		ChanList.addElement(chan);
		// Registering as listener lets the channel call valueChanged, so the view repaints when
		// new data arrives.
		chan.addValueListener(this);
	}
	
	public Dimension getPreferredSize() {
		return(compDim);		
	}
	
	public Dimension getMinimumSize() {
		return(compDim);
	}
	
	public void setBGImage(URL url) {
		try {
			MediaTracker tracker = new MediaTracker(this);
			BGImage = getToolkit().getImage(url);
			tracker.addImage(BGImage, 0);
			// Blocks until the image has loaded; the picture flag is set only when loading returns
			// normally, so an interruption or security error keeps the plain background color.
			tracker.waitForAll(); 			
			bPaintBGImage = true;
		} catch (InterruptedException e){
		} catch (SecurityException s) {
			new MessageBox("Security Problem: Can't load Picture:\n" + url, "Error Loadling Picture...");
			s.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		int x;
		fm = g.getFontMetrics();
		
		/*
			Draw the background (Color, 3d-Frame)
		*/
		if (bPaintBGImage)
			g.drawImage(BGImage, 0, 0, getSize().width, getSize().height, this);
		else {
			g.setColor(BGColor);
			g.fillRect(0, 0, getSize().width, getSize().height);
		}
		
		// Draw the Frame
		if (bDraw3DFrame) {
			g.setColor(Color.black);
			g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
			g.setColor(Color.lightGray);
			g.draw3DRect(0, 0, getSize().width - 2, getSize().height - 2, true);
		}		
		
		/*
			Get the dimensions of the Panel
		*/
		int maxName = 0, maxValue = 0, maxDesc = 0;
		int nameX;
		int valueX;
		int descX;
		int x0 = 0;
		int xSpace = 10;
		
		// Get longest strings
		Channel chan;
		float value;
		
		// First pass only measures: the widest name, value and unit set the column widths, and a
		// value is measured both as status text and as a one-decimal number.
		Enumeration valIt = ChanList.elements();
		while (valIt.hasMoreElements()) {
			chan = (Channel)valIt.nextElement();
			value = chan.getLastValue();
			
			// Get maximum length of strings
			maxName = Math.max(maxName, fm.stringWidth(chan.getName()));			
			maxValue = Math.max(maxValue, fm.stringWidth(chan.getStatusText(value)));
			if (value != Channel.INVAL_FLOAT)
				maxValue = Math.max(maxValue, fm.stringWidth(Tools.precision(value, 1) + ""));			
			maxDesc = Math.max(maxDesc, fm.stringWidth(chan.getUnit()));
		}
		
		// Set starting points, centered output
		nameX = x0;
		valueX = nameX + maxName + xSpace;
		descX = valueX + maxValue + xSpace;
		// Centers the whole table: with name 60, value 40 and unit 20 pixels wide, valueX = 70,
		// descX = 120, total width 140, so on a 500-pixel panel x = 250 - 70 = 180.
		x = getSize().width / 2 - (descX + maxDesc) / 2;
		
		/*
			TITLE
		*/
		int y, row = 1;
		if (bTitleVisible) {
			// Draw the Title
			g.setColor(TitleTextColor);
			Tools.draw3DString(g, sTitle, getSize().width / 2 - (fm.stringWidth(sTitle) / 2), fm.getHeight() * row);
			++row;
			// Rows start below the title baseline, shifted a further half line down to leave a gap
			// between the title and the first row.
			y = fm.getHeight() / 2;
		}
		else
			y = 0;
		
		/*
			Loop all channels with channel- and value-descriptions
		*/
		String sValue;
		
		valIt = ChanList.elements();
		while (valIt.hasMoreElements()) {
			chan = (Channel)valIt.nextElement();
			value = chan.getLastValue();
			
			// Get channel name
			g.setColor(TextColor);
			Tools.draw3DString(g, chan.getName(), x + nameX, fm.getHeight() * row + y);
			
			// Get channel value
			if (value != Channel.INVAL_FLOAT) {
				if (chan.hasStatusTexts())
					sValue = chan.getStatusText((int)value);
				else
			 		sValue = Tools.precision(chan.getLastValue(), 1) + "";
			}
			else
				sValue = "---";

			g.setColor(ValueColor);
			// Values are right-aligned so that they end at the right edge of their column.
			Tools.draw3DString(g, sValue, x + valueX + maxValue - fm.stringWidth(sValue), fm.getHeight() * row + y);
			
			// Get channel description
			g.setColor(TextColor);
			Tools.draw3DString(g, chan.getUnit(), x + descX, fm.getHeight() * row + y);
			++row;
		}
	}
	
	public void valueChanged(Channel chan) {
		repaint();
	}
	
	public void unitChanged(Channel chan) {
	}
	
	public void update(Graphics g) {
		// Double-Buffered Update
		if (dbImage == null) {
			// The buffer is created on the first update with the size at that moment and reused
			// afterwards; painting into it and copying once avoids flicker.
			dbImage = createImage(this.size().width, this.size().height);
			dbGraphics = dbImage.getGraphics();
		}
		
		paint(dbGraphics);
		g.drawImage(dbImage, 0, 0, this);
	}

	public void setTitle(String sTitle) {
		// An empty title leaves the title hidden, which is what loadSettings passes when the Title
		// parameter is absent.
		if (sTitle.length() > 0) {
			this.sTitle = sTitle;
			bTitleVisible = true;
		}
	}
	
	public void loadSettings(Applet app, DataSource dataSource, int i) {
		// Get Component Name from Parameter String
		compName = Tools.readParameter(app, "name" + i, "component" + i);
		
		// Channel rect, visual parameters of form
		bDraw3DFrame = Tools.readBoolParameter(app, compName + ".Draw3DFrame", bDraw3DFrame);
		compDim = new Dimension(Tools.readIntParameter(app, compName + ".Width", compDim.width), 
								Tools.readIntParameter(app, compName + ".Height", compDim.height));
				
		// Get font data
		FontName = Tools.readParameter(app, compName + ".FontName", FontName);
		// Bold, and the size defaults to 12 points.
		setFont(new Font(FontName, Font.BOLD, Tools.readIntParameter(app, compName + ".FontSize", 12)));
		
		// Channel Title
		setTitle(Tools.readParameter(app, compName + ".Title", ""));
		
		// Channel Colors
		BGColor = Tools.readColorParameter(app, compName + ".BGColor", BGColor);
		TextColor = Tools.readColorParameter(app, compName + ".TextColor", TextColor);
		ValueColor = Tools.readColorParameter(app, compName + ".ValueColor", ValueColor);
		// ChanTextColor, when present, overrides TextColor; the title color then defaults to
		// whichever text color resulted.
		TextColor = Tools.readColorParameter(app, compName + ".ChanTextColor", TextColor);
		TitleTextColor = Tools.readColorParameter(app, compName + ".TitleColor", TextColor);
		
		// Retreive Channel IDs from string
		String sTmp = Tools.readParameter(app, compName + ".Channels", "");
		// Channel IDs are comma separated, e.g. "a,b"; tokens are not trimmed, and a null result
		// from findChannel is skipped by addChannel.
		StringTokenizer token = new StringTokenizer(sTmp, ",");

		while (token.hasMoreTokens()) {
			addChannel(dataSource.findChannel(token.nextToken()));
		}
				
		// Check for the Background-Picture
		sTmp = Tools.readParameter(app, compName + ".BGPicture", "");
				
		if (sTmp.length() > 0) {
			try {
				// The picture path is resolved relative to the applet's document base; a malformed
				// URL is ignored and the background color stays in use.
				setBGImage(new URL(app.getDocumentBase(), sTmp));
			} catch (MalformedURLException e) {}
		}
	}

}
