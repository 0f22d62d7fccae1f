package com.inet.report.encode;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.ImageTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

// Decoder for .wmf images, only a part of the record types is implemented

public class ImageDecoder2 extends EncodedImage {
	private boolean scaleEnabled = true; // If false, the image is not scaled to the width
										 // given by the datafile

	private static boolean useLibImage = false;
	private boolean windowExtSet = false;
	// read position inside the data
	private int offset;

	private short originX = 0, originY = 0;
	private double scaleX = 1, scaleY = 1;

	// Given by the header or WindowExt records, necessary to calculate image size
	short width2 = 0;
	short height2 = 0;

	private boolean mirrorX = false;
	private boolean mirrorY = false;

	private int paletteVersion = 0x300;
	private int paletteSize;

	private int[] palette;

	//for scaling
	private boolean placeable = false;
    private int imageWidth;
    private int imageHeight;
    private boolean sizeSet = false;
    private boolean scaleApplied;
    private transient Image image2 = null;
    
    private Graphics graphics;
    
    // logical units per inch, read from the placeable header
    private int unitsPerInch = 1440;

	// records of the .wmf file
	ObjectList records = new ObjectList();

	private Color penColor = Color.black;
	private Color textColor = Color.black;
	private Color brushColor = Color.black;

	private int fillMode = 0;
	private int brushStyle = 0; 		//  0 = BS_SOLID, 1 = BS_NULL and so on

	private boolean filled;

	// the following two vars hold the values of the text font currently used
	private int fontStyle;              //  font style, derived from bold and italics
	private int fontWeight; 			//  font weight

	private boolean italic = false;    // is the font italic?

	// current drawing position, set by MoveTo and LineTo
	private int currentX;
	private int currentY;

	private IntList handles = new IntList(); 		// at the position of the desired record's handle,
	                                             // the index of the saved record is found
	private HashMap objects = new HashMap(); 		// Key: index of the saved record, Value: record structure

	private IntList unsupported = null; // functions of unsupported records
	private StringBuffer unsupportedDetails = null;    // details of unsupported records
	private boolean unsupportedNoted = false;

	private String altText;

	/**
	 * Constructor of ImageDecoder2
	 */
	public ImageDecoder2(byte[] s, int initalOffset, int size) {
		super(s, initalOffset, size);
	}

	/*
	 * reads the records, creates the image and draws the records into it
	 */
	private synchronized void loadImage(int w, int h) {
		offset = width;
		imageWidth = w;
		imageHeight = h;
		if (w != 0 && h != 0) {
			sizeSet = true;
		}
		readRecords();

		if (!windowExtSet) {
			createCanvas();
		}
		replayRecords();
        if( !placeable || unsupported != null || unsupportedDetails != null) {
            StringBuffer buf = new StringBuffer( "wmfdec: " );
            if( !placeable ) buf.append( "not placeable wmf" + "\n" );
            if( unsupported != null ) {
                buf.append( "unrec:" );
                for( int i = 0; i < unsupported.size(); i++ ) {
                    buf.append( ' ' );
                    buf.append( Integer.toHexString( unsupported.elementAt( i )));
                }
            }
            if( unsupportedDetails != null) buf.append( unsupportedDetails );
            BaseUtils.logInfo( buf.toString() );
        }
	}


