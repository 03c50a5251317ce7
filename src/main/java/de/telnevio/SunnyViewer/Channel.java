/*
 * Holds one data channel: its name, unit, meta name, id, subscription flag and a rolling buffer of
 * the latest 100 time/value samples, plus optional status texts. setValue adds samples, and the
 * owner then calls dispatchEvent or dispatchServerConnectEvent to notify the registered
 * ChannelListener objects, since setValue never notifies anyone itself.
 */
package de.telnevio.SunnyViewer;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Channel
{
	/**
	 * Sentinel returned by getLastValue on an empty channel, which getStatusText turns into "---".
	 */
	static final float	INVAL_FLOAT=-1234568000;

	// Keep last n values
	static final int		BUF_SIZE=100;
	/**
	 * Parallel to YValue: index i of both arrays is one sample, valid only below iValCnt, oldest
	 * first.
	 */
	int[]					XValue=new int[BUF_SIZE];
	float[]					YValue=new float[BUF_SIZE];
	/**
	 * Grows to BUF_SIZE and then stays there while older samples are shifted out.
	 */
	int						iValCnt=0;

	private String			name;
	private String			unit;
	private String			metaName;
	private byte			id;
	private Vector			listeners=new Vector(5);
	/**
	 * Starts at 0, so a channel that only ever reports negative values keeps 0 here.
	 */
	private float			greatestValueEver=0.0F;
	private boolean			isAbo=false;
	
	private Vector			statusTexts=new Vector(10);

	public Channel()
	{
		// -1 marks a channel with no id assigned until setID is called.
		id=-1;
	}
	
	public final boolean getIsAbo()
	{
		return isAbo;
	}
	
	public final void setIsAbo(boolean b_isAbo)
	{
		isAbo=b_isAbo;
	}

	public final int getMaxValCnt()
	{
		return BUF_SIZE;
	}

	public final void setName(String n)
	{
		name=n;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void setID(byte b)
	{
		id=b;
	}

	public final byte getID()
	{
		return id;
	}

	public final String getUnit()
	{
		return unit;
	}

	public final void setUnit(String u)
	{
		unit=u;
	}

	public final String getMetaName()
	{
		return metaName;
	}

	public final void setMetaName(String m)
	{
		metaName=m;
	}
	
	/**
	 * Only the newest time stamp is checked, so a time equal to an older sample is still stored;
	 * on an empty channel getLastTime gives 0, so t=0 is ignored. With 100 samples stored, a new
	 * one shifts all entries left by one, drops index 0 and is written at index 99.
	 */
	public void setValue(int t,float f)
	{
		// Wert wurde schon eingetragen???
		if(getLastTime()==t)
			return;

		if(iValCnt<=(BUF_SIZE-1))
		{
			// Platz in den Puffern ist noch vorhanden, den Wert
			// einfach anhängen...
			XValue[iValCnt]=t;
			YValue[iValCnt++]=f;
		}
		else
		{
			// Puffer ist bereits voll, älteste Einträge löschen...
			System.arraycopy(XValue,1,XValue,0,BUF_SIZE-1);
			System.arraycopy(YValue,1,YValue,0,BUF_SIZE-1);

			// Neuen Wert anhängen
			XValue[BUF_SIZE-1]=t;
			YValue[BUF_SIZE-1]=f;
		}

		// Bislang größten Wert merken
		greatestValueEver=Math.max(greatestValueEver,f);
	}

	/**
	 * Returns the internal array itself; slots at or above getValCnt hold 0.
	 */
	public int[] getTimeValues()
	{
		return XValue;
	}

	public float[] getYValues()
	{
		return YValue;
	}

	public float getLastValue()
	{
		if(iValCnt>0)
			return YValue[iValCnt-1];
		else
			return INVAL_FLOAT;
	}

	public int getLastTime()
	{
		if(iValCnt>0)
			return XValue[iValCnt-1];
		else
			return 0;
	}

	public int getValCnt()
	{
		return iValCnt;
	}

	public void addValueListener(ChannelListener cl)
	{
		listeners.addElement(cl);
	}

	/**
	 * Listeners are called in registration order, on the caller's thread.
	 */
	public void dispatchEvent()
	{
		Enumeration e=listeners.elements();

		while(e.hasMoreElements())
			((ChannelListener)(e.nextElement())).valueChanged(this);
	}

	public void dispatchServerConnectEvent()
	{
		Enumeration e=listeners.elements();

		while(e.hasMoreElements())
			((ChannelListener)(e.nextElement())).unitChanged(this);
	}

	public final float getGreatesValEver()
	{
		return greatestValueEver;
	}

	public final void setStatusTexts(String statusText)
	{
		statusTexts.removeAllElements();
		
		// StringTokenizer skips empty fields, so "Off,,On" yields two entries and "On" sits at
		// index 1.
		StringTokenizer st=new StringTokenizer(statusText,",");
		while(st.hasMoreTokens())
			statusTexts.addElement(st.nextToken());
	}
	
	/**
	 * The value is cast to int, truncating toward zero, so 2.7 selects entry 2.
	 */
	public final String getStatusText(float value)
	{
		if(statusTexts.size()==0)
			return("---");
		
		// Tested before indexing so the sentinel is never used as a list index.
		if(value==INVAL_FLOAT)
			return("---");
		
		if(statusTexts.size()<=(int)value)
			return("(unknown)");
		else
			return(((String)statusTexts.elementAt((int)value)));
	}
	
	public final boolean hasStatusTexts()
	{
		return(statusTexts.size()>0);
	}
}
