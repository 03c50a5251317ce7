/*
 * Draws a zoomable grid of cells in an AWT component. Each cell is coloured by its load through a
 * 100-entry palette and shows semicolon-separated text laid out in columns. gridChanged stores a
 * cell's text and load, draws that cell into an off-screen image and asks for a repaint, which
 * copies the image to the screen. When bPaintAllNew is set, paint first redraws every visible cell
 * into that image. Mouse presses halve or double the visible area around the clicked cell.
 * loadSettings must run first: it reads the applet parameters, creates the cells and registers for
 * grid changes.
 */
package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 *  The class that paints the Grid
 */

public class ViewerGrid extends SunnyViewer implements GridListener, MouseListener, MouseMotionListener {

	/**
	 * Set by the first gridChanged; until then paint overlays the waiting text.
	 */
	boolean bGridValuesPresent = false;

	int iLanguage;

	/**
	 * In demo mode this counter advances on every colour lookup, so the colours cycle regardless
	 * of the real load.
	 */
	int iOldAuslast = 0;

	boolean bDemo = false;

	/**
	 * Number of cells in use per axis, set by SetMaxGrids; the view is clamped to these bounds.
	 */
	int MaxXGrids = 20;

	int MaxYGrids = 20;
	/**
	 * The top-left visible cell is (XViewPoint, YViewPoint), and ViewWidth by ViewHight cells are
	 * shown.
	 */
	int XViewPoint = 0;
	int YViewPoint = 0;
	int ViewWidth = 20;
	int ViewHight = 20;

	/**
	 * Storage is fixed at 100 by 100, but SetMaxGrids fills only the first MaxXGrids by MaxYGrids
	 * entries.
	 */
	Grid[][] Grids = new Grid[100][100];

	Color[] Palette = new Color[100];
	int PalColCnt = 0;
	/**
	 * Loads at or above this value get black text; lower loads get white text.
	 */
	int TextColorBalance = 50;
	FontMetrics fm;

	/**
	 * When true, the next paint clears the buffer and redraws all visible cells, and PaintGrid
	 * draws every cell raised.
	 */
	boolean bPaintAllNew = false;
	/**
	 * Only xPos and yPos are used; they mark the last updated cell, so its sunken frame can be
	 * redrawn raised on the next update.
	 */
	Grid LastGrid = new Grid();

	boolean bPaintBGImage = false;
	Image BgrdImg;
	Image DBImg;
	Graphics DBGc;
	Color BGColor = Color.gray;
	Color TextColor = Color.white;

	String FontName = "Dialog";
        
        /**
         * Serves as the preferred and minimum size and as the centring box for the waiting text.
         */
        Dimension compDim = new Dimension(500,300);
	
	Applet applet;

	final static String WAITSTRING = "Waiting for initial values...";

	class Grid {
		byte Auslastung;
		byte xPos, yPos;
		int GridTextLen;
		char[] GridText;

		public final void setText(String text) {
			GridText = text.toCharArray();
			GridTextLen = text.length();
		}

		final String getText() {
			return new String(GridText);
		}

		Grid(int x, int y, int pAuslas, String pText) {
			setText(pText);
			Auslastung = (byte) pAuslas;
			xPos = (byte) x;
			yPos = (byte) y;
		}

		Grid() {
			setText(" ");
			Auslastung = 0;
			xPos = 0;
			yPos = 0;
		}

		final boolean isVisible() {
			if ((xPos < XViewPoint) || (xPos >= XViewPoint + ViewWidth))
				return false;
			if ((yPos < YViewPoint) || (yPos >= YViewPoint + ViewHight))
				return false;
			return true;
		}
		
		/**
		 * Text of one character or less, such as the " " placeholder, counts as no values.
		 */
		final boolean hasValues()
		{
			if (GridTextLen > 1 ) return true;
			else return false;
		}
		/**
		 * Offsets are relative to the view: cell 7 with XViewPoint 5 and 25-pixel cells lands at
		 * (7-5)*25 = 50.
		 */
		final int calcGridPosX() {
			return xPos * calcGridSizeX() - XViewPoint * calcGridSizeX();
		}

                final int calcGridPosY() {
                        return yPos * calcGridSizeY() - YViewPoint * calcGridSizeY();
                }

