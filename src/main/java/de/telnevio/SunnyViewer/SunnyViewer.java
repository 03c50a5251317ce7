/*
 * Base panel for viewers: each subclass reads its own settings in loadSettings, with compName
 * holding its configured name.
 */
package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Panel;

abstract class SunnyViewer extends Panel
{
   	String compName;
   	public abstract void loadSettings(Applet a,DataSource ds,int comp);
}
