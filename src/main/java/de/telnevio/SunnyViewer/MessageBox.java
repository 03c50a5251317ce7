/*
 * The constructor does all the work: it builds the dialog on a new Frame, adds one row per message
 * line plus a spacer and a button, then packs it, centres it on the screen and shows it, so
 * callers only construct it. Closing disposes the owner Frame, which also disposes this dialog.
 */
package de.telnevio.SunnyViewer;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;

/**
 * Non-modal dialog with one centred label per message line, a spacer and an Ok button. It closes,
 * with its owner frame, on Ok, on any key at the button, or on window close.
 */
class MessageBox extends Dialog implements ActionListener,KeyListener
{
	int			height=150;
	int			width=500;
	Rectangle	bounds;
	Label		lab;
    String  	message;

	public MessageBox(String m,String Title)
	{
		// A new Frame serves as owner because none is passed in; false makes the dialog non-modal,
		// so the constructor returns right after show.
		super(new Frame(),false);
		message=m;
        setTitle(Title);
		StringTokenizer Token=new StringTokenizer(message,"\n",false);
		FlowLayout FL=new FlowLayout();
		FL.setHgap(0);
		FL.setVgap(0);
		// The initial single row covers the spacer panel, which is added without a row increment:
		// two message lines end with 4 rows for 4 panels.
		GridLayout GL=new GridLayout(1,1,0,0);
		
        Toolkit toolkit=getToolkit();
        Dimension d=toolkit.getScreenSize();
        
		setLayout(GL);
		addNotify();

		while(Token.hasMoreElements())
		{
			GL.setRows(GL.getRows()+1);
			Container p=new Panel();
			p.setLayout(FL);
			// Five spaces on each side keep the text away from the dialog edges.
			lab=new Label("     "+Token.nextElement()+"     ");

			p.add(lab);
			this.add(p);
		}

		Container p=new Panel();
		p.setLayout(FL);
		p.add(new Label("   "));
		this.add(p);

		GL.setRows(GL.getRows()+1);
		p=new Panel();
		p.setLayout(FL);
		Button btn=new Button("Ok");
		btn.addActionListener(this);
		btn.addKeyListener(this);
		p.add(btn);
		this.add(p);

		
		pack();
		setResizable(false);

		// In der Mitte des Bildschirms platzieren...
		setLocation(new Point((d.width/2)-(getSize().width/2),(d.height/2)-(getSize().height/2)));
		show();
	}
	
    /**
     * Window close arrives through the old event model as WINDOW_DESTROY.
     */
    public boolean handleEvent(Event evt)
	{
		if(evt.id==Event.WINDOW_DESTROY)
		{
			getOwner().dispose();
			return(true);
		}
		else
			return super.handleEvent(evt);
	}
	
	public void actionPerformed(ActionEvent evt)
	{
        String arg=evt.getActionCommand();

        // The action command defaults to the button label, so it matches "Ok".
        if(arg.equals("Ok")) getOwner().dispose();
	}
	
	/**
	 * Any key pressed while the button has focus closes the dialog.
	 */
	public void keyPressed(KeyEvent e)
	{
		getOwner().dispose();
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