		/**
		 * last is the raised flag of draw3DRect, so the newest update appears sunken and the
		 * previous one raised.
		 */
		final void paint(Graphics g, boolean last) {
		    if ( hasValues() )
		    {
			    int xSize = calcGridSizeX();
			    int ySize = calcGridSizeY();
			    int xPos = calcGridPosX();
			    int yPos = calcGridPosY();
		    
			    g.setColor(calcGridColor(Auslastung));
			    // The fill is inset one pixel so the frame drawn next stays visible.
			    g.fillRect(xPos + 1, yPos + 1, xSize - 1, ySize - 1);
			    g.setColor(Color.lightGray);
			    g.draw3DRect(xPos, yPos, calcGridSizeX() - 1, calcGridSizeY() - 1, last);
			    printText(g);
		    }
		}

		/**
		 *  Print the Text inside a Grid
		 */
		final void printText(Graphics g) {
			// Rows hold up to three fields. A first pass measures the column widths over the rows
			// that fit, and a second pass draws the rows.
			int firstLen = 0;
			boolean bLabelsPresent = false;
			String s = new String(GridText);
			int sizeX = calcGridSizeX();
			int sizeY = calcGridSizeY();
			int posX = calcGridPosX();
			int posY = calcGridPosY();
			// The clip keeps long text inside this cell; it is reset to the whole component at the
			// end.
			g.setClip(posX, posY, sizeX - 1, sizeY - 1);

			// Variable um f√ºr jede Spalte die Breite zu ermitteln.
			if (fm == null)
				fm = g.getFontMetrics();
			int iLineCount = 0;
			int iMaxWidth1 = 0;
			int iMaxWidth2 = 0;
			int iMaxWidth3 = 0;

			StringTokenizer st = new StringTokenizer(s, ";");

			while (st.hasMoreTokens()) {
				// A last row may lack its second or third field.
				String str1 = st.nextToken();
				String str2 = st.hasMoreTokens() ? st.nextToken() : "";
				String str3 = st.hasMoreTokens() ? st.nextToken() : "";

				// Rows whose second and third fields are blank are labels: they are left out of
				// the widths, and any label makes the first row underlined. StringTokenizer skips
				// empty tokens, so ";;" merges fields.
				if ((str2.trim().length() + str3.trim().length()) != 0) { // Eine Zeile mit Valuse
					iMaxWidth1 = Math.max(iMaxWidth1, fm.stringWidth(str1));
					iMaxWidth2 = Math.max(iMaxWidth2, fm.stringWidth(str2));
					iMaxWidth3 = Math.max(iMaxWidth3, fm.stringWidth(str3));
				} else {
					// Eine Label-Zeile
					bLabelsPresent = true;
				}
				iLineCount++;
				// Measuring stops once the counted rows exceed the cell height.
				if (iLineCount * fm.getHeight() > sizeY)
					break;
			}

			// Jetzt wo wir die breiten der Spalten kennen drucken wir die
			// Values
			g.setColor(calcGridTextColor(Auslastung));
			st = new StringTokenizer(s, ";");
			// A row is drawn only if its full height fits: with 15-pixel lines and a 40-pixel
			// cell, rows 0 and 1 are drawn (30 ≤ 40) and row 2 (45) is not.
			for (int i = 0; (st.hasMoreTokens()) && (fm.getHeight() * (i + 1) <= sizeY); i++) {
				String str1 = st.nextToken();

				g.drawString(str1, posX + 5, posY + fm.getAscent() + (fm.getHeight() * (i)));
				if ((i == 0) && (bLabelsPresent)) {
					// The underline sits at the baseline plus descent of the first row and is as
					// wide as its first field.
					g.drawLine(posX + 5, posY + fm.getDescent() + fm.getAscent() + (fm.getHeight() * i), posX + 5 + fm.stringWidth(str1), posY + fm.getDescent() + fm.getAscent() + (fm.getHeight() * i));
				}
				if (!st.hasMoreTokens()) break;
				String str2 = st.nextToken();

				// The second column is right-aligned: with widths 40 and 30, a 12-pixel string
				// starts at posX+5+40+5+30-12 = posX+68.
				g.drawString(str2, posX + 5 + iMaxWidth1 + 5 + iMaxWidth2 - fm.stringWidth(str2), posY + fm.getAscent() + (fm.getHeight() * i));
				if (!st.hasMoreTokens()) break;
				String str3 = st.nextToken();

				// The third column starts 5 pixels after the second column's widest entry.
				g.drawString(str3, posX + 5 + iMaxWidth1 + 5 + iMaxWidth2 + 5, posY + fm.getAscent() + (fm.getHeight() * i));
			}
			g.setClip(0, 0, getSize().width, getSize().height);
		}
	}

