/*
 * Contract for a view that takes a background image URL and channels to show.
 */
package de.telnevio.SunnyViewer;

import java.net.URL;

interface ChannelViewer
{
	public void setBGImage(URL url);
	public void addChannel(Channel c);
}
