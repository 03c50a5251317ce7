/*
 * Applet entry point. init first loads an optional properties file, then gets a DataSource from
 * TCPStream, creates 20 channels from the Channel1 to Channel20 parameters, builds up to 16 viewer
 * panels from their class names and finally connects. start, stop and destroy forward to the data
 * source. getParameter is overridden so that every later lookup, including the one in Tools, reads
 * the config file once it has loaded.
 */
package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class SunnyApplet extends Applet
{
	private int				languageIndex;
	
	final static int			MAX_COMPONENT_COUNT=16;
	final static int			MAX_CHANNEL_COUNT=20;

	final static String			ERR_CANT_LOAD_CONFIG_FILE="Can't load config file ";
	final static String			ERR_ERR="Error...";

	/**
	 * Slot n-1 holds the viewer built from parameter componentn; unused slots stay null.
	 */
	private SunnyViewer[]	viewers=new SunnyViewer[MAX_COMPONENT_COUNT];
	private DataSource		dataSource;
	private Properties		configProperties;
	private Color 			backgroundColor=Color.white;

	public void out(String s)
	{
		System.out.println(s);
	}

	// Applet initialisation
	public void init()
	{
		out(this.getAppletInfo());

		try
		{
			SunnyViewerInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void destroy()
	{
		// dataSource is still null when TCPStream returned none, so the lifecycle methods skip it.
		if(dataSource!=null)
			dataSource.disconnect();
	}

	// Information about this applet
	public String getAppletInfo()
	{
		return("SunnyViewer Applet V1.4 (09/19/2003) (c) 2000 - 2003 Example Controls Ltd.");
	}

	// Information about applet parameters
	public String[][] getParameterInfo()
	{
		String pinfo[][];

		pinfo=
			new String[][] {
							   {
								   "ServerAlias",
								   "String",
								   "Server Alias for connection"
							   },
							   {
								   "BGColor",
								   "int",
								   "Count of visible components"
							   },
							   {
								   "DisplayErrMsg",
								   "int",
								   "Display Server Error Messages?"
							   },
						   };
		return(pinfo);
	}

	public void update(Graphics g)
	{
		// A fresh off-screen image is created on each call and drawn in one step, instead of the
		// default update clearing the area first.
		Image i=createImage(getSize().width,getSize().height);
		paint(i.getGraphics());
		g.drawImage(i,0,0,this);
	}

	void SunnyViewerInit()
	{
		int component;

		// Must run before any other parameter read, because once loaded it changes where
		// getParameter looks.
		tryLoadConfigFile();

		FlowLayout fl=new FlowLayout();
		fl.setHgap(Tools.readIntParameter(this,"LayoutHSpace",fl.getHgap()));
		fl.setVgap(Tools.readIntParameter(this,"LayoutVSpace",fl.getVgap()));
		this.setLayout(fl);

		dataSource=TCPStream.getInstance(this);
		// Without a data source no channels or viewers are created, and the applet shows only its
		// background.
		if(dataSource==null)
			return;

		backgroundColor=Tools.readColorParameter(this,"BGColor",backgroundColor);
		// Lowercased first, so "DE" also selects index 0; any other value selects 1.
		String lang=Tools.readParameter(this,"Language","de").toLowerCase();
		if(lang.equals("de"))
			languageIndex=0;
		else
			languageIndex=1;

		// Predrawn Channels anlegen
		for(int i=1;i<=MAX_CHANNEL_COUNT;i++)
		{
			// Called for all 20 indices, passing "" for parameters that are not set.
			dataSource.getChannel(
				Tools.readParameter(this,"Channel"+i,""),
				Tools.readParameter(this,"Channel"+i+".Unit",""),
				Tools.readParameter(this,"Channel"+i+".Name",""),
				Tools.readParameter(this,"Channel"+i+".SText","")
				);
		}

		// Alle konfigurierten Displaycomponents anlegen
		for(component=0;component<MAX_COMPONENT_COUNT;component++)
		{
			// An empty class name leaves the slot empty and the loop goes on.
			String classname=Tools.readParameter(this,"component"+(component+1),"");

			if(classname.length()>0)
			{
				out(" Loading viewer type '" + classname + "'");
				// Each caught exception is printed, and loading continues with the next slot.
				try
				{
					// Neue Klasse laden...
					Class cls=Class.forName(classname);
					// Neue Instanz anlegen...
					viewers[component]=(SunnyViewer)cls.newInstance();
					// Und initialisieren...
					viewers[component].loadSettings(this,dataSource,component+1);

					// Added in slot order, so the FlowLayout lays viewers out by component number.
					add(viewers[component],null);
				}
				catch(InstantiationException e) { System.out.println(e.toString()); }
				catch(ClassNotFoundException e) { System.out.println(e.toString()); }
				catch(IllegalAccessException e) { System.out.println(e.toString()); }
			}
		}

		// Verbindungsaufbau...
		dataSource.connect();
	}

	public void start()
	{
		if(dataSource!=null)
			dataSource.start();
	}

	public void stop()
	{
		if(dataSource!=null)
			dataSource.stop();
	}

	/**
	 * Only fills the background; the viewer panels paint themselves as child components.
	 */
	public final void paint(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0,0,getSize().width,getSize().height);
	}

	// Getter
	final int getLanguage()
	{
		return languageIndex;
	}



	/**
	 * After a config file loads, browser parameters are ignored entirely, and keys missing from
	 * the file return null.
	 */
	public String getParameter(String sParam)
	{
		// Wurde eine Konfigurationsdatei geladen?
		if(configProperties==null)
		{
			// Nein, Parameter vom Browser anfordern...
			return(super.getParameter(sParam));
		}
		else
		{
			// Ja, Parameter aus Konfigurationsdatei abfragen...
			return(configProperties.getProperty(sParam));
		}
	}

	public void tryLoadConfigFile()
	{
		// Always read from the browser, because configProperties is still null at this point.
		String sConfigFileName=getParameter("ConfigFile");
		if(sConfigFileName!=null)
		{
			// Keeps the document base up to its last slash: a base ending in /dir/page.html with
			// ConfigFile cfg.txt gives .../dir/cfg.txt.
			String sDirName=getDocumentBase()+"";

			int nSlash=sDirName.lastIndexOf("/");
			if(nSlash>=0)
				sDirName=sDirName.substring(0,nSlash);
			else
				sDirName="";

			sConfigFileName=sDirName+"/"+sConfigFileName;

			URL urlConfig=null;
			try
			{
				urlConfig=new URL(sConfigFileName);
				// Set before opening the stream, so each catch resets it to null and getParameter
				// falls back to browser parameters.
				configProperties=new Properties();
				InputStream in=urlConfig.openStream();
				try
				{
					configProperties.load(in);
				}
				finally
				{
					// Closes the stream even when load throws.
					in.close();
				}
			}
			catch(MalformedURLException e)
			{
				configProperties=null;
				new MessageBox(ERR_CANT_LOAD_CONFIG_FILE+sConfigFileName,ERR_ERR);
			}
			catch(IOException e)
			{
				configProperties=null;
				new MessageBox(ERR_CANT_LOAD_CONFIG_FILE+sConfigFileName,ERR_ERR);
			}
		}
	}
}