	// If the library version is used, the image is created by ImageTools.
	// Otherwise a BufferedImage is created, into which the graphics are drawn.
	private void createCanvas() {
	    // Size of image, according to data from wmf file
	    
	    if (!sizeSet) {
	        if( placeable) {
	            imageWidth = (int) (width2 * 96 / unitsPerInch);
	            imageHeight = (int) (height2 * 96 / unitsPerInch);
	        } else {
	            imageWidth = (int) width2;
	            imageHeight = (int) height2;
	        }
		} else {
			if (scaleEnabled && !scaleApplied) {
				if (placeable) {
				    imageWidth = width2 * 1440  / (unitsPerInch * 15);
				    imageHeight = height2 * 1440  / (unitsPerInch * 15);
				} else {
					imageWidth = width2/15;
				    imageHeight = height2/15;
				}
				scaleApplied = true;
			}
		}

	    // Create image
		if (useLibImage) {
			image2 = ImageTools.createBlankImage(imageWidth, imageHeight);
		} else {
			image2 = new BufferedImage(imageWidth, imageHeight,
										BufferedImage.TYPE_INT_ARGB);
			graphics = image2.getGraphics();
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, imageWidth, imageHeight);
		}
		
		if (image2 == null) {
		    BaseUtils.logInfo( "setImageSize: null image w: "+imageWidth+
		                    "  h: "+imageHeight);
			return;
		}

		// get graphics
		if (useLibImage) {
			graphics = image2.getGraphics();
		}

