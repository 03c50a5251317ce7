/*
 * Static helpers shared by the viewer components: rounding to a number of decimals, drawing
 * shadowed text, and reading typed applet parameters. The integer and boolean readers build on
 * readParameter, so a missing parameter falls back to the given default. readColorParameter parses
 * '#RRGGBB' text itself and returns the default for anything else.
 */
package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;

public class Tools {
	public final static double precision(double number, int precision) {
		// Scales, rounds to the nearest whole number and scales back: precision(3.14159, 1) gives
		// factor 10, round(31.4159) = 31, result 3.1.
		double factor = Math.pow(10d, (double)precision);
		return (Math.round(number * factor) / factor);
	}	

	public static void draw3DString(Graphics g, String sString, int x, int y) {
		// The shadow sits one pixel right of and below the text, and the text is drawn over it in
		// the caller's color, which stays set when the method returns.
		Color oldColor = g.getColor();
		
		// Draw the Shadow
		g.setColor(Color.black);
		g.drawString(sString, x + 1, y + 1);
		
		// Draw the Text
		g.setColor(oldColor);
		g.drawString(sString, x, y);
	}
		
	/*
		Parameter-Helper Functions
	*/
	static final int LANG_MIN = 0, LANG_DE = 0, LANG_ENG = 1, LANG_MAX = 1;
		
	public static String readParameter(Applet app, String sName, String sDefault) {
		// Liest einen String-Parameter ein
		String sTmp = app.getParameter(sName);
		if (sTmp == null) 
			sTmp = sDefault;
		return sTmp;
	}
		
	public static int readIntParameter(Applet app, String sName, int nDefault) {
		// Read an integer parameter
		String sTmp = readParameter(app, sName, "" + nDefault);
		if (sTmp == null) sTmp = "" + nDefault;
			
		int value;		
		try {
			// Text that is not a number, such as "abc", yields the default instead of throwing.
			value = Integer.parseInt(sTmp);
		} catch (NumberFormatException e) {
			value = nDefault;
		}
		return (value);
	}

	public static boolean readBoolParameter(Applet app, String sName, boolean bDefault) {
		// Only the integer 1 counts as true; 0, 2 or any other number is false, and non-numeric
		// text yields the default.
		return(readIntParameter(app, sName, bDefault ? 1:0) == 1);
	}

	public static Color readColorParameter(Applet app, String sName, Color Default) {
		// Get an color value encoded in html format
				
		int r = 0, g = 0, b = 0;
		String sTmp = app.getParameter(sName);
		if (sTmp == null) return(Default);
		
		// Check if valid color information
		if ((sTmp.length() == 7) && (sTmp.charAt(0) == '#')) {
			try {
				// Each pair of hex digits gives one channel: "#FF8000" gives r=255, g=128, b=0.
				r = Integer.parseInt(sTmp.substring(1, 3), 16);
				g = Integer.parseInt(sTmp.substring(3, 5), 16);
				b = Integer.parseInt(sTmp.substring(5, 7), 16);
			} catch (NumberFormatException e) {
				System.out.println("Bad value: Parameter '" + sName + "'");
				return Default;
			}
			
			return(new Color(r, g, b));
		}
		else 
			return(Default);
	}
}
