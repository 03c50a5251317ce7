/*
 * Lightens or darkens each pixel's red, green and blue by a percentage while keeping alpha, either
 * for the whole image or only inside a given rectangle. Pixels outside that rectangle pass through
 * unchanged.
 */
package de.telnevio.SunnyViewer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.RGBImageFilter;

class HighlightFilter extends RGBImageFilter
{
	boolean	brighter;
	int		percent;
	boolean	bPartial;
	Dimension	PartialDim=new Dimension();
	Point		PartialPoint=new Point();

	public HighlightFilter(boolean makebrighter,int percentstep)
	{
		bPartial=false;
		brighter=makebrighter;
		percent=percentstep;
		// Lets RGBImageFilter filter palette entries of indexed images instead of every pixel.
		canFilterIndexColorModel=true;
	}
	
	public HighlightFilter(boolean makebrighter,int percentstep,int x,int y,int w,int h)
	{
		bPartial=true;
		PartialDim.setSize(w,h);
		PartialPoint.x=x;
		PartialPoint.y=y;
		brighter=makebrighter;
		percent=percentstep;
		canFilterIndexColorModel=true;
	}

	public int filterRGB(int x,int y,int rgb)
	{
		int r,g,b;
		int nr,ng,nb;

		if(bPartial)
			if(x<PartialPoint.x||x>PartialPoint.x+PartialDim.width||
			   y<PartialPoint.y||y>PartialPoint.y+PartialDim.height)
				return(rgb);

		// Um percent Prozent heller/dunkler...
		r=(rgb>>16)&0xFF;
		g=(rgb>> 8)&0xFF;
		b=(rgb>> 0)&0xFF;
		
		if(brighter)
		{
			// Lightening moves each channel toward 255: r=100 with percent 20 gives 255-155*80/100
			// = 131, while darkening gives 100*80/100 = 80.
			nr=255-(255-r)*(100-percent)/100;
			ng=255-(255-g)*(100-percent)/100;
			nb=255-(255-b)*(100-percent)/100;
		}
		else
		{
			nr=r*(100-percent)/100;
			ng=g*(100-percent)/100;
			nb=b*(100-percent)/100;
		}

		// Clamping matters only when percent is outside 0 to 100; for example, darkening with 150
		// gives negative values, which become 0.
		if(nr<0)nr=0;if(nr>255)nr=255;
		if(ng<0)ng=0;if(ng>255)ng=255;
		if(nb<0)nb=0;if(nb>255)nb=255;

		// Nur die RGB Bytes modifizieren, Alpha Kanal bleibt erhalten.
		return(
			(rgb&0xFF000000)|
			(nr<<16				)|
			(ng<< 8				)|
			(nb<<0				)
			);
	}
}
