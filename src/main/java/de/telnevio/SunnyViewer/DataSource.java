/*
 * Contract for the channel provider: it creates or finds channels, runs the connection lifecycle
 * and reports grid changes to GridListener objects.
 */
package de.telnevio.SunnyViewer;

interface DataSource
{
	public Channel getChannel(String MetaName,String Unit,String Name,String statustext);
	public Channel findChannel(String Name);
	public void connect();
	public void stop();
	public void start();
	public void disconnect();
	public void addGridListener(GridListener gl);
}
