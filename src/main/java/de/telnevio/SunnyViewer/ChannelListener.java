package de.telnevio.SunnyViewer;

/**
 * Deklaration des Listener Interface für Werteänderungen in Channel Listen.
 */

interface ChannelListener
{
	// Der Wert eines Kanals hat sich verändert...
	public void valueChanged(Channel c);
	// Die Einheit des Kanals wurde übermittelt...
	public void unitChanged(Channel c);
}
