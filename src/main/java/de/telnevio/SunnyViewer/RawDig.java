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
 * Shows each channel's name, its last value or status text, and its unit in aligned columns. It
 * repaints on every value change.
 */
public class RawDig extends SunnyViewer implements ChannelListener
{
	FontMetrics	fm;
	
	// Allgemeine Displayeigenschaften
	Dimension	compDim=new Dimension(500,300);
	String		FontName="Dialog";	// Anzuzeigender Font für dieses Component

	// BackGround
	boolean		bPaintBGImage=false;
	Image		BGImage;			// Optionales Hintergrundbild
	Image		dbImage;
	Graphics	dbGraphics;
	
	// Farben
	Color		BGColor=Color.blue;
	Color		TextColor=Color.white;
	Color		ValueColor=Color.yellow;

	// Titel
	boolean		bTitleVisible=false;
	String		sTitle;
	Color		TitleTextColor=Color.white;
	
	Vector 		ChanList=new Vector(10);
	
	public RawDig()
	{
		try
		{
			initLayout();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initLayout() throws Exception
	{
		// With no layout manager, the component's size comes from getPreferredSize.
		this.setLayout(null);
	}

	/**
	 * A null channel is skipped, so it is neither listed nor listened to.
	 */
	public void addChannel(Channel c)
	{
		if(c==null)return;
		ChanList.addElement(c);
		c.addValueListener(this);
	}

	public Dimension getPreferredSize()
	{
		return compDim;
	}

	public Dimension getMinimumSize()
	{
		return compDim;
	}
	
	/**
	 * Blocks until the image has loaded. If interrupted, bPaintBGImage stays false and BGColor is
	 * filled instead.
	 */
	public void setBGImage(URL url)
	{
		MediaTracker mt=new MediaTracker(this);
		BGImage=getToolkit().getImage(url);
		mt.addImage(BGImage,0);
		try
		{
			mt.waitForAll();
			bPaintBGImage=true;
		}
		catch(InterruptedException ie)
		{
		}
	}

	public void paint(Graphics g)
	{
		int dy=0;
		fm=g.getFontMetrics();

		if(bPaintBGImage)
			g.drawImage(BGImage,0,0,this.getSize().width,this.getSize().height,this);
		else
		{
			g.setColor(BGColor);
			g.fillRect(0,0,this.getSize().width,this.getSize().height);
		}

		// Umrandung
		g.setColor(Color.black);
		// A black outline, then a raised light-gray 3D edge one pixel inside it.
		g.drawRect(0,0,this.getSize().width-1,this.getSize().height-1);
		g.setColor(Color.lightGray);
		g.draw3DRect(0,0,this.getSize().width-2,this.getSize().height-2,true);

		int maxChanTextWidth=0;
		int maxChanValueWidth=0;
		int maxChanUnitWidth=0;
		int XOffset_ChannelText=0;
		int XOffset_ChannelValue=0;
		int XOffset_ChannelUnit=0;
		int XOffset_StartText=0;
		// Höhe der Schriftart wird nicht benutzt, da sie bei diesem Ausgabetyp
		// nunmal nicht erforderlich ist...
		int FontHeight=1;

		// Maximale Textbreiten der wechselnden Lfd Text & Werte bestimmen
		{
			// The value column width covers both the number and the status text, because either
			// may be drawn.
			Enumeration e=ChanList.elements();
			while(e.hasMoreElements())
			{
				Channel c=(Channel)e.nextElement();

				// MaxBreite des Lfd. Texts der Kanäle ermitteln
				maxChanTextWidth=Math.max(maxChanTextWidth,fm.stringWidth(c.getName()));
				// MaxBreite des Werts der Kanäle ermitteln
				maxChanValueWidth=Math.max(maxChanValueWidth,fm.stringWidth(""+Tools.precision(c.getLastValue(),1)));
				// MaxBreite des Status der Kanäle ermitteln
				maxChanValueWidth=Math.max(maxChanValueWidth,fm.stringWidth(c.getStatusText(c.getLastValue())));
				// MaxBreite der Einheit der Kanäle ermitteln
				maxChanUnitWidth=Math.max(maxChanUnitWidth,fm.stringWidth(c.getUnit()));
			}
		}


		int spacWidth=10;
		XOffset_ChannelText=0;
		// The value column is right-aligned at this x. With name 80, value 40, unit 20 and width
		// 500, values end at 130, units start at 140, and the block starts at 250-160/2=170.
		XOffset_ChannelValue=maxChanTextWidth+spacWidth+maxChanValueWidth;
		XOffset_ChannelUnit=XOffset_ChannelValue+spacWidth;
		XOffset_StartText=(this.getSize().width/2)-(XOffset_ChannelUnit+maxChanUnitWidth)/2;

		int curRow=1;

		// Titel ggf. mit anzeigen
		if(bTitleVisible)
		{
			g.setColor(TitleTextColor);
			// The title is centred horizontally. The rows after it are pushed down by half a line
			// through dy.
			Tools.draw3DString(g,sTitle,this.getSize().width/2-fm.stringWidth(sTitle)/2,(fm.getHeight())*curRow);
			curRow++;
			dy=fm.getHeight()/2;
		}

		// Kanal Namen sowie ihre Werte anzeigen
		{
			Enumeration e=ChanList.elements();
			while(e.hasMoreElements())
			{
				Channel c=(Channel)e.nextElement();
				// Kanal Bezeichnung...
				g.setColor(TextColor);
				Tools.draw3DString(g,c.getName(),XOffset_StartText+XOffset_ChannelText,(fm.getHeight())*curRow+dy);
				// Kanal Wert...
				String statusText=c.getStatusText((int)c.getLastValue());
				if(!c.hasStatusTexts()&&c.getValCnt()>0)
					statusText=""+Tools.precision(c.getLastValue(),1);
				g.setColor(ValueColor);
				// Subtracting the text width right-aligns the value at XOffset_ChannelValue.
				Tools.draw3DString(g,statusText,XOffset_StartText+XOffset_ChannelValue-fm.stringWidth(statusText),(fm.getHeight())*curRow+dy);
				// Kanal Einheit...
				g.setColor(TextColor);
				Tools.draw3DString(g,c.getUnit(),XOffset_StartText+XOffset_ChannelUnit,(fm.getHeight())*curRow+dy);
				curRow++;
			}
		}
	}

	// Der Wert eines Kanals hat sich verändert...
	public void valueChanged(Channel c)
	{
		repaint();
	}

	/**
	 * Paints into an off-screen image to avoid flicker. The buffer is created once, at the size
	 * seen on the first update.
	 */
	public void update(Graphics g)
	{
		// Zum Flackernvermeiden Off-Screen Buffer verwenden
		if(dbImage==null)
		{
			dbImage = createImage(size().width,size().height);
			dbGraphics=dbImage.getGraphics();
		}
		paint(dbGraphics);
		g.drawImage(dbImage,0,0,this);
	}
	
	// Die Einheit des Kanals wurde übermittelt...
	public void unitChanged(Channel c)
	{
	}
	
	/**
	 * An empty string leaves the title hidden and keeps any earlier title.
	 */
	public void setTitle(String s)
	{
		if(s.length()>0)
		{
			sTitle=s;
			bTitleVisible=true;
		}
	}

	/**
	 * Every key is prefixed with the component name, which defaults to "component"+comp, e.g.
	 * "component2.Width". ChanTextColor is read after TextColor and overrides it. TitleColor then
	 * defaults to that result, so this order must stay.
	 */
	public void loadSettings(Applet applet,DataSource ds,int comp)
	{
		{
			compName=Tools.readParameter(applet,"name"+comp,"component"+comp);
			compDim=new Dimension(
				Tools.readIntParameter(applet,compName+".Width",compDim.width),
				Tools.readIntParameter(applet,compName+".Height",compDim.height));
			// FontProperties
			FontName=Tools.readParameter(applet,compName+".FontName",FontName);
			// Bold font, size 12 unless FontSize is given.
			this.setFont(new Font(FontName,Font.BOLD,Tools.readIntParameter(applet,compName+".FontSize",12)));
			
			// Titel

			setTitle(Tools.readParameter(applet,compName+".Title",""));
			
			// Farben
			BGColor=Tools.readColorParameter(applet,compName+".BGColor",BGColor);
			TextColor=Tools.readColorParameter(applet,compName+".TextColor",TextColor);
			ValueColor=Tools.readColorParameter(applet,compName+".ValueColor",ValueColor);
			// Da die Namen der Kanäle und ihre Werte in der selben Farbe stehen
			// kann der ChanText Parameter auch diese Farbe setzen
			TextColor=Tools.readColorParameter(applet,compName+".ChanTextColor",TextColor);
			TitleTextColor=Tools.readColorParameter(applet,compName+".TitleColor",TextColor);

			// Welche Kanäle sollen angezeigt werden...
			String chans=Tools.readParameter(applet,compName+".Channels","");
			StringTokenizer st=new StringTokenizer(chans,",");

			while(st.hasMoreTokens())
			{
				Channel c=ds.findChannel(st.nextToken());
				addChannel(c);
			}

			// Hintergrundbild...
			String BGPix=Tools.readParameter(applet,compName+".BGPicture","");
			if(BGPix.length()>0)
			{
				try
				{
					// Resolved against the document base. A malformed URL leaves the background
					// unset.
					setBGImage(new URL(applet.getDocumentBase(),BGPix));
				}
				catch(MalformedURLException mue)
				{
				}
			}
		}
	}
}
