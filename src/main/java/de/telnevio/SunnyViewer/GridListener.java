/*
 * Callbacks for grid updates, grid dimensions and the preferred language index.
 */
package de.telnevio.SunnyViewer;

interface GridListener
{
	public void gridChanged(byte bGroup,byte bRow,byte bLoad,String grid);
	public void SetMaxGrids(byte bMaxGroups,byte bMaxRows);
	public int getPrefLang();
}
