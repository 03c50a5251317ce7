package de.telnevio.SunnyViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.Vector;

public class ViewerDiagram
    extends SunnyViewer
    implements ChannelListener {

    // Darstellungsformen:
    static final int LINECHART = 0;
    static final int AREACHART = 1;
    static final int BARCHART  = 2;

    static final int[] NORMTIMESTEPS = { 5, 15, 30, 60, 120, 300, 600, 900, 1800,
                                  3600, 2 * 3600, 3 * 3600, 4 * 3600, 6 * 3600 };
    static final String DEFAULT_TIME_STR       = " 00:00:00 ";
    static final String DEFAULT_TIME_STR_SMALL = " 00:00 ";
    static final String WAITSTRING = "Waiting for initial values...";
    FontMetrics fm;
    MediaTracker mt = new MediaTracker(this);

    // Paramter
    int      DisplayType;       // Darstellungsart. Kann LINECHART, AREACHART
                                // oder BARCHART sein.
    boolean bDraw3DFrame = true;

    // Diagrammdimensionen (abzueglich der Achsen etc.)
    Dimension compDim = new Dimension(400, 300);
    /**
     * Each Dimension is used as a point or size: width holds x, height holds y.
     */
    Dimension dimInnerChartPos = new Dimension();
    Dimension dimInnerChart    = new Dimension();
    Dimension dimLegendPos     = new Dimension();
    Dimension dimLegend        = new Dimension();


    // Fenster Achsen (Wertebereich)
    int   XRangeLow,    XRangeHeight;
    int   YRangeLow,    YRangeHeight=1;
    int[]   XAxisPos   = {  0 ,0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0};
    String[] XAxisLabel = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    float[]  YAxisPos   = { 0,0,0,0,0,0,0,0,0,0};
    String[] YAxisLabel = {"", "", "", "", "", "", "", "", "", ""};

    // Farben

    Color AxisTextLabelColor = Color.white;
    Vector vGraph = new Vector(10);  // Liste mit Channels
    boolean bTitleVisible = true;   // Titel anzeigen?
    String      sTitle;              // Titeltext
    Color         TitleTextColor = Color.white;
    boolean bLegendVisible = false;   // Legende anzeigen?
    boolean bUseLegendBGColor = false;
    Color         LegendTextColor = Color.white;
    Color         LegendBGColor = Color.white;
    Color         ValLineColor = new Color(0x595959);
    Color         AxisColor = Color.black;

    // Hintergrundbild
    boolean bPaintBGImage = false;
    Image BGImage;
    Image HighlightImage;
    Image dbImage;
    Graphics dbGraphics;
    boolean bBGImageHighlight = false;
    boolean bBGImageCreated = false;
    Color BGColor = Color.blue;

    int     iBGImageHighlightRate = 50;
    int     iValChangeCntr = 0;

    // Ok, nun nen richtigen Font
    String FontName = "Dialog";

    // Standardfarben
    Color ChartColor[] = { Color.red, Color.black, Color.blue,
                               Color.green };
    // Wurden gerade erst Werte geladen? Dann muss der Wertebereich etwas frei
    // bleiben...
    boolean bInitialCalc = true;

    // Muss das Diagramm neu gezeichnet werden?
    boolean bGraphRecalc = true;

    // Datum und Kalender fuer die Beschriftung der Zeitachse (in GMT)
    Date CurDate = new Date();
    GregorianCalendar cal = new GregorianCalendar();


    public Dimension getPreferredSize() {
        return compDim;
    }

    public Dimension getMinimumSize()   {
        return compDim;
    }

    public void addChannel(Channel curChannel) {
    // Channel bekannt machen
       if (curChannel == null) return;
       vGraph.addElement(curChannel);
       curChannel.addValueListener(this);
    }

    /**
     * Only the first channel is checked. Two samples are needed because the X range is derived
     * from their spacing.
     */
    private boolean hasEnoughValues() {
        return vGraph.size() > 0 && ((Channel)vGraph.elementAt(0)).getValCnt() > 1;
    }
    public void paint(Graphics g) {
        fm = g.getFontMetrics();
        // The layout must precede calcAxes, which reads dimInnerChart and fm. fm is set just above
        // because updateLayout returns early while it is null. updateLayout measures the Y labels
        // from the previous calcAxes run.
        updateLayout();
        if (bGraphRecalc && hasEnoughValues()) {
            bGraphRecalc = false;
            calcRanges();
            calcAxes();
        }

        // Hintergrundbild zeichnen
        if (bPaintBGImage) {
            // && binds before ||. The scaled BGImage is drawn when no highlight image exists, or
            // when highlighting is off and the legend has its own background. HighlightImage is
            // already scaled to the component size, so it is drawn unscaled.
            if (!bBGImageHighlight && bUseLegendBGColor || HighlightImage == null)
                g.drawImage(BGImage,0,0,getSize().width,getSize().height, this);
             else
                g.drawImage(HighlightImage,0,0,this);
        }
        else {
            // Zumindest Hintergrundfarbe auf backGC setzen..
            g.setColor(BGColor);
            g.fillRect(0, 0, getSize().width, getSize().height);
        }

        if (bDraw3DFrame) {
           g.setColor(Color.black);
           g.drawRect(0,0,getSize().width-1,getSize().height-1);
           g.setColor(Color.lightGray);
           g.draw3DRect(0,0,getSize().width-2,getSize().height-2,true);
        }

        // gibt es einen Titel? Dann malen, falls sichtbar geforscht...
        if (bTitleVisible) {
          g.setColor(TitleTextColor);
          Tools.draw3DString(g, sTitle, getSize().width/2-fm.stringWidth(sTitle)/2,fm.getHeight());
        }

        // Achsen malen
        drawAxes(g);

        // Kurven im Diagramm zeichnen
        int i = 0;
        Enumeration us = vGraph.elements();
        while (us.hasMoreElements()) {
          Channel curChannel = (Channel)us.nextElement();
          drawChannel(g, getChartColor(i++), curChannel.getTimeValues(),
                          curChannel.getYValues(), curChannel.getValCnt());
        }



       // Gibt es noch keine vollstaendigen Daten, dann wird der Wartestring
       // ausgegeben.
       if (!hasEnoughValues()) {
           drawWaitingText(g);
       }

        // Legende zeichnen?
        if (bLegendVisible) drawLegend(g);

    }

    // Wandelt einen X-Wert in einen Pixelkoordinate um und gibt die Koordinate
    // zurueck
    private final int xToPixel(int xVal) {
        int XRangeLow_Abs = Math.abs(XRangeLow);
        // With XRangeLow at zero or above, the abs terms cancel. This then maps
        // XRangeLow..XRangeHeight linearly onto the inner chart width. Example: range 1000..1600,
        // width 300, x = 1300 gives left edge + 300*300/600 = +150. The math is integer and
        // multiplies before dividing. The callers draw only when XRangeHeight > XRangeLow, so the
        // divisor is positive.
        return dimInnerChartPos.width + dimInnerChart.width *
                          (xVal - XRangeLow + XRangeLow_Abs - XRangeLow)/
                          (XRangeLow_Abs - XRangeLow + Math.abs(XRangeHeight)-XRangeLow);
    }
    // Wandelt einen Y-Wert in einen Pixelkoordinate um und gibt die Koordinate
    // zurueck
    private final int yToPixel(float yVal) {
        float dXRangeLow_Abs = Math.abs((float)YRangeLow);
        // With YRangeLow at 0, the value 0 lands on the bottom edge of the inner chart and
        // YRangeHeight on its top edge. Example: top 10, height 200, range 50, value 25 gives 10 +
        // 200 - 100 = 110.
        return (int)((float)dimInnerChartPos.height + (float)(dimInnerChart.height) -
                                 (float)dimInnerChart.height * (yVal + dXRangeLow_Abs) /
                                 (dXRangeLow_Abs + Math.abs((float)YRangeHeight)));
    }

    private void drawAxes(Graphics g) {
        int yPixel;
        int xPixel;

        // Soll eine Y-Achse gemalt werden?
        if (YAxisLabel != null) {
            // jo, also:
            // Die ganzen YAchsenbeschriftungen vorm Rand malen
            for (int i = 0; i < YAxisPos.length; i++) {

              // Tick positions outside the current value range are skipped.
              if (YAxisPos[i] < YRangeLow || YAxisPos[i] > YRangeHeight) continue;

              // Wert in Pixelkoordinate umwandeln..
              yPixel = yToPixel(YAxisPos[i]);

              // ... zeichnen
              // Erstmal den 'Abstrich':
              g.setColor(AxisColor);
              g.drawLine(dimInnerChartPos.width, yPixel, dimInnerChartPos.width - 5, yPixel);
              // ...und dann die Beschriftung:
              g.setColor(AxisTextLabelColor);
              String sText = YAxisLabel[i];
              // Adding a third of the font height to the baseline roughly centers the label on its
              // tick.
              Tools.draw3DString(g, sText, dimInnerChartPos.width - fm.stringWidth(sText) - 8, yPixel + fm.getHeight() / 3);

              // Und die Uebereinstimmendene Hilfslinie
              drawValLine(g, dimInnerChartPos.width, yPixel, dimInnerChartPos.width +
                                                           dimInnerChart.width - 1, yPixel);
            }
        }

        // Zeichnen nun nochmal alle vertikalen Gitterlinien
        if (XRangeHeight > XRangeLow) {
          for (int i = 0; i < XAxisPos.length; i++)
          {
            // Unused slots hold 0 and fall outside the range.
            if (XAxisPos[i] < XRangeLow || XAxisPos[i] > XRangeHeight) continue;

            // Weil grosso, auf Axencolor
            xPixel = xToPixel(XAxisPos[i]);
            g.setColor(AxisColor);
            g.drawLine(xPixel, dimInnerChartPos.height + dimInnerChart.height,
                                xPixel, dimInnerChartPos.height + dimInnerChart.height + 5);
            // Die Hilfslinie die von Untenausgeht:
            drawValLine(g, xPixel, dimInnerChartPos.height, xPixel,
                             dimInnerChartPos.height + dimInnerChart.height);
            // Noch die X-Achsenbeschriftung daneben
            g.setColor(AxisTextLabelColor);
            String sText = XAxisLabel[i];

            Tools.draw3DString(g, sText, xPixel - fm.stringWidth(sText) / 2,
                   dimInnerChartPos.height + dimInnerChart.height +fm.getHeight() + 5);
          }
        }

        g.setColor(AxisColor);
        g.drawRect(dimInnerChartPos.width - 1, dimInnerChartPos.height,
                    dimInnerChart.width, dimInnerChart.height);
    }


    // Zeichnet eine Kurve. Die Zeitwerte stehen in sKordX_f[], die Messwerte
    // in sKordY_f[], dCoordCnt gibt die Anzahl der gueltigen Punkte an.
    private void drawChannel(Graphics g, Color DrawColor,
                                   int[] sKordX_f, float[] sKordY_f,
                                   int   dCoordCnt) {
       int i = 0;
       // Pixelposition des Y-Werts 0
       int PixelNullValue = yToPixel(0);


       // Fewer than two points or an empty X range give nothing to scale against.
       if (dCoordCnt <= 1 || XRangeHeight <= XRangeLow) return;

       // Two extra slots hold the points on the zero line that close the area polygon.
       int[] yKoords = new int[dCoordCnt + 2];
       int[] xKoords = new int[dCoordCnt + 2];

       // Malen erst ausloesen, wenn mind. 2 Werte da sind, sonst sind die
       // Bereiche doch mies...
       {
           // Erstmal die Werte in Pixelkoordinaten umwandeln
           for (i = 0; i < dCoordCnt; i++) {
             xKoords[i] = xToPixel(sKordX_f[i]);
             yKoords[i] = yToPixel(sKordY_f[i]);
           }

           // Clipping noch auf den relevanten Bereich beschraenken!
           g.setClip(dimInnerChartPos.width, dimInnerChartPos.height + 1,
                     dimInnerChart.width - 1, dimInnerChart.height - 1);

           // Ab hier wird nur noch mit Pixelkoordinaten gearbeitet:
           switch (DisplayType) {
             case LINECHART:
                g.setColor(DrawColor);
                g.drawPolyline(xKoords, yKoords, dCoordCnt);
             break;
             case AREACHART:
                // Das sieht jetzt nen bischen abgefuckt aus, da ich jetzt Punkte
                // auf der X-Achse zu den Gurvendaten dazunehmen muss, damit er
                // die Flaeche auch schoen ausfuellt!

                g.setColor(DrawColor);
                // The polygon is closed by dropping from the last sample to the zero line, then
                // back to the first x. This fills the area under the curve.
                xKoords[dCoordCnt] = xToPixel(sKordX_f[dCoordCnt - 1]);
                yKoords[dCoordCnt] = yToPixel(0);
                xKoords[dCoordCnt + 1] = xKoords[0];
                yKoords[dCoordCnt + 1] = yToPixel(0);
                g.fillPolygon(xKoords, yKoords, dCoordCnt + 2);
                // Der Rand nun noch schwarz zeichnen
                g.setColor(Color.black);
                // Only the data points are outlined, so the baseline stays without a border.
                g.drawPolyline(xKoords, yKoords, dCoordCnt);
             break;
             case BARCHART:
                // ...ich nehme hier lieber ein 3dRect...
                g.setColor(DrawColor);
                for (i = 0; i < dCoordCnt; i++)
                  {
                    // Bars are 20 px wide, centered on the sample time, and reach from the value
                    // down to the zero pixel.
                    g.fill3DRect(xKoords[i] - 10, yKoords[i], 20,
                                 PixelNullValue - yKoords[i], true);
                  }
           }
       }
       // The clip is widened back to the whole component so later drawing is not cut to the chart
       // area.
       g.setClip(0, 0, getSize().width, getSize().height); // Clipping wieder auf das alte Rechteck setzen
    }


    private Color getChartColor(int ColorIndex) {
        if (ColorIndex >= ChartColor.length) return Color.black;
        else            return ChartColor[ColorIndex];
    }
    /**
     * loadSettings calls this with 1,1, which gives the X range 1..2, non-empty before data
     * arrives.
     */
    private void setXRange(int iXLow, int iXWidth) {
      XRangeHeight = iXLow + iXWidth;
      XRangeLow = iXLow;
      YRangeLow = 0;
    }
    private void calcRanges() {

        // Only XRangeLow is reset. XRangeHeight and YRangeHeight keep their maximum across calls,
        // so the ranges can grow but never shrink.
        XRangeLow = Integer.MAX_VALUE;

        Enumeration us = vGraph.elements();
        while (us.hasMoreElements()) {
            Channel curChannel = (Channel)us.nextElement();
            int[] koords = curChannel.getTimeValues();
            XRangeLow  = Math.min(XRangeLow, koords[0]);
            // Solange der Puffer noch nicht voll ist, das Ende des Bereichs
            // aus dem Abstand der ersten beiden Zeitwerte hochrechnen
            if (curChannel.getValCnt() >= 2 && curChannel.getValCnt() < curChannel.getMaxValCnt()) {
              // Projected end = first time + spacing of the first two samples * buffer size.
              // Example: samples at 1000 and 1010 with room for 100 values give 2000. The axis
              // then does not rescale with every new sample.
              XRangeHeight = Math.max(XRangeHeight,
                    (koords[1] - koords[0]) * curChannel.getMaxValCnt() + koords[0]);
            }
            else {
              XRangeHeight = Math.max(XRangeHeight,
                                    curChannel.getLastTime());
            }

            double factor;
            // Only the first calculation leaves 50 % headroom above the largest value. Later calls
            // scale to the value itself.
            if (!bInitialCalc) factor = 1;
            else factor = 1.5;
            YRangeHeight = Math.max(YRangeHeight,
                                    (int)Math.ceil(factor * curChannel.getGreatesValEver()));
            YRangeLow = 0;
        } // while
        bInitialCalc = false;
    }

    public void setLegendOn(boolean val) {
        this.bLegendVisible = val;
    }

    public void setTitle(String val) {
        this.sTitle = val;
    }

    public void setTitleOn(boolean val) {
        this.bTitleVisible = val;
    }


    private void drawLegend(Graphics g) {
       if (bUseLegendBGColor) {
         g.setColor(LegendBGColor);
         g.fill3DRect(dimLegendPos.width,dimLegendPos.height,
                   dimLegend.width, dimLegend.height,true);
         g.setColor(Color.black);
         g.drawRect(dimLegendPos.width,dimLegendPos.height,
                   dimLegend.width, dimLegend.height);
       }
       // jetzt fuer alle ueberwachte Messgroessen kleine farbige Boxen nebst
       // Datentypname malen, und das natuerlich schoen untereinander:

       int i = 0;
       Enumeration us = vGraph.elements();
       while (us.hasMoreElements()) {
         Channel curChannel = (Channel)us.nextElement();
         String tmp = null;
         // i is advanced in the call, so i - 1 below is the current row.
         g.setColor(getChartColor(i++));

         g.fillRect(dimLegendPos.width + 3,
                           dimLegendPos.height + (i - 1) * fm.getHeight() + fm.getAscent()/2 - 2, 8, 8);
         g.setColor(Color.white);

         g.draw3DRect(dimLegendPos.width + 3,
                            dimLegendPos.height + (i - 1) * fm.getHeight() + fm.getAscent()/2 - 2, 8, 8, true);

         if (curChannel.getUnit().length() > 0)
           tmp = curChannel.getName() + " (" + curChannel.getUnit() + ")";
         else
           tmp = curChannel.getName();
         g.setColor(LegendTextColor);

         Tools.draw3DString(g,tmp,dimLegendPos.width + 20,dimLegendPos.height + (i-1) * fm.getHeight() + fm.getAscent());
       }
    }

    // Zuerst muessen die Rahmen mal so berechnet werden, dass das Label,
    // bzw. Achsenbeschriftungen vollkommen sichtbar sind
    private void updateLayout() {
        // Erstmal den Ursprung holen..
        int iViewOriginX;
        // The left margin must fit the widest Y label, at least "0.0", plus 20 px. Room for the
        // title is reserved at the top, and one text line plus 10 px at the bottom for the time
        // labels.
        int iViewOriginY = 10;
        int iViewWidth   = getSize().width  - 10;
        int iViewHeight  = getSize().height - 10;

        int DataNameLenMax = 0, lineCnt = 0, maxLabelDataWidth = 0;

        if (fm == null) return;

        // Erstmal die linke Diagrammmauer setzen:
        // Ich denke, 20 Pixel fuer die Wertangabe (max. 0.0 bis 100.0) links reichen
        iViewOriginX = fm.stringWidth("0.0") + 20;

        // Jetzt die YAchsenbeschriftung ausloten, und wieder 20 Pixel dazurechnen:
        for (int i = 0; i < YAxisLabel.length; i++)
          iViewOriginX = Math.max(iViewOriginX, fm.stringWidth(YAxisLabel[i]) + 20);

        // Gibt es einen Titel? Dann die nach Unten anpassen.
        // Dafuer auch eine Hoehe berechnen.
        if (sTitle != null && sTitle.length() > 0)
          iViewOriginY = fm.getHeight() + 10;
        // Fuer die Label brauche ich 10 Pixel nicht vom Rand und genug Platz
        // um den kompletten Zeitstring auszugeben
        iViewHeight -= (fm.getHeight() + 10);

        // muss noch die Legende eingerechnet werden?
        if (bLegendVisible) {
            Enumeration us = vGraph.elements();
            while (us.hasMoreElements()) {
              Channel curChannel = (Channel)us.nextElement();
              String tmp = curChannel.getName() + " (" + curChannel.getUnit() + ")";
              // The legend is measured as "name (unit)" plus the width of "10", even for channels
              // that drawLegend shows without a unit.
              DataNameLenMax = Math.max(DataNameLenMax, fm.stringWidth(tmp + "10"));
            }
            // eine Zeile pro Channel
            lineCnt = fm.getHeight() * vGraph.size();

            // wenn die Legende im Bild ist, dann muss sie ja am Rand liegen..
            dimLegendPos.setSize(getSize().width - DataNameLenMax - 10,getSize().height/2 - lineCnt/2);
            // Width = text + 3 px inset + 4 px. The legend sits against the right edge and is
            // centered vertically.
            dimLegend.setSize(DataNameLenMax + 3 + 4,lineCnt);
        }
        else
            maxLabelDataWidth =  fm.stringWidth( DEFAULT_TIME_STR )/2;

        // jetzt noch die gesamt Rect sachen setzen.
        dimInnerChartPos.setSize(iViewOriginX,iViewOriginY);
        dimInnerChart.setSize(iViewWidth -
                              DataNameLenMax -
                              maxLabelDataWidth -
                              iViewOriginX - 10,
                              iViewHeight - iViewOriginY);
    }

    private void drawValLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(ValLineColor);
        g.drawLine(x1,y1,x2,y2);
    }
    public void setLegendTextColor(Color val) {
        this.LegendTextColor = val;
    }

    public void setLegendBGColor(Color val) {
        this.LegendBGColor = val;
    }

    public void setBGImage(URL url) {
        try {
            BGImage = getToolkit().getImage(url);
            mt.addImage(BGImage,0);
            // This blocks until the image is loaded or has failed. Painting switches to the image
            // only on success. An interrupt leaves the plain background color.
            mt.waitForAll();
            if ( mt.isErrorAny() )
                System.out.println("Error loadling picture '"+url+"'...");
            else
               bPaintBGImage = true;  // jetzt kann das Ding ran
        } catch (InterruptedException e) {}
        catch (SecurityException f) {
            new MessageBox("Security Problem: Can't load Picture:\n" + url, "Error Loadling Picture...");
            f.printStackTrace();
        }

    }


    private void createHighlightImage() {

        // Wir brauchen erstmal ein Filter...
        AreaAveragingScaleFilter scaleFilter = new AreaAveragingScaleFilter(getSize().width,getSize().height);
        // Fuer die 3d-Box fuer das Linechart
        HighlightFilter chartHighlight = new HighlightFilter(true,iBGImageHighlightRate,dimInnerChartPos.getSize().width-1,
                                                  dimInnerChartPos.getSize().height,
                                                  dimInnerChart.getSize().width-1,
                                                  dimInnerChart.getSize().height);
        // jetzt noch fuer die Legende
        HighlightFilter legendHighlight = new HighlightFilter(true,iBGImageHighlightRate,dimLegendPos.getSize().width,
                                                  dimLegendPos.getSize().height,
                                                  dimLegend.width,
                                                  dimLegend.height);
        // Filter nacheinander aufs Ursprungsbild anwenden
        FilteredImageSource fis = new FilteredImageSource(BGImage.getSource(),scaleFilter);
        // The filters are chained: the source is scaled to the component size, then the chart area
        // is highlighted, then the legend area. The legend filter is left out when the legend
        // paints its own background.
        FilteredImageSource fis2 = new FilteredImageSource(fis,chartHighlight);
        FilteredImageSource fis3 = new FilteredImageSource(fis2,legendHighlight);
        if (bUseLegendBGColor)
            HighlightImage = createImage(fis2);
        else
            HighlightImage = createImage(fis3);

        bBGImageCreated = true;
    }

    public void update(Graphics g) {
        // The buffer is created once, with the size at the first update, and is reused after that.
        // Painting into it and copying at once avoids flicker from clearing the background.
        if (dbImage == null) {
            dbImage     = createImage(this.size().width, this.size().height);
            dbGraphics  = dbImage.getGraphics();
        }
        // Erst in den Puffer zeichnen, dann auf einmal ausgeben
        paint(dbGraphics);
        g.drawImage(dbImage, 0, 0, this);
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
      // Wenn das Bild geladen wurde, dann neu Zeichnen:
      if (infoflags == ALLBITS) {
        repaint();
      }
      return true;
    }

  public void valueChanged(Channel ch) {
    // The ranges are recalculated only once per round, after as many notifications as there are
    // channels. vGraph is at least 1 here, because addChannel stores the channel before it
    // registers the listener.
    iValChangeCntr = (iValChangeCntr + 1) % vGraph.size();
    if (iValChangeCntr == 0) {
        bGraphRecalc = true;
        repaint();
    }
  }

    int iUnitChangeCntr = 0;

  // Diese Funktion wird nur aufgerufen, wenn sich definitiv eine der
  // Einheiten geaendert hat..
  public void unitChanged(Channel ch) {
       // The highlight image is built only once, when every channel has reported a unit change.
       // After that the counter passes vGraph.size() and never matches again unless channels are
       // added.
       ++iUnitChangeCntr;
       if (iUnitChangeCntr == vGraph.size() && bPaintBGImage &&
           bBGImageHighlight && !bUseLegendBGColor && !bBGImageCreated) {
           // createHighlightImage reads the inner chart and legend rectangles, so the layout must
           // be current first.
           updateLayout();
           createHighlightImage();
       }
  }

  private void calcAxes() {
        int i = 0,i2=0;
        int TimeStep;         // Abstand zwischen den Zeitmarken in Sekunden
        int FirstTime;
        boolean TimeWithHMS = false;
        TimeStep = 0;

        // Finde den naechsten Timestep aus der Liste der runden Zeitabstaende
        // 5 Sekunden, 15 Sekunden, ...
        TimeStep = calcTimeStep( DEFAULT_TIME_STR_SMALL );

        // Die Timesteps sind in Sekunden angegeben. Ist der Abstand ein
        // Vielfaches einer Minute, reicht die Ausgabe von Stunden und
        // Minuten, sonst werden auch die Sekunden ausgegeben.
        if (TimeStep % 60 == 0)    // fester Timestep?
    TimeWithHMS = false;    // normaler Modus
        else
        { // Machmal versuchen wir es nochmal mit Sekunden:
          // A step that is not a whole minute needs seconds in the label. The step is recomputed
          // with the wider HH:MM:SS width, which gives fewer marks and a larger step. Seconds are
          // shown only if that step is still not a multiple of 60.
          TimeStep = calcTimeStep( DEFAULT_TIME_STR );
                    if (TimeStep % 60 == 0)
      TimeWithHMS = false;        // Minuten volls getroffen
          else
      TimeWithHMS = true;
        }

                 // Erstmal den Zeitpunkt beschaffen, an dem er anfangen muss:
                 // die erste volle Zeitmarke nach XRangeLow

        FirstTime = XRangeLow + (TimeStep - (XRangeLow % TimeStep));

                 // Timeliste aufbauen
        for (i = 0; i < XAxisPos.length; i++) {
          // Unused slots stay 0, which is below any positive XRangeLow, so drawAxes skips them.
          XAxisPos[i] = 0;
        }
        i2 = 0;
        // First mark is the next multiple of TimeStep strictly after XRangeLow. Example: XRangeLow
        // 1000, step 300 gives 1200. A XRangeLow of 1200 gives 1500, not 1200.
        i = FirstTime;
        // At most 19 marks are set, so the last slot always stays 0. A mark equal to XRangeHeight
        // is not labelled.
        while ((i < XRangeHeight) && (i2 < XAxisPos.length - 1))
        {
          XAxisPos[i2] = i;
      // Time values are seconds. The calendar runs in GMT once loadSettings has set its zone.
      CurDate.setTime((long)(XAxisPos[i2]) * 1000);
      cal.setTime(CurDate);
      int hours = cal.get(Calendar.HOUR_OF_DAY);
      int mins  = cal.get(Calendar.MINUTE);
      int secs  = cal.get(Calendar.SECOND);

            StringBuffer x = new StringBuffer(8);
                        if (hours < 10) x.append("0");
      x.append(hours);
                        x.append(":");
            if (mins < 10) x.append("0");
                        x.append(mins);
                        if (TimeWithHMS) {
            x.append(":");
            if (secs < 10) x.append("0");
      x.append(secs);
          }
          // und stecken
          XAxisLabel[i2] = x.toString();
          i = i + TimeStep;
          i2 = i2 + 1;
        }

        // Nun die Highpunkte der Y-Achsenbeschriftung bestimmen
        //  jetzt die Schrittweite berechnen
        //   Erstmal den Teiler ausrechnen, damit der Y-Bereich in hoechstens 10 Teile
        // eingeteilt wird. Damit alles vollstaendig gezeichnet wird, braucht jedes
        // Label 1.5 mal mehr freien Platz als das Label selbst.

        // Ich habe mich entschlossen, eine skalierung mit der etwaigen Potenz
        // von 10 zu waehlen.
        double low = 0, upper, scaleStep = 0;
        double mul = 1;
        // Each Y label gets 1.5 line heights, with at most 10 labels because YAxisPos has 10
        // slots. The count is at least 1.
        int    iSplitCnt = Math.min((int)((double)dimInnerChart.height / fm.getHeight() / 1.5), 10);
        if (iSplitCnt == 0) iSplitCnt = 1;
        upper   = YRangeHeight;

        // Example: upper 730, 8 splits gives 91.25. The loop makes it 0.9125 with mul 100,
        // rounding gives 1, and the step is 100, so labels run 0, 100 ... 700.
        scaleStep = (upper / iSplitCnt);
        // Jetzt greift er sich hier mal die Potenz von 10 raus, bis die
        // Schrittweite hoechstens 1 ist.
        while (scaleStep > 1 )
        { scaleStep /= 10;
          mul *= 10;
        }

        // jetzt wird auf 0.1, 0.2, 0.5 oder 1 aufgerundet
        if (scaleStep <= 0.1) scaleStep = .1;
        else            if (scaleStep <= 0.2) scaleStep = .2;
        else      if (scaleStep <= 0.5) scaleStep = .5;
        else      if (scaleStep <= 1  ) scaleStep = 1;

        // und wieder mit der Potenz von 10 multiplizieren
        scaleStep = scaleStep * mul;

        low = 0;
        i=0;
        // Labels run from 0 up to and including upper, and stop after 10 entries.
        while ( low <= upper && i < YAxisPos.length)
        {
          float f = (float)Tools.precision(low,1);
          // Decimals are shown only for small ranges (YRangeHeight at most 10) or sub-unit steps.
          // Otherwise the value is cut to an integer.
          if (YRangeHeight <= 10 || scaleStep < 1)
            YAxisLabel[i] = String.valueOf( f );
          else YAxisLabel[i] = String.valueOf( (int)f );
          YAxisPos[i]   = f;
          low += scaleStep;
          i++;
        }
        // Unused slots lie below the range and stay empty, so drawAxes and updateLayout skip them.
        for (; i < YAxisPos.length; i++) {
          YAxisPos[i] = -1;
          YAxisLabel[i] = "";
        }
    }

  private int calcTimeStep(String sz) {
    // Erstmal die ausgabe einer maximalen Uhreneinheit bestimmen, und
    // diese als groesse fuer die x-Achse...
    int iTimeStampLen = fm.stringWidth( sz );
    // Number of time labels that fit side by side. Example: width 300 and label width 50 give 6,
    // so a 3600 s range yields a raw step of 600.
    int iTmpCnt = (int)((double)dimInnerChart.width / iTimeStampLen);
    if (iTmpCnt == 0) iTmpCnt = 1;

    int TimeStep = (XRangeHeight - XRangeLow) / iTmpCnt;
    // Und jetzt gerunde Zeitangabe in NormTimeSteps Liste suchen...
    for (int i=0;i < NORMTIMESTEPS.length;i++)
    {
      // The raw step is rounded up to the next round value. A raw step of 0 becomes 5. A raw step
      // above 6 hours is kept unrounded, so TimeStep is never 0 for the modulo in calcAxes.
      if (NORMTIMESTEPS[i] >= TimeStep) {
        TimeStep = NORMTIMESTEPS[i];
        break;
      }
    }

    return TimeStep;
}

  private void drawWaitingText(Graphics g) {
    // Hinweistext mittig ausgeben

    int x = getSize().width  / 2 - fm.stringWidth(WAITSTRING) /  2;
    int y = getSize().height / 2;

    g.setColor(TitleTextColor);
    Tools.draw3DString(g,WAITSTRING, x, y);
  }

  public void loadSettings(Applet applet, DataSource source, int instance) {
    String ChartStyle;

    compName = Tools.readParameter(applet,"name" + instance, "component" + instance);

    // 3D-Rahmen zeichnen?
    bDraw3DFrame = Tools.readBoolParameter(applet,compName + ".Draw3DFrame",bDraw3DFrame);

    compDim = new Dimension(Tools.readIntParameter(applet,compName + ".Width",compDim.width),
                                    Tools.readIntParameter(applet,compName + ".Height",compDim.height));


    // Schrift
    FontName = Tools.readParameter(applet, compName+".FontName", FontName);
    setFont(new Font(FontName,Font.BOLD, Tools.readIntParameter(applet,compName + ".FontSize",12)));

     // The components dimensions only get calculated AND SET by the layout. We therefore
    // have to do a doLayout() on that guy.
    applet.doLayout();

    // Grafischen Titel erstmal vor Achsenberechnung festsetzen:
    setTitle(Tools.readParameter(applet,compName + ".Title",""));

    setXRange(1,1);
    setLegendOn(Tools.readBoolParameter(applet,compName + ".LegendVis",true));


    String sChannelList = Tools.readParameter(applet,compName + ".Channels","");
    StringTokenizer st = new StringTokenizer(sChannelList, ",");

    // Up to 4 channels are read, matching the 4 chart colors. Beyond index 3, getChartColor
    // returns black.
    for (int i = 0; i < 4 && st.hasMoreTokens(); i++) {
        addChannel(source.findChannel(st.nextToken()));
    }

    // Farben
    ValLineColor = Tools.readColorParameter(applet,compName + ".ValLineColor",   ValLineColor);
    AxisColor = Tools.readColorParameter(applet,compName + ".AxisColor",   AxisColor);
    AxisTextLabelColor = Tools.readColorParameter(applet,compName + ".AxisLabelColor", AxisTextLabelColor);
    LegendTextColor = Tools.readColorParameter(applet,compName + ".LegendTextColor", LegendTextColor);
    LegendBGColor =  Tools.readColorParameter(applet,compName + ".LegendBGColor", LegendBGColor);
    BGColor = Tools.readColorParameter(applet,compName + ".BGColor", BGColor);
    TitleTextColor = Tools.readColorParameter(applet,compName + ".TitleColor", TitleTextColor);
    bBGImageHighlight = Tools.readBoolParameter(applet,compName + ".ImageHighlight", bBGImageHighlight);
    iBGImageHighlightRate = Tools.readIntParameter(applet,compName + ".HighlightRate", iBGImageHighlightRate);

    // und schließlich der Range
    YRangeHeight = Tools.readIntParameter(applet,compName + ".MaxValue", YRangeHeight);

    // ok, es geht weiter. Diagrammstil:
    ChartStyle = Tools.readParameter(applet, compName + ".ChartStyle", "Line");

    // Any style other than "Line" or "Fill" leaves DisplayType unchanged.
    if (ChartStyle.equals("Line")) {
      DisplayType = LINECHART;    // 0
    } else if (ChartStyle.equals("Fill")) {
      DisplayType = AREACHART;   // 1
    }

    // Kommen nun die Farben der Linie
    for (int i = 0; i < 4; i++) {
      ChartColor[i] = Tools.readColorParameter(applet,
          compName+".ChartColor" + (i + 1), ChartColor[i]);
    }

    // Das Bild nicht vergessen, ek, ek
    String image = Tools.readParameter(applet,compName + ".BGPicture","");
    if (image.length() > 0) {
        try {
            setBGImage(new URL(applet.getDocumentBase(),image));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            bPaintBGImage = false;
        }
    }

    // The time labels are shown in GMT, whatever the local zone.
    cal.setTimeZone(new SimpleTimeZone(0,"GMT"));

  }
}
