package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.PrintWriter;

public class Chart extends Element implements HyperlinkProperties
{
    private static boolean initialized=false;


    private boolean visible = true;

    private int chartType;

    FieldList seriesList;
    /**
     * The summary fields that are the data sources of the chart.
     */
    SummaryField[] summaryFields;

     ObjectList groups;

 	/**
	* Custom colors, read from a comma separated list.
	*/
 	private int[] customColors;
 	/** Rows count. */
 	int rowCount;

 	/** Columns count. */
 	int columnCount;

 	/**Gap between the rows and columns.*/
 	int gap;

 	/**Backgroundcolor of the Chart */
	private Color backgroundColor;


	/**
	 * transient keeps this flag out of Java serialization.
	 */
	transient boolean enabled = true;

	private Graphics graphics;
 	private Canvas canvas;

    byte[] flags={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};



	/**
	 * Value 1 together with style 1063 or 1064 sends the filled image to graphics instead of
	 * canvas.
	 */
	private int drawMode=1;
	int offsetX3=0;
	int offsetY=0;

	/**
	 * Changed only through property 100290.
	 */
	private double baseline=0.0d;//Default the baseline is at zero

	private int chartX;
	private int chartY;

	/**
	 * Fills the regions around the given marker points with the given colors and draws the resulting image.
	 */
	private void fillImageRegions(Image img,Canvas canvas,int ox,int oy,int x0,int y0,int w, int h,Point[] markesP,Color[] colors)
	    {
	        int[] pixel;
	        int imageWidth = w;
	        int imageHeight = h;
	        int size = imageWidth*imageHeight;
	        int[] imgData;
	        Image img1;
	        PixelGrabber pixelGrabber;

	        if (img instanceof BufferedImage) {
	            BufferedImage bufferedImage = (BufferedImage) img;
	            // getData returns a copy of the region, so the writes below never change img. The
	            // cast needs an int-backed raster.
	            imgData = ((DataBufferInt) bufferedImage.getData(new Rectangle(x0, y0, w, h)).getDataBuffer()).getData();
	        } else {
	            imgData = new int[size];
	            pixelGrabber = new PixelGrabber(img, x0, y0, w, h, imgData, 0, w);
	            pixelGrabber.setColorModel(ColorModel.getRGBdefault());
	            try {
	                pixelGrabber.grabPixels();
	            } catch (InterruptedException e1) {
	                // An interrupted grab ends the method without drawing anything.
	                BaseUtils.printStackTrace(e1);
	                return;
	            }
	        }
	        // One palette pixel per fill color plus two. With three colors mh is 5: pixel[0..2]
	        // hold the fill colors, pixel[3] black and pixel[4] the background.
	        int mh=colors.length+2;
	        img1 = ImageUtils.createBlankImage(mh, 1);
	        Graphics g2d = img1.getGraphics();
	        for (int i=0;i<mh-2;i++) {
	        	// A null color leaves its palette pixel blank. Black at mh-2 is always the border
	        	// color, and mh-1 gets the background only when one is set.
	        	if (colors[i] != null) {
	        	    g2d.setColor(colors[i]);
	        	    g2d.drawLine(i, 0, i, 0);
	        	}
	        }
	        g2d.setColor(Color.black);
	        g2d.drawLine(mh-2, 0, mh-2, 0);

	        if (backgroundColor!=null){
	        	g2d.setColor(backgroundColor);
	        	g2d.drawLine(mh-1, 0, mh-1, 0);
	        }


	        if (img instanceof BufferedImage) {
	            pixel = ((DataBufferInt)((WritableRaster)((BufferedImage)img1).getData(new Rectangle(0,0,mh,1))).getDataBuffer()).getData();
	        } else {
	            // img1 ist noch ein BufferedImage, immer ein intData ARGB
	            pixel = new int[mh];
	            pixelGrabber = new PixelGrabber(img1,0,0,mh,1,pixel, 0, mh);
	            try {
	                pixelGrabber.grabPixels();
	            } catch (InterruptedException e) {
	                BaseUtils.printStackTrace(e);
	                return;
	            }
	            // On a 1.1 runtime with a direct color model, the fill colors are handed to the
	            // grabber in the default RGB model. Every entry of colors must be non-null here.
	            if(System.getProperty("java.version").startsWith("1.1") && pixelGrabber.getColorModel() instanceof DirectColorModel) {
	                // Java 1.1 with a DirectColorModel: set the colors directly
	                int[] intColorArray =  new int[mh-2];
	                for (int i = 0; i < intColorArray.length; i++) {
	                    intColorArray[i] = colors[i].getRGB();
	                }
	                pixelGrabber.setPixels(0,0,mh - 2,1,ColorModel.getRGBdefault(), intColorArray, 0,mh - 2);
	            }
	        }

	        // The palette image is read back through the same path as the chart pixels, so
	        // borderColor and the fill colors compare in the same int format as imgData.
	        int borderColor = pixel[mh-2];
	        // The top-left pixel of the region is the color to replace. Every pixel equal to it
	        // anywhere in the region becomes destinationColor before any marker is filled.
	        int sourceColor = imgData[0];
	        int destinationColor = pixel[mh-1];

	        for (int i = 0; i < size; i++) {
	            if (imgData[i] == sourceColor) {
	            	imgData[i] = destinationColor;
	            }
	        }

	        // The 2D grid lets the column scans index by [y][x]. It is shared by all markers, so a
	        // later fill runs over earlier fill colors and stops only at borderColor.
	        int[][] dataImage = new int[imageHeight][imageWidth];
	        int counter = 0;
	        for (int i = 0; i < imageHeight; i++) {
	            for (int j = 0; j < imageWidth; j++) {
	                dataImage[i][j] = imgData[counter++];
	            }
	        }
	        // Markers with x of -1 are skipped; pixel[i] is the fill color for marker i, so
	        // markesP must not be longer than colors.
	        for (int i = 0; i < markesP.length; i++) {
	        	  if (markesP[i].x == -1) {
	        		  continue;
	        	}
	            // The +1 moves the start one pixel right and down from the marker, and the clamp
	            // keeps startX in 1..imageWidth-1, so currentX-1 in the right pass stays inside
	            // the row. Example: x0=20 and marker x=29 give startX 10.
	            int startX = markesP[i].x - x0+1;
	            if (startX<=0) startX=1;
	            if (startX>=imageWidth) startX=imageWidth-1;

	            int startY= markesP[i].y - y0+1;
	            if (startY<=0) startY=1;
	            if (startY>=imageHeight) startY=imageHeight-1;

	            // von Start nach rechts bis iImageWidth
	            int currentY = startY;
	            boolean isBorder = true;
	            boolean direction = true; // Wenn true dann gehts nach oben false nach unten
	            // Right pass: each column is filled in one vertical run between borders,
	            // alternating up and down. When a run hits a border, the next column starts just
	            // past that border in the other direction. A currentY of -1 (going up) or
	            // imageHeight (going down) leaves nothing to fill for the rest of the pass.
	            for (int currentX = startX; currentX < imageWidth; currentX++) {
	                if (direction) {
	                    if (isBorder) {
	                        // Starting on a border, climb along it. A border pixel to the left or
	                        // upper left means the border continues from the previous column, so
	                        // the pass is stopped with -1.
	                        for (; currentY >= 0; currentY--) { // liegen wir auf der Border nach oben wandern bis Image Rand oder Höhere Border
	                            if (  dataImage[currentY][currentX] == borderColor) {
	                                if (currentX==0) {
	                                    currentY=-1; // Inselgröße 1+2
	                                    break;
	                                }
	                                // Hochgeprüft jedes Höheres Pixel vor uns darf Border sein
	                                if (dataImage[currentY][currentX - 1] == borderColor || (currentY>0 && dataImage[currentY-1][currentX - 1] == borderColor)) {
	                                //1+2
	                                    currentY=-1;
	                                    break;
	                                }
	                            } else {
	                               // Kein Border mehr erreicht
	                               break;
	                            }
	                        }
	                        // Then move down to the last pixel above the next border, so the
	                        // upward fill covers the whole open gap.
	                        for (; (currentY+1) < imageHeight; currentY++) { // liegen wir irgendwo nach unten wandern bis Border oder Image Rand
	                            if (dataImage[currentY+1][currentX] == borderColor || currentY==-1) {
	                                break;
	                            }
	                        }
	                        isBorder = false;
	                    }
	                    // Fill upward until a border. Meeting one with columns still to the right
	                    // turns the scan downward from the pixel below it; in the last column the
	                    // pass ends.
	                    for (int ii = currentY; ii >= 0; ii--) {
	                        if (dataImage[ii][currentX] == borderColor) {
	                            if ((currentX + 1) < imageWidth) {
	                                // Ich bin auf einer Border lasse dich weiter unten nachschauen
	                                currentY = ii + 1; direction = false; isBorder = true; break;
	                            } else {
	                                currentY = -1; break;
	                            }
	                        } else {
	                            dataImage[ii][currentX] = pixel[i];
	                        }
	                    }
	                } else { // Von oben nach unten
	                    if (isBorder) {
	                        // Mirror of the upward case: walk down a border, and a border to the
	                        // left or lower left ends the pass with imageHeight. Then climb back
	                        // to the pixel just below the next border above.
	                        for (; dataImage[currentY][currentX] == borderColor && (currentY+1)<imageHeight; currentY++) {
	                            // An unterer normaler Border haengen geblieben / Image Boden
	                            if (dataImage[currentY][currentX-1] == borderColor  || dataImage[currentY+1][currentX-1] == borderColor) {
	                                currentY = imageHeight; // Inselgröße 1+2
	                                break;
	                            }
	                        }
	                        for(; (currentY!=imageHeight) && (currentY-1)>0;currentY--) {
	                            // nach oben kraxeln bis eine Border kommt
	                            if(dataImage[currentY-1][currentX]==borderColor){
	                                break;
	                            }
	                        }
	                        isBorder = false;
	                    }
	                    for (int ii = currentY; ii < imageHeight; ii++) {
	                        if (dataImage[ii][currentX] == borderColor) {
	                            if ((currentX + 1) < imageWidth) {
	                                // Ich bin auf einer Border lasse dich weiter oben nachschauen
	                                currentY = ii - 1; direction = true; isBorder = true; break;
	                            }  else {
	                                currentY = imageHeight; break;
	                            }
	                        } else {
	                            // Sind wir im Rechteck füllwn
	                            dataImage[ii][currentX] = pixel[i];
	                        }
	                    }
	                }
	            }

	            // von Start nach links bis XImageStart
	            currentY = startY;
	            isBorder = true;
	            direction = true; // Wenn true dann gehts nach oben false nach unten
	            // The left pass repeats the scan from the same start toward column 0, checking the
	            // neighbour to the right instead of the left.
	            for (int currentX = startX; currentX >= 0; currentX--) {
	                if (direction) {
	                    if (isBorder) {
	                        // Skips a border start in the last column, where currentX+1 would fall
	                        // outside the row; isBorder stays set for the next column.
	                        if (currentX >= imageWidth-1) continue;
	                        for (; currentY>=0 ; currentY--) { // liegen wir auf der Border nach oben wandern bis Image Rand oder Höhere Border
	                            if (dataImage[currentY][currentX] == borderColor) {
	                             // Jedes Pixel rechts von dir darf  hochgeprüft Border sein
	                                if (dataImage[currentY][currentX+1] == borderColor || (currentY > 0 && dataImage[currentY-1][currentX+1] == borderColor)) {
	                                    currentY=-1;
	                                    break;
	                                 }
	                            } else {
	                               // Kein Border mehr erreicht
	                               break;
	                            }
	                        }
	                        for (; currentY!=-1 &&  (currentY+1) < imageHeight; currentY++) { // liegen wir irgendwo und finden keine Border, suchen bis wir auf Border stoßen.
	                            if (dataImage[currentY+1][currentX] == borderColor) {
	                                 break;
	                            }
	                        }
	                        isBorder = false;
	                    }
	                    for (int ii = currentY; ii >= 0; ii--) {
	                     // zeichne bis Border kommt
	                        if (dataImage[ii][currentX] == borderColor) {
	                            if ((currentX - 1) > 0) {
	                                // Ich bin auf der Border, lass mich kulant nach unten und dann nach links neu schauen.
	                                currentY = ii + 1; direction = false; isBorder = true; break;
	                            } else {
	                                currentY = -1; break;
	                            }
	                        } else {
	                            dataImage[ii][currentX] = pixel[i];
	                        }
	                    }
	                } else { // Von oben nach unten
	                    if (isBorder) {
	                        for (; (currentY+1)<imageHeight &&  dataImage[currentY][currentX] == borderColor ; currentY++) {
	                            // Solange du ein Border nach unten findest, nach unten kraxeln
	                            if (dataImage[currentY][currentX+1] == borderColor  || dataImage[currentY+1][currentX+1] == borderColor) {
	                                currentY = imageHeight; // Inselgröße 1+2
	                                break;
	                            }
	                        }
	                        for (; (currentY!=imageHeight) &&  (currentY-1)>0 ; currentY--) { // liegen wir irgendwo und finden keine Border, suchen bis wir auf Border stoßen.
	                            if (dataImage[currentY-1][currentX] == borderColor) {
	                                break;
	                            }
	                        }
	                        isBorder = false;
	                    }
	                    for (int ii = currentY; ii < imageHeight; ii++) {
	                        // zeichne bis Border kommt
	                        if (dataImage[ii][currentX] == borderColor) {
	                            if ((currentX) >= 1) {
	                                // Ich bin auf der Border, lass mich kulant nach oben und dann nach links neu schauen.
	                                currentY = ii - 1; direction = true; isBorder = true; break;
	                            } else {
	                                currentY = imageHeight; break;
	                            }
	                        } else {
	                            dataImage[ii][currentX] = pixel[i];
	                        }
	                    }
	                }
	            }

	            // write the new image
	            counter = 0;
	            // Copies the grid back after each marker; the image below is built from the state
	            // after the last marker.
	            for (int ii = 0; ii < imageHeight; ii++) {
	                for (int j = 0; j < imageWidth; j++) {
	                    imgData[counter++] = dataImage[ii][j];
	                }
	            }
	        }

	        // A BufferedImage source gets a fresh blank image holding the filled pixels. Other
	        // images are rebuilt from imgData with the palette image's color model.
	        if (!(img instanceof BufferedImage)) {
	            img = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight, ((BufferedImage)img1).getColorModel(), imgData, 0, imageWidth, null));
	        } else {
	            BufferedImage bufferedImage = (BufferedImage) ImageUtils.createBlankImage(imageWidth, imageHeight);
	            int[] dat = ((DataBufferInt) ((DataBufferInt)bufferedImage.getRaster().getDataBuffer())).getData();
	            System.arraycopy(imgData, 0, dat, 0, dat.length);
	            img = bufferedImage;
	        }

	        // in draw mode 1 the styles 1063 and 1064 are drawn directly on the graphics
	        if (drawMode == 1 && (getStyle()==1063||getStyle()==1064)) {
	            // Only this branch ignores ox and oy and divides the position: chartX 1500 and
	            // chartY 300 draw at 100, 20.
	            graphics.drawImage(img, chartX/ 15, chartY/15, ImageUtils.placeholderPanel);
	        } else {
	            this.canvas.drawImage(img,
	            ox+chartX,
	            oy+chartY,
	            ImageUtils.placeholderPanel);
	        }
	    }

    /**
     * Sets the property by the id.
     * @param id the id
     * @param property the value
     */
	void applyProperty( int id, String property ) {
		// Unknown ids are ignored. Integer and double ids throw NumberFormatException on text that
		// does not parse. Boolean.valueOf gives true only for "true" in any letter case, so any
		// other text turns the option off.
		switch( id ) {
			case 378:
				setDataType( Integer.parseInt( property ) );
				break;
			case 379:
				setIsDoubleGroup( Boolean.valueOf( property ) );
				break;
			case 380:
				setChartType( Integer.parseInt( property ) );
				break;
			case 381:
				setTitle( property );
				break;
			case 382:
				setSubTitle( property );
				break;
			case 383:
				setFootnoteTitle( property );
				break;
			case 384:
				setSeriesTitle( property );
				break;
			case 385:
				setXAxisTitle( property );
				break;
			case 386:
				setGroupTitle( property );
				break;
			case 387:
				setYAxisTitle( property );
				break;
			case 388:
				setZAxisTitle( property );
				break;
			case 389:
				setFontTitle2( property );
				break;
			case 390:
				setFontSubTitle2( property );
				break;
			case 391:
				setFontFootNote2( property );
				break;
			case 392:
				setFontSerienTitle( property );
				break;
			case 393:
				setFontXAxis2( property );
				break;
			case 394:
				setFontGroupsTitle2( property );
				break;
			case 395:
				setFontYAxis2( property );
				break;
			case 396:
				setFontZAxis( property );
				break;
			case 397:
				setShowLegend( Boolean.valueOf( property ) );
				break;
			case 398:
				 setLegendPosition(Integer.parseInt( property ) );
				break;
			case 399:
				setHorizontal( Boolean.valueOf( property ) );
				break;
			case 400:
				setPieSize( Integer.parseInt( property ) );
				break;
			case 401:
				setPieDetach( Integer.parseInt( property ) );
				break;
			case 402:
				setMarkerSize( Integer.parseInt( property ) );
				break;
			case 403:
				applyMarkerShape(false, Integer.parseInt( property ));
				break;
			case 405:
				// Ids 405 to 407 and 100290 set fields directly, with no setter.
				rowCount = Integer.parseInt( property );
				break;
			case 406:
				columnCount = Integer.parseInt( property );
				break;
			case 407:
				gap = Integer.parseInt( property );
				break;
			case 408:
				setDataMin( Double.parseDouble( property ) );
				break;
			case 409:
				setDataMax( Double.parseDouble( property ) );
				break;
			case 410:
				setNumberFormatChecked(false, Integer.parseInt( property ));
				break;
			case 411:
				setAutoRange( Boolean.valueOf( property ));
				break;
			case 412:
				setAutoScaleDataAxis( Boolean.valueOf( property ));
				break;
			case 413:
				setNodManual( Boolean.valueOf( property ));
				break;
			case 414:
				setNumberOfDivisions( Integer.parseInt( property ));
				break;
			case 415:
				setUseBlackWhite( Boolean.valueOf( property ));
				break;
			case 416:
				setDataPointsChecked(false, Integer.parseInt( property ));
				break;
			case 417:
				setDataPointsFormatChecked(false, Integer.parseInt( property ));
				break;
			case 418:
				setViewingAngle(Integer.parseInt( property ));
				break;
			case 419:
				setPieLegendChecked(false, Integer.parseInt( property ));
				break;
			case 420:
				setTransparentBackground( Boolean.valueOf( property ) );
				break;
			case 421:
				setDataAxisLeft( Boolean.valueOf( property ));
				break;
			case 422:
				setDataAxisRight( Boolean.valueOf( property ));
				break;
			case 423:// Descending
				setDescendingDataAxis( Boolean.valueOf( property ));
				break;
			case 424:
				setShowDataGridlines( Boolean.valueOf( property ));
				break;
			case 425:
				setDrawAdaptedLine( Boolean.valueOf( property ));
				break;
			case 426:
				setAdaptedLineAt( Double.parseDouble( property ));
				break;
			case 427:
				setGroupAxisTop( Boolean.valueOf( property ));
				break;
			case 428:
				setGroupAxisBottom( Boolean.valueOf( property ));
				break;
			case 429:
				setGroupInReverseOrder( Boolean.valueOf( property ));
				break;
			case 430:
				setShowGroupGridlines( Boolean.valueOf( property ));
				break;
			case 431:
				applyDataPointsPosition(false, Integer.parseInt( property ));
				break;
			case 435:
				setDataTitleAutoText( Boolean.valueOf( property ));
				break;
			case 436:
				setChartTitleAutoText( Boolean.valueOf( property ) );
				break;
			case 437:
				setSubTitleAutoText( Boolean.valueOf( property ) );
				break;
			case 438:
				setFooterAutoText( Boolean.valueOf( property ) );
				break;
			case 439:
				setGroupTitleAutoText( Boolean.valueOf( property ) );
				break;
			case  440:
				setFontTitle( Font.decode(property) );
				break;
			case  441:
				setFontSubTitle( Font.decode(property) );
				break;
			case  442:
				setFontFootnoteTitle( Font.decode(property) );
				break;
			case  443:
				setFontGroupsTitle( Font.decode(property) );
				break;
			case  444:
				setFontDataTitle( Font.decode(property) );
				break;
			case  445:
				setFontXAxis( Font.decode(property) );
				break;
			case  446:
				setFontYAxis( Font.decode(property) );
				break;
			case  447:
				setFontLegend( Font.decode(property) );
				break;
			case 10440:
				// Each font color id is passed on as its own key, so 10440 to 10447 share one
				// setter.
				setTextFontColor(10440, Integer.parseInt( property ));
				break;
			case 10441:
				setTextFontColor(10441,Integer.parseInt( property ));
				break;
			case 10442:
				setTextFontColor(10442,Integer.parseInt( property ));
				break;
			case 10443:
				setTextFontColor(10443, Integer.parseInt( property ));
				break;
			case 10444:
				setTextFontColor(10444, Integer.parseInt( property ));
				break;
			case 10445:
				setTextFontColor(10445, Integer.parseInt( property ));
				break;
			case 10446:
				setTextFontColor(10446, Integer.parseInt( property ));
				break;
			case 10447:
				setTextFontColor(10447, Integer.parseInt( property ));
				break;
			case 100286:
				setDrawOutOfScale(Boolean.valueOf( property ));
				break;
			case 100287:
				setDrawConnectedLine(Boolean.valueOf( property ));
				break;
			case 100288:
				setPercentOfChartWidthForXLabel(Integer.parseInt( property ));
				break;
			case 100289:
				setUseDataAxisStepWidth(Boolean.valueOf( property ));
				break;
			case 100290:
				baseline=Double.parseDouble( property );
				break;
			case 100291:
				setTextRotationXAxis(Double.parseDouble( property ));
				break;
			case 100415:
				// The flag is set before parsing, so a bad entry throws with the flag already on
				// and customColors unchanged.
				setUseCustomizeColors(true);
				IntList farbListe = new IntList();

				// Splits on commas and trims each entry: "255, 65280 ,0" gives {255, 65280, 0}. A
				// value without commas gives one entry, and an empty entry such as a trailing
				// comma throws NumberFormatException.
				int anfang=0;
				int ende  = property.indexOf(',');
				while (ende !=-1) {
				String farbstring = property.substring(anfang,ende).trim();
				farbListe.addElement(Integer.parseInt(farbstring));
				anfang=ende+1;
				ende=property.indexOf(',',anfang);
				}
				String farbstring = property.substring(anfang).trim();
				farbListe.addElement(Integer.parseInt(farbstring));
				customColors=farbListe.toArray();

				break;
			case 100416:
				setUseSameXColors(Boolean.valueOf( property ));
				break;
			case 100417:
				setUseTransparency(Boolean.valueOf( property ));
				break;
			case 100420:
				setUseDoubleGroupMultiColors(Boolean.valueOf( property ));
				break;
			default:
				// do nothing
				break;
		}

	}

	/**
	 * Writes the custom format blocks only when the format equals 8. The wrapper tag is written
	 * even when the properties object is null, giving an empty element. No line breaks are added.
	 */
	private void writeFormatProperties( PrintWriter pw, int level ) {
		String ws = BaseUtils.getSpaces( level );
		ChartFormatProperties fp;

		// dataAxisFormatProperties
		if( getNumberFormat() == 8 ) {
			fp = getDataAxisFormatProperties();
			String strTag = "dataAxisFormatProperties";
			pw.print( ws + "<" + strTag + ">" );
			if( fp != null ) {
				fp.writeElement( pw, level + 1 );
			}
			pw.print( ws + "<" + "/" + strTag + ">" );
		}

		// DataPointItemLabelFormat
		if( getDataPointsFormat() == 8 ) {
			fp = getItemLabelFormatProperties();
			String strTag = "DataPointItemLabelFormat";
			pw.print( ws + "<" + strTag + ">" );
			if( fp != null ) {
				fp.writeElement( pw, level + 1 );
			}
			pw.print( ws + "<" + "/" + strTag + ">" );
		}
	}

	/**
	 * Writes the summary sources, the series field references and, for chart type 44, one group
	 * block per series.
	 */
	private void writeSourcesAndGroups(PrintWriter pw, int ilevel) throws ReportException {
		String currlevel=BaseUtils.getSpaces(ilevel);
		// From here ilevel is one deeper than currlevel. The closing ChartGroupProperties tag
		// depends on it being lowered again at the end.
		ilevel=ilevel+1;
		StringBuffer buf = new StringBuffer();

		// sources
		if(summaryFields!=null){
			pw.print(
				currlevel+"<"+"SourcesFields"+
					XmlUtils.attributeString("count",XmlUtils.intToString(summaryFields.length))+
					XmlUtils.attributeString("name","sources")+">");
			// Summary fields are written two levels below currlevel, and the level is restored
			// afterwards.
			ilevel++;
			for (int i=0; i<summaryFields.length; i++) {
				summaryFields[i].writeXml(pw, ilevel);
			}
			ilevel--;
			pw.print(currlevel+"<"+"/"+"SourcesFields"+">");
		}

		if (seriesList!=null){
			String endelement = "XSourceVFields";
			String element = "xsourceV";
			// The series block is collected in buf and printed, with a trailing line break, only
			// when seriesList is set.
			buf.append(
				currlevel+"<"+endelement+
					XmlUtils.attributeString("count",XmlUtils.intToString(seriesList.size()))+
					XmlUtils.attributeString("name","xsourcesV")+">\n");
			for (int i=0; i<seriesList.size(); i++) {
				XmlUtils.writeFieldReference(buf, ilevel, seriesList.get(i), element);
			}
			buf.append(currlevel+"<"+"/"+endelement+">\n");
		}

		if (buf.length()>0){
			pw.print(buf);
			pw.println();
		}

		// WriteGroups
		if(chartType== 44&&groups!=null&&seriesList.size()>0) {
			pw.print(currlevel+"<"+"ChartGroupProperties"+
				XmlUtils.attributeString("count",XmlUtils.intToString(seriesList.size()))+
				XmlUtils.attributeString("name","groups")+">");

			for (int i = 0; i < seriesList.size(); i++) {
				StringBuffer buffer=new StringBuffer();
				Group group=getGroup(i);
            	XmlUtils.writeAttributeElement(buffer, ilevel+1, "sort_type", XmlUtils.intToString(group.getSort()));
            	XmlUtils.writeAttributeElement(buffer, ilevel+1, "print section", XmlUtils.booleanToString(group.getSectionWillBePrinted()));
                XmlUtils.writeAttributeElement(buffer, ilevel+1, "customize group name", XmlUtils.intToString(group.getCustomizeGroupNameField()));
                // The name formula is written only when a customized name field is selected.
                if (group.getCustomizeGroupNameField()!=0 &&  group.getGroupNameFormula()!=null) {
                    group.getGroupNameFormula().appendXml(buffer, ilevel+1, "group name formula");
                }
                if (group.getGroupDirectionFormula()!=null){
                	group.getGroupDirectionFormula().appendXml(buffer, ilevel+1, "SortDirectionFormula");
                }

                // Sort type 3 writes its sort formula. Type 4 with a summary source writes the
                // by-summary settings inside GroupBySummary.
                if (group.getSort()==3 && group.sortFormula!=null){
                	group.sortFormula.appendXml(buffer, ilevel+1);
                }

				// Raised for the GroupBySummary element and lowered again at the end of the
				// iteration, so every group starts at the same indent.
				ilevel=ilevel+1;
				String oneElementWs=BaseUtils.getSpaces(ilevel);
				buffer.append(oneElementWs+"<"+"GroupBySummary"+">"+"\n"+"\n");

				// An empty GroupBySummary element is still written for other sort types. Every
				// source field here must be a SummaryField.
				if(group.getSort()==4&&group.summarySource != null) {
					FieldList flist = group.summarySource.getSourceFields();
					for (int j = 0;flist!=null&&j < flist.size(); j++) {
						XmlUtils.writeAttributeElement(buffer, ilevel+2, "SortGroupIndex",XmlUtils.intToString((((SummaryField) flist.get(j)).getChartSourceIndex())));
					}
					BySummaryOrder sumOrder = group.getBySummaryOrder();
	            	XmlUtils.writeAttributeElement(buffer, ilevel+2, "FirstNElements", XmlUtils.intToString(sumOrder.getN()));
	            	XmlUtils.writeAttributeElement(buffer, ilevel+2, "SortDirection", XmlUtils.intToString(sumOrder.getSortDirection()));
	            	XmlUtils.writeAttributeElement(buffer, ilevel+2, "SumSortType", XmlUtils.intToString(sumOrder.getSortType()));
	            	XmlUtils.writeAttributeElement(buffer, ilevel+2, "bysummary others", XmlUtils.intToString(sumOrder.getOther()));
	            	XmlUtils.writeAttributeElement(buffer, ilevel+2, "bysummary others group name", sumOrder.getOtherName());
				}
				buffer.append(oneElementWs+"<"+"/"+"GroupBySummary"+">"+"\n"+"\n");
				pw.print(buffer.toString());
				ilevel=ilevel-1;
				oneElementWs=BaseUtils.getSpaces(ilevel);
			}
			// Brings ilevel back to the starting level, so the closing tag lines up with the
			// opening one.
			ilevel=ilevel-1;
			String currlevel2=BaseUtils.getSpaces(ilevel);
			pw.print(currlevel2+"<"+"/"+"ChartGroupProperties"+">"+"\n");
		}
	}


}
