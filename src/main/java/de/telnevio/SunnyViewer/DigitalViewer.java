/*
 * Adds nothing to RawDig, giving the same digital readout under another class name.
 */
package de.telnevio.SunnyViewer;

public class DigitalViewer extends RawDig
{
}