	/**
	 *  Constructor initializes the colors
	 */
	public ViewerGrid() {
		// Init Colors as Night-Rider
		int r = 0;
		int g = 0;
		int b = 0;

		PalColCnt = 100;

		// The palette runs red, then yellow-green, then green-blue, then blue as i grows, and is
		// stored reversed. Load 0 therefore maps to Palette[0], built at i=99 (near blue), and
		// load 100 to red. The blue segment uses 3.3*i, giving 168 at i=51 and 247 at i=75.
		for (int i = 0; i < PalColCnt; i++) {
			if ((i >= 0) && (i <= 25)) {
				r = 250;
				g = 10 * i;
				b = 0;
			}
			if ((i > 25) && (i <= 50)) {
				r = 10 * (50 - (i));
				g = 250;
				b = 0;
			}
			if ((i > 50) && (i <= 75)) {
				r = 0;
				g = 250;
				b = (int) (3.3 * i);
			}
			if ((i > 75) && (i <= 100)) {
				r = 0;
				g = 10 * (100 - (i));
				b = 250;
			}
			Palette[99 - i] = new Color(r, g, b);
		}

		// The component listens to its own mouse events for zooming and cursor changes.
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 *  Conversions
	 */
	final byte xPixelToGrid(int x) {
		// Pixel to cell: with width 500 and ViewWidth 20, cells are 25 pixels wide, so x=130 gives
		// 5+XViewPoint.
		return (byte) (x / (getSize().width / ViewWidth) + XViewPoint);
	}

	final byte yPixelToGrid(int y) {
		return (byte) (y / (getSize().height / ViewHight) + YViewPoint);
	}

	/**
	 * Integer division leaves leftover pixels unused at the right and bottom edges.
	 */
	final int calcGridSizeX() {
		return getSize().width / ViewWidth;
	}

	final int calcGridSizeY() {
		return getSize().height / ViewHight;
	}

	public final void gridChanged(byte gridX, byte gridY, byte load, String gridText) {
		// This locks the same monitor as paint, so buffer drawing and full redraws never
		// interleave.
		synchronized (this) {
			
			// Only Init if we have some to do...
			if (DBImg == null)
				initDoubleBuffer();

			// Empty text stores the " " placeholder, so the cell reads as having no values. A full
			// redraw is then forced to clear its old image from the buffer.
			if (gridText.length() > 0)
				Grids[gridX][gridY].setText(gridText);
			else {
				Grids[gridX][gridY].setText(" ");
				bPaintAllNew = true;
			}
			bGridValuesPresent = true;
			// The cell is drawn into the buffer before repaint, so the copy to screen already
			// shows the change.
			PaintGrid(DBGc, gridX, gridY, load);
			repaint();
		}
	}

	/**
	 *  Paint an single grid
	 */
	final void PaintGrid(Graphics g, int gridX, int gridY, int load) {
		boolean bDblBuff = bPaintAllNew;
		
		// Cells without values are skipped entirely, and their load is not stored.
		if ( Grids[gridX][gridY].hasValues() )
		{
			if (!bDblBuff)
			{
				// On an incremental update the previously updated cell is redrawn raised before
				// the new cell is drawn sunken.
				Grids[LastGrid.xPos][LastGrid.yPos].paint(g, true);
			}
	
			// LastGrid is updated during full redraws too, so afterwards it points at the last
			// cell in loop order.
			LastGrid.xPos = (byte) gridX;
			LastGrid.yPos = (byte) gridY;
	
			Grids[gridX][gridY].Auslastung = (byte) load;
			if (bDblBuff)
				Grids[gridX][gridY].paint(g, true);
			else 
				Grids[gridX][gridY].paint(g, false);
		}
	}

	final Color calcGridColor(int pAuslast) {
		int Auslastung;

		if (bDemo) {
			Auslastung = ++iOldAuslast % 100;
		}
		else
			Auslastung = pAuslast;
		// The load is clamped to 0..100 and scaled to an index by (99*load)/100: load 50 gives 49
		// and load 100 gives 99.
		if (Auslastung > 100)
			Auslastung = 100;
		if (Auslastung < 0)
			Auslastung = 0;

		int i = ((PalColCnt - 1) * Auslastung) / 100;
		
		if (i > PalColCnt) {
			return new Color(255, 255, 255);
		} else {
			return Palette[i];
		}
	}

	final Color calcGridTextColor(int auslastung) {
		if (auslastung >= TextColorBalance)
			return Color.black;
		else
			return Color.white;
	}

	/**
	 * Returns whether the view changed. Zooming in on a cell without values does nothing. Example:
	 * MaxXGrids 20, view width 20, zoom in on cell 15: the width becomes 10 and XViewPoint becomes
	 * 15-5 = 10, so cells 10..19 are shown.
	 */
	final boolean calcNewView(int MouseX, int MouseY, boolean bZoomIn) {
		byte iCurSelectedXGrid = xPixelToGrid(MouseX);
		byte iCurSelectedYGrid = yPixelToGrid(MouseY);
		int oldWidth, oldHight, oldXView, oldYView;

		if ((Grids[iCurSelectedXGrid][iCurSelectedYGrid].hasValues() == false) && bZoomIn) {
			return false;
		}
		oldWidth = ViewWidth;
		oldHight = ViewHight;
		oldXView = XViewPoint;
		oldYView = YViewPoint;
		if (bZoomIn) {
			ViewWidth /= 2;
			ViewHight /= 2;
		} else {
			ViewWidth *= 2;
			ViewHight *= 2;

		}
		// The width and height are held between 1 and the grid maximum.
		if (ViewWidth <= 0)
			ViewWidth = 1;
		if (ViewHight <= 0)
			ViewHight = 1;

		if (ViewWidth >= MaxXGrids)
			ViewWidth = MaxXGrids;
		if (ViewHight >= MaxYGrids)
			ViewHight = MaxYGrids;
		XViewPoint = iCurSelectedXGrid - ViewWidth / 2;
		YViewPoint = iCurSelectedYGrid - ViewHight / 2;
		// A view running past the right or bottom edge is shifted back by half its size.
		if (XViewPoint + ViewWidth > MaxXGrids) {
			XViewPoint -= (ViewWidth / 2);
		}
		if (YViewPoint + ViewHight > MaxYGrids) {
			YViewPoint -= (ViewHight / 2);
		}
		if (XViewPoint < 0)
			XViewPoint = 0;
		if (YViewPoint < 0)
			YViewPoint = 0;
		if (XViewPoint >= MaxXGrids)
			XViewPoint = MaxXGrids;
		if (YViewPoint >= MaxYGrids)
			YViewPoint = MaxYGrids;
		if ((oldXView != XViewPoint) || (oldYView != YViewPoint) || (oldWidth != ViewWidth) || (oldHight != ViewHight)) {
			return true;
		}
		return false;
	}

	/**
	 * All cells in range become empty, and calcNewView(0,0,false) zooms fully out. The doubled
	 * width is clamped to the maximum, and the view point 0-10 is clamped to 0. Values above 100
	 * would overrun the fixed arrays.
	 */
	public final void SetMaxGrids(byte pMaxX, byte pMaxY) {
		MaxXGrids = pMaxX;
		MaxYGrids = pMaxY;
		for (int i = 0; i < MaxXGrids; i++) {
			for (int j = 0; j < MaxYGrids; j++) {
				Grids[i][j] = new Grid(i, j, 0, "");
			}
		}
		calcNewView(0, 0, false);
		bPaintAllNew = true;
		repaint();
	}

	/**
	 * The buffer takes the component size at first creation and is only created while it is null,
	 * so it keeps that size.
	 */
	synchronized void initDoubleBuffer() {
		if (DBImg == null) {
			DBImg = createImage(getSize().width, getSize().height);
			DBGc = DBImg.getGraphics();
			DBGc.clipRect(0, 0, getSize().width, getSize().height);

			if (bPaintBGImage) {
				DBGc.drawImage(BgrdImg, 0, 0, getSize().width, getSize().height, null);
			}
		}
	}

	/**
	 * Overriding update skips AWT's default background clear, and paint covers the whole area from
	 * the buffer.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	public final synchronized void paint(Graphics g) {
		fm = g.getFontMetrics();
		if (DBImg == null) {
			initDoubleBuffer();
		}

		if (bPaintAllNew) {
			if (bPaintBGImage) {
				DBGc.drawImage(BgrdImg, 0, 0, getSize().width, getSize().height, null);
			} else {
				DBGc.setColor(BGColor);

				DBGc.fillRect(0, 0, getSize().width - 1, getSize().height - 1);
			}

			for (int i = XViewPoint; i < XViewPoint + ViewWidth; i++)
				for (int j = YViewPoint; j < YViewPoint + ViewHight; j++) {
					PaintGrid(DBGc, i, j, Grids[i][j].Auslastung);
				}
		}
		// The buffer is scaled onto the component's current size.
		g.drawImage(DBImg, 0, 0, getSize().width, getSize().height, getBackground(), this);

		bPaintAllNew = false;
		if ( !bGridValuesPresent )
		{
			// waiting for values
			paintWaitingText(g);
		}
		
		
	}
	private void paintWaitingText( Graphics g)
	{
		if ( fm != null )
		{
			// The text is centred in compDim rather than in the current component size.
			int w = compDim.width /2 - fm.stringWidth(WAITSTRING)/2;
			int h = compDim.height/2;
			g.setColor(TextColor);
			Tools.draw3DString(g, WAITSTRING, w, h);
		}
	}

	public Dimension getPreferredSize() {
		return compDim;
	}

	public Dimension getMinimumSize() {
		return compDim;
	}

	/**
	 *  Mouse Methods  
	 */
	public void mousePressed(MouseEvent e) {
		// Handle right Button
		boolean bChangedView = false;

		synchronized (this) {
			// Button 3, the right button, zooms out.
			if (e.getButton() != MouseEvent.BUTTON3) {
				// Any button other than BUTTON3 zooms in.
				bChangedView = calcNewView(e.getX(), e.getY(), true);
			} else {
				bChangedView = calcNewView(e.getX(), e.getY(), false);
			}
			if (bChangedView) {
				bPaintAllNew = true;
				//Just repaint the hole toll oldie
				repaint();
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		setCursor(Frame.DEFAULT_CURSOR);
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// The cursor becomes a hand only over cells that have values.
		byte iCurSelectedXGrid = xPixelToGrid(e.getX());
		byte iCurSelectedYGrid = yPixelToGrid(e.getY());

		if (Grids[iCurSelectedXGrid][iCurSelectedYGrid].hasValues())
			setCursor(Frame.HAND_CURSOR);
		else
			setCursor(Frame.DEFAULT_CURSOR);
	}

	/**
		 *  Wait for Images te be loaded...
		 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// ALLBITS means the image is complete.
		if (infoflags == ALLBITS) {
			repaint();
		}
		// Returning true keeps image updates coming.
		return true;
	}

	/**
	 *  Load the picture an start MediaTracker
	 */
	public void setBGImage(URL BGImgName) {
		// waitForAll blocks until the image loads. An interruption leaves bPaintBGImage false, so
		// the plain background colour is used.
		try {
			BgrdImg = getToolkit().getImage(BGImgName);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(BgrdImg, 0);
			tracker.waitForAll();
			bPaintBGImage = true;
		} catch (InterruptedException ex) {}
		catch (SecurityException ex) {
			new MessageBox("Security Problem: Can't load Picture:\n" + BGImgName, "Error Loadling Picture...");
			ex.printStackTrace();
		}
	}

	public int getPrefLang() {
		return iLanguage;
	}
	
   public void loadSettings( Applet a, DataSource dataSource, int iIndex )
   {
   	applet = a;
   	// Every parameter is prefixed with the component name: index 2 with no name2 parameter reads
   	// component2.Width and so on.
   	compName = Tools.readParameter(a, "name"+iIndex, "component"+iIndex );
   	compDim = new Dimension( Tools.readIntParameter(a, compName+".Width",compDim.width),
   	Tools.readIntParameter(a, compName+".Height", compDim.height));
   	FontName = Tools.readParameter(a, compName+".FontName", FontName);
 	  this.setFont(new Font(FontName, Font.BOLD, Tools.readIntParameter(a, compName+".FontSize", 12)));
   	bDemo = Tools.readIntParameter( a, compName+".Demo" , 0 ) != 0;
         
      String bgPic = Tools.readParameter(a,compName+".BGPicture","");
      if ( bgPic.length()>0)
      {
               URL u;
               try {
                  u = new URL(a.getDocumentBase() , bgPic );
                  setBGImage(u);
               } catch (MalformedURLException e ) {};
      }
      BGColor = Tools.readColorParameter(a, compName+".BGColor", BGColor );
      TextColor = Tools.readColorParameter(a, compName+".TextColor", TextColor );
      
      // The applet must be a SunnyApplet, or this cast throws ClassCastException.
      iLanguage = ((SunnyApplet)a).getLanguage();
      resize(20,20);
      // The cells are created before registering as a listener, so incoming grid changes find
      // initialised cells.
      SetMaxGrids((byte)20, (byte)20);
   	dataSource.addGridListener(this);
   }
   /**
    * Walks up from the applet's parent to the nearest Frame and sets its cursor. Nothing happens
    * if there is none, and applet must already be set by loadSettings.
    */
   public void setCursor( int c )
   {
       Container parentComp = applet.getParent();
       while ( !(parentComp instanceof Frame) && parentComp != null)
         parentComp = parentComp.getParent();
       
       if ( parentComp != null )
       {
        ((Frame)parentComp).setCursor(c);
       }
   }
   public void out( String s )
   {
      // Writes the message to standard output.
      System.out.println(s);
   }
}