		if (graphics == null) {
		    BaseUtils.logInfo("null graphics w: "+imageWidth+
		                    "  h: "+imageHeight);
		}
		sizeSet = true;
	}


	/*
	 * reads all bytes from the wmf file and stores the records in an array
	 */
	public void readRecords() {
		// the first four bytes decide which kind of wmf file we have
		if (readInt() == 0x9ac6cdd7) { // a placeable wmf
			placeable = true;
			offset +=2;// ignore short
            short left = readShort();
            short top = readShort();
            short right = readShort();
            short bottom = readShort();
            width2 = (short) Math.abs(left-right);
            height2 = (short) Math.abs(top-bottom);
            unitsPerInch = readShort();
            
			createCanvas();  // the placeable header already contains all information to create the image

			offset += 6; // reserved space and checksum
			offset += 6;
			offset += 12; // rest of the normal header
		} else {
			// rest of the normal header
			readShort();
			readInt();
			readShort();
			readInt();
			readShort();
		}

		// now the records follow, each starting with its size and its function
		while (true) {
			int nextSize = readInt();
			short nextFunc = readShort();
			if (nextFunc == 0) {
				return;
			}
			if (nextSize < 3) {
	            BaseUtils.logInfo( "Number of pars "+nextSize);
	            return;
			}
			if (nextSize > (data.length - offset + 6) / 2) {
				BaseUtils.logInfo( "Record exceeds data: "+nextSize);
				return;
			}

            int fullSize = nextSize * 2 - 6;
			records.addElement(new Record(nextSize, (short) nextFunc,
										  offset, fullSize));
			if (nextFunc == 524) { // SetWindowExt
				windowExtSet = true;
			}
			// jump forward to next record
			offset += fullSize;
		}
	}

	private int readInt() {
		try {
			int dval = data[offset+3] << 24 | ((data[offset+2]& 0xFF) << 16)
						| ((data[offset+1]& 0xFF) << 8) | data[offset]& 0xFF;
			offset += 4;
			return dval;
		} catch (Throwable e) {
		    BaseUtils.printStackTrace(e);
		    throw new RuntimeException("ind3ex");
		}
	}

	private short readShort() {
		int dval = data[offset+1] << 8 | data[offset]& 0xFF;
		offset += 2;
		return (short) dval;
	}

	private void readBytes(byte[] buff) {
		System.arraycopy(data, offset, buff, 0, buff.length);
		offset += buff.length;
	}

	// converts a wmf x-value to a device x-value
	private short toDeviceX(short x) {
		int result;
		result = (int) Math.round((x - originX) * imageWidth / scaleX);
		return (short) result;
	}
	// converts a wmf y-value to a device y-value
	private short toDeviceY(short y) {
		int result;
		result = (int) Math.round((y - originY) * imageHeight/ scaleY);

		return (short) result;
	}

	/*
	 *    image access
	 */
	@Override
	public Image getImage( int width, int height) {
	    if (image2 == null) {
			loadImage( width, height);
			MediaTracker mt = new MediaTracker(ImageDecoder.getHostComponent());
			mt.addImage(image2, 0);
			try {
				mt.waitForAll();
			} catch (InterruptedException ie) {
				image2 = null;
				return null;
			}
			if (mt.isErrorAny()) {
			    BaseUtils.logInfo("err: "+mt.statusID(0, false));
				image2 = null;
			}
		}
	    if (image2 == null) {
	    	if (width==0||height==0){
	    		return ImageDecoder.createRedTextImage(altText);
	    	}	
    		return ImageDecoder.createWrappedTextImage(altText, (int)width, (int)height);
	    } else {
	    	return image2;
	    }    
	}	

	@Override
	public Image createImage2(int reqWidth, int reqHeight) {
		return getImage(reqWidth, reqHeight);
	}

	
	private void replayRecords() {
		filled = false;

		for (int i = 0; i < records.size(); i++) {
			executeRecord((Record)records.elementAt(i), false, i);
		}

	}

	private double arcAngle(int xplus, int yplus, int x, int y) {
		int xmitte = xplus;
		int ymitte = yplus;
		double sin = (double)(y - ymitte) /
					Math.sqrt((xmitte - x) * (xmitte - x) +
							  (ymitte - y) * (ymitte - y));
		double beta = Math.asin(sin);

		// mirror the angle if the point lies left of the center
		if ((x - xmitte) < 0) {
			beta = Math.PI - beta;
		}
		return beta;
	}

	
	public synchronized void executeRecord( Record rcd, boolean oneRecord, int recIndex) {
        float fh = 10;
        int iFontHeight = 10;
        String fontName = "Dialog";

        Polygon poly = new Polygon();
        int wfM = 1; // polygon fill mode, 1 = alternate

	    offset = rcd.offset; // so that readShort() reads the parameters of this record
	    int wmfFunction = rcd.function;
	    
		switch (wmfFunction) {
			case 30: // SaveDC
			    pushState();
			    break;
			case 53: // RealizePalette
			case 260: // SetROP2
			case 262: // SetPolyFillMode
			case 564: // SelectPalette
			    readShort();
			    break;
			case 247: { // CreatePalette
				if (!oneRecord) {
					saveObject ( recIndex, rcd);
					break;
				}

				int palVersion = readShort();
				if (palVersion != paletteVersion) {
				    BaseUtils.logInfo( "** ListRecord Error: palVersion = "+palVersion);
				}
				paletteSize = readShort();
				palette = new int[paletteSize];
				for (int i = 0; i < paletteSize; i++) {
					palette[i] = readInt();
				}
			}
			    break;
			case 259: { // SetMapMode
				int tableID = readShort();
				if (BaseUtils.isDebug()) {
				    BaseUtils.logDebug( "mapMode="+tableID);
				}
			    break;
			}
			case 263: // SetStretchBltMode
			    logUnsupported( wmfFunction, 1 );
			    break;
			case 295: // RestoreDC
			    popState();
			    break;
			case 301: { // SelectObject
				int index = readShort();
				Record rcd2 = getObject(index);
				// execute the saved record of this handle
				executeRecord(rcd2, true, index);
				break;
			}
			case 302: // SetTextAlign
			case 522: // SetTextJustification
			case 1574: // Escape
			    break;
			case 496: // DeleteObject
			    deleteObject( readShort() );
			    break;
			case 513: // SetBkColor
			    graphics.setColor(penColor);
			    break;
			case 521: // SetTextColor
				int rgbTxt = readInt();
				textColor = toColor(rgbTxt);
				graphics.setColor(textColor);
				break;
			case 523: // SetWindowOrg
			    originY = readShort();
			    originX = readShort();
			    break;
			case 524: // SetWindowExt
				scaleY = readShort();
				scaleX = readShort();
				if (scaleY < 0) {
					mirrorX = true;
				}
				if (scaleX < 0) {
					mirrorY = true;
				}
				if ( ! placeable || width2 == 0 || height2 == 0) { // the size of a placeable file is already known
                    width2 = (short) Math.abs(scaleX);
                    height2 = (short) Math.abs(scaleY);
                    createCanvas();
                }
                break;
			case 531: { // LineTo
				// Draws a line from the current position to the point (x, y).
				// The current position is set to (x, y).
		 		short y = readShort();
				short x2 = toDeviceX(readShort());
				short y3 = toDeviceY(y);
				graphics.drawLine(currentX, currentY, x2, y3);
				currentX = x2;
				currentY = y3;
				break;
			}
			case 532: { // MoveTo
			    short y5 = readShort();
				currentX = toDeviceX(readShort());
				currentY = toDeviceY(y5);
				break;
			}
			case 762: // CreatePenIndirect
				if (!oneRecord) {
					saveObject( recIndex, rcd);
					break;
				}
				// the pen style decides whether filled shapes get an outline
				fillMode = readShort();
				readShort(); // pen width, ignored
				readShort();
				penColor = toColor( readInt());
				graphics.setColor(penColor);
			    break;
			case 763: { // CreateFontIndirect
                if (!oneRecord) {
                    saveObject ( recIndex, rcd);
                    break;
                }
				short height = readShort();
				fh = height;
				// a negative height is given in logical units
				if (height < 0) {
				    iFontHeight = toDeviceY( (short) (height * -1) );
				} else {
				    iFontHeight = (short) (int) (fh / unitsPerInch * 72.0F);
				    if (iFontHeight < 5) {
				        iFontHeight = 9;
				    }
				}

				readShort(); // width
				readShort(); // escapement
			 	readShort(); // orientation

				// weight: range 0 to 1000, 700 and more is bold
				fontWeight = readShort();

                byte[] bytStyle = new byte[1];
	            readBytes( bytStyle);
	            short style = bytStyle[0];
	            italic = false;
	            if (style < 0) {
	                italic = true;
	            }

	            byte[] bytCharSet = new byte[7];
	            readBytes( bytCharSet);
	            new String( bytCharSet, 0);
                byte[] bytFontFaceList = new byte[32];
		        readBytes( bytFontFaceList);
                String fontFaceList = new String( bytFontFaceList, 0);
                
              fontName = "Dialog";

              // we only have to recognize the AWT font names
              if (fontFaceList.startsWith("Courier")) {
                  fontName = "Courier";
              } else if (fontFaceList.startsWith("MS Sans Serif")) {
                  fontName = "Dialog";
              } else if (fontFaceList.startsWith("Arial")) {
                  fontName = "Helvetica";
              } else if (fontFaceList.startsWith("Arial Narrow")) {
                  fontName = "Helvetica";
              } else if (fontFaceList.startsWith("Arial Black")) {
                  fontName = "Helvetica";
                  fontWeight = 700;
              } else if (fontFaceList.startsWith("Times New Roman")) {
                  fontName = "TimesRoman";
              } else if( fontFaceList.startsWith("Wingdings")) {
                  fontName = "ZapfDingbats";
              }

              if (italic) {
                  fontStyle = Font.ITALIC;
                  if (fontWeight >= 700) {
                      fontStyle = Font.ITALIC | Font.BOLD;
                  }
              } else {
                  fontStyle = Font.PLAIN;
                  if (fontWeight >= 700) {
                      fontStyle = Font.BOLD;
                  }
              }
              graphics.setFont( new java.awt.Font( fontName, fontStyle, iFontHeight ));
              break;
			}
			case 764: // CreateBrushIndirect
				if (!oneRecord) {
					saveObject ( recIndex, rcd);
					break;
				}
				brushStyle = readShort();
				int rgb = readInt();
				readShort(); // hatch, ignored here

				brushColor = toColor(rgb);
				if (brushStyle > 0) {
					filled = false;
				} else {
					filled = true;
				}
				graphics.setColor(brushColor);
				break;
			case 804: { // Polygon
				Polygon polygon = new Polygon();

				int numVert = readShort();
				short startX = readShort();
				short startY = readShort();

                polygon.addPoint(toDeviceX(startX), toDeviceY(startY));
				for(int i = 0; i < numVert - 1; i++) {
					short xi = readShort();
					short yi = readShort();
					polygon.addPoint(toDeviceX(xi), toDeviceY(yi));
				}
				if (filled) {
					graphics.setColor(brushColor);
					graphics.fillPolygon(polygon);
					if (fillMode == 6) {
						graphics.setColor(penColor);
						graphics.drawPolygon(polygon);
					}
				} else {
					graphics.setColor(penColor);
					graphics.drawPolygon(polygon);
				}
				break;
			}
			case 805: { // Polyline
				Polygon polygon = new Polygon();
                int numVert = readShort();
                for(int i = 0; i < numVert; i++) {
                	short xi = readShort();
                    short yi = readShort();
                    polygon.addPoint(toDeviceX(xi), toDeviceY(yi));
                }
                graphics.drawPolyline(polygon.xpoints, polygon.ypoints, polygon.npoints);
                break;
			}
			case 1048: { // Ellipse
				short bottom = readShort();
				short right = readShort();
				short top = readShort();
				short xStart = toDeviceX(readShort());
				short xEnd = toDeviceX(right);
				short yStart = toDeviceY(top);
				short yEnd = toDeviceY(bottom);

				short width = (short) Math.abs(xEnd - xStart);
				short height = (short) Math.abs(yEnd - yStart);
				if (filled) {
					graphics.setColor(brushColor);
					graphics.fillOval(xStart, yStart, width, height);
					if (brushStyle != 0) {
						graphics.setColor(penColor);
						graphics.drawOval(xStart, yStart, width, height);
					}
				} else {
					graphics.setColor(penColor);
					graphics.drawOval(xStart, yStart, width, height);
				}
				break;
			}
            case 1051: { // Rectangle
				short bottom = readShort();
				short right = readShort();
				short top = readShort();
				short xStart = toDeviceX(readShort());
				short xEnd = toDeviceX(right);
				short yStart = toDeviceY(top);
				short yEnd = toDeviceY(bottom);

				short width = (short) Math.abs(xEnd - xStart);
				short height = (short) Math.abs(yEnd - yStart);
				if (filled) {
					graphics.setColor(brushColor);
					graphics.fillRect(xStart, yStart, width, height);
				} else {
					graphics.setColor(penColor);
					graphics.drawRect(xStart, yStart, width, height);
				}
				break;
			}
			case 1313: { // TextOut
				graphics.setColor(textColor);
				short textLength = readShort();
				byte[] bytText = new byte[textLength];
				readBytes( bytText);
				offset += textLength & 1; // strings are padded to an even length
				String text = new String( bytText, 0);
				short y = readShort();
				short x = toDeviceX(readShort());
				short yDev = toDeviceY(y);
				graphics.drawString(text, x, yDev);
				graphics.setColor(penColor);
				break;
			}
			case 1336: {// PolyPolygon: draws a series of closed polygons.
     	 	    short numVert = readShort();
				ObjectList polyList = new ObjectList();
				short[] verticles = new short[numVert];
				// get the point counts of all polygons
				for (int i = 0; i < numVert; i++) {
					verticles[i] = readShort();
				}
				Polygon polygon;
				for (int i = 0; i < numVert; i++) {
					polygon = new Polygon();		
					short pointCount = verticles[i];

					short firstX = readShort();
					short firstY = readShort();
					short firstXdev = toDeviceX(firstX);
					short firstYdev = toDeviceY(firstY);

					polygon.addPoint( firstXdev, firstYdev );
					for (int j = 0; j < pointCount - 1; j++) {
						short xj = readShort();
						short yj = readShort();
						polygon.addPoint( toDeviceX(xj), toDeviceY(yj) );
					}
					// close polygon
					polygon.addPoint( firstXdev, firstYdev );
					if( wfM != 1 ) {
						// insert the polygon before the first polygon that it contains
						int insertIndex = -1;
						for (int j = 0; j < polyList.size(); j++) {
							if (containsPolygon(polygon, (Polygon) polyList.elementAt(j))) {
								insertIndex = j;
								break;
							}
						}
						if (insertIndex >= 0) {
							polyList.insertElementAt(polygon, insertIndex);
						} else {
							polyList.addElement(polygon);
						}
					} else {
						polyList.addElement(polygon);
					}
				}
            	Polygon holePoly = null;			
				for (int i = 0; i < polyList.size(); i++) {
					polygon = (Polygon)polyList.elementAt(i);
					if (filled) {
						if( wfM == 1) {
								// join every second polygon with the one before it
								if( i %2 == 0 ) {
									holePoly = polygon;
									if( i < polyList.size()-1) {
										continue;
									}
								} else {
									for( int k = 0; k < polygon.npoints; k++) {
										holePoly.addPoint( polygon.xpoints[k], polygon.ypoints[k] );
									}
									polygon = holePoly;										
								}
						}
						graphics.setColor(brushColor);
						graphics.fillPolygon(polygon);
						if (brushStyle != 0) {
							graphics.setColor(penColor);
							graphics.drawPolygon(polygon);
						}
					} else {
						graphics.setColor(penColor);
						graphics.drawPolygon(polygon);
					}
				}
				break;
			}
			case 1791: // CreateRegion
				if (!unsupportedNoted) {
					logUnsupported( 1791, 0 );
					unsupportedNoted = true;
				}
				if (!oneRecord) {
					saveObject ( recIndex, rcd);
				}
				break;
			case 2071: // Arc
			case 2074: { // Pie
				// the arc is bounded by the rectangle and runs from the start point to the end point
				short yEnd = readShort();
				short xEnd = readShort();
				short yStart = readShort();
				short xStart = readShort();
				short bottom = readShort();
				short right = readShort();
				short top = readShort();
				short left = readShort();

				double a = arcAngle((left + right) / 2, (top + bottom) / 2,
                        			xStart, yStart);
				double b = arcAngle((left + right) / 2, (top + bottom) / 2, xEnd, yEnd);
				int startAngle = (int) (180 * a / Math.PI);
				int endAngle = (int) (180 * b / Math.PI) - startAngle;

				short xLeft = toDeviceX(left);
				short xRight = toDeviceX(right);
				short yTop = toDeviceY(top);
				short yBottom = toDeviceY(bottom);

				short width = (short) Math.abs(xRight - xLeft);
				short height = (short) Math.abs(yBottom - yTop);
				if (wmfFunction == 2074) {
					graphics.setColor(brushColor);
					graphics.fillArc(xLeft, yTop, width, height,
							   startAngle, endAngle);
					if (fillMode == 6) {
						graphics.setColor(penColor);
						graphics.drawArc(xLeft, yTop, width, height,
								   startAngle, endAngle);
					}
				} else {
					graphics.setColor(penColor);
					graphics.drawArc(xLeft, yTop, width, height,
							   startAngle, endAngle);
				}
				break;
			}
			case 2610: { // ExtTextOut
				graphics.setColor(textColor);
				short y = readShort();
				short x = toDeviceX(readShort());
				short yDev = toDeviceY(y);
				short length = readShort();
				short options = readShort();
				if ((options & 0x0006) != 0) {
					offset += 8; // clipping rectangle
				}
				byte[] bytText = new byte[length];
				readBytes( bytText);
				String text = new String( bytText, 0);
				graphics.drawString(text, x, yDev);
				graphics.setColor(penColor);
				break;
			}
			case 2881: { // DibStretchBlt
				offset += 20;
				Image image = new BmpImage(data, offset-14, rcd.size).getImage();
				graphics.drawImage( image, 0, 0, imageWidth, imageHeight, ImageDecoder.getHostComponent());
				break;
			}
			case 3907: { // StretchDib
				offset += 8;
	            Image image = new BmpImage( data, offset, rcd.size).getImage();
				graphics.drawImage( image, 0, 0, imageWidth, imageHeight, ImageDecoder.getHostComponent());
				break;
			}
			default:
				// notice unimplemented records for debugging purposes
	            short f = rcd.function;
				if( unsupported == null) unsupported = new IntList();
				if( unsupported.indexOf( f ) == -1) unsupported.addElement( f );
		        break;
		}

	}
	
	private ArrayList brushStack = new ArrayList();
    private ArrayList penStack = new ArrayList();
    private ArrayList textColorStack = new ArrayList();
    
    private void pushState() {
        brushStack.add( brushColor );
        penStack.add( penColor );
        textColorStack.add( textColor );
    }

    private void popState() {
        int index = penStack.size();
        if (index == 0) {
            return;
        }
        penColor = (Color) penStack.get(index - 1);
        textColor = (Color) textColorStack.get(index - 1);
        brushColor = (Color) brushStack.get(index - 1);
        penStack.remove(index - 1);
        textColorStack.remove(index - 1);
        brushStack.remove(index - 1);
    }

	private void saveObject( int index, Record rcd) {
	    Integer key = new Integer( index );
		int e = handles.indexOf( -1 );
		if (e != -1) {
			handles.setElementAt( index, e );
		} else {
			handles.addElement( index );
		}
		objects.put( key, rcd );
	}	

	private Record getObject( int index ) {
		Integer key = (Integer) handles.elementAt( index );
		return (Record) objects.get( key );
	}

	// frees the handle and removes its saved record
	public void deleteObject( int index ) {
		Integer key = new Integer( handles.elementAt( index ));
		objects.remove( key );
		int e = -1;
		handles.setElementAt( e, index);
	}

	private Color toColor(int rgb) {
		return     new Color( (rgb & 0x000000FF),
                              (rgb & 0x0000FF00) >> 8,
                              (rgb & 0x00FF0000) >> 16
                );
	}

	// tests if poly1 contains the vertices of poly2 within its area
	private boolean containsPolygon( Polygon poly1, Polygon poly2 ) {
		if( poly1 == null) {
			return false;
		}
		if( poly2 == null) {
			return true;
		}
		for( int i= 0; i < poly2.npoints; i++) {
			if( !poly1.contains( poly2.xpoints[i], poly2.ypoints[i]) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * adds a record function and its parameters to the unsupported info
	 * for debugging purposes
	 * @param id the record function
	 * @param paramCount the number of parameters to read and append
	 */
	private void logUnsupported( int id, int paramCount) {
		if( unsupportedDetails == null ) {
			unsupportedDetails = new StringBuffer();
			unsupportedDetails.append( " unsup:");
		}
		unsupportedDetails.append(" id=");
		unsupportedDetails.append( Integer.toHexString( id ));
		for( int i = 0; i < paramCount; i++) {
			unsupportedDetails.append( ' ' );
			unsupportedDetails.append( readShort());
		}
	}
	
	/**
	 * Sub-class holding information about each recorded function.
	 *
	 * A record consists of:
	 * numParams:   size of the record in words
	 * function:    function to be executed
	 * offset:      where parameter list starts
	 * size:        size of the parameter list in bytes
	 */
	class Record {
	    int     numParams;
	    short   function;
	    int     offset;
	    int     size;

	    public Record(int numParams, short function, int offset, int size) {
	        this.numParams = numParams;
	        this.function = function;
	        this.offset = offset;
	        this.size = size;
	    }
	}

	public ImageDecoder2() {}

}
