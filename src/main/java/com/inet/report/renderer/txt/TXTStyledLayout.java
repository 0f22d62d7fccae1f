package com.inet.report.renderer.txt;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Implement the StyledLayout interface to support <tt>linebox</tt> output in
 * plain text document.
 *
 */
public class TXTStyledLayout implements StyledLayout {
	
	/**
	 * document writer
	 */
	private TXTDocumentWriter writer;
	
	/**
	 * text document
	 */
	private TXTDocument txtDocument;
	
	/**
	 * handles linebox output in text document
	 */
	private TXTLineBox lineHandler;
	
	/**
	 * used to write the text 
	 */
	private TXTText textHandler;
	
	/**
	 * Character grid of the page, indexed by row first; drawChunk clips rows against its length.
	 */
	private char[][] page;
	
	/**
	 * Only its length is used, as the right-hand column limit in calcXPos.
	 */
	private char[] emptyLine;
	
	private int charWidth, charHeight, charAscent;
	
	private TXTCTDrawer txtCTDrawer;

	/**
	 * x-offset actual table
	 */
	private int tableX,

	/**
	 * y-offset actual table
	 */
	tableY,

	/**
	 * x-offset actual table cell
	 */
	cellX,

	/**
	 * y-offset actual table cell
	 */
	cellY,

	/**
	 * width of a table cell
	 */
	cellWidth;

	/**
	 * array with the dimension of each column
	 */
	private int[] colWidths,

	/**
	 * array with the dimension of each row
	 */
	rowHeights;

	/**
	 * if <code>true</code> it's a crosstab contained in a section
	 */
	private boolean isCrossTab = false;

	/*
	 * Offsets of the current container, only use the getters and setters!
	 */
	private transient int y_Offset, x_Offset, y_Offset_Sub,
			x_Offset_Sub;

	/**
	 * offset when using sub-reports
	 */
	private int sub_x,

	/**
	 * offset when using sub-reports
	 */
	sub_y;

	/**
	 * <code>false</code> while a subreport is defined. Then all drawn objects use the sub offsets.
	 */
	private boolean isMain = true;

	/**
	 * Constructs a <tt>TXTStyledLayout</tt> with a TXTDocumentWriter
	 *
	 * @param writer TXTDocumentWriter
	 */
	public TXTStyledLayout(TXTDocumentWriter writer) {
		this.writer = writer;
	}

	/**
	 * Save the document in the layout class and initialize the handler objects
	 *    
	 * @throws ReportException
	 */
	void assignTXTDocument() throws ReportException { 
		// Metrics are read once here, so this must run before any drawing; until then charWidth
		// and charHeight are 0 and calcXPos and calcYPos would throw ArithmeticException.
		txtDocument = writer.getTXTDocument();
		page = txtDocument.getPage();
		emptyLine = txtDocument.getEmptyLine();
		charWidth = txtDocument.getCharWidth();
		charAscent = txtDocument.getCharAscent();
		charHeight = txtDocument.getCharHeight();
		
		lineHandler = new TXTLineBox(writer);
		textHandler = new TXTText(writer);
	}
	
	/**
	 * Inside a subreport the container offset goes to the sub fields, so the main report's offsets
	 * survive until endSubreport.
	 */
	public void startContainer(int x, int y, int width, int paddingWidth, int height, boolean isNative) throws ReportException { 
		if (isMain()) {
			setXOffset(x);
			setYOffset(y);
		}
		else {
			setXOffsetSub(x);
			setYOffsetSub(y);
		}
	}

	public void endContainer() throws ReportException {
	}
	
	/**
	 * One boolean marks subreport mode, so no nesting depth is kept.
	 */
	public void startSubreport(int x, int y, int width, int height, Adornment adornment, String backgroundColor) throws ReportException { 
		setSubX(x);
		setSubY(y);
		isMain = false;
	}
	
	/**
	 * Clearing all sub offsets makes calcXPos and calcYPos fall back to the main offsets alone.
	 */
	public void endSubreport() throws ReportException {
		setSubX(0);
		setSubY(0);
		setXOffsetSub(0);
		setYOffsetSub(0);
		isMain = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.inet.report.renderer.doc.StyledLayout#startTextBox(int, int, int, int, boolean, com.inet.report.renderer.doc.Adornment, int, int, java.lang.String, java.lang.String, boolean)
	 */
	public void startTextBox(int x, int y, int width, int height, boolean ignoreTextHeight, Adornment adornment, int marginLeft, int marginRight, String backgroundColor, String cssClass, boolean readingOrderRTL) throws ReportException {
    	// not supported in txt
    }
    /**
     * End a <tt>textbox</tt> region.
     * @throws ReportException if a layout exception occurs
     */
    public void endTextBox() throws ReportException {
		// not supported in txt
    }
       
    /**
     * Draw the chunk. This method is used by label, beside it writes Bullets
     *
     * @param chunk is a TextChunk
     * @param x x position to draw
     * @param y y position to draw
     * @param hrzAlign horizontal alignment
     */
    public void drawChunk(Chunk chunk, int x, int y, int hrzAlign) throws ReportException{

    	// Chunk types handled here are 1 text, 2 line break and 3 bullet; any other type draws
    	// nothing.
    	int chunkType = chunk.getChunkType();
    	switch (chunkType) {
                case 1: // text
                	TextChunk text = (TextChunk)chunk;
                	String textString = text.getText();
                	int length = textString.length();
                	
                	int xPos, yPos;
            		
            		// Inside a table the cell position replaces x and y, and cellY already holds
            		// the container y offset through tableY.
            		if (isCrossTab) {
            			xPos = cellX;
            			yPos = cellY;
            			
            			// Alignment 2 centers and 3 right-aligns in the cell; other values stay
            			// left. With cellWidth 100, 4 chars and charWidth 10, center gives cellX +
            			// 30 and right gives cellX + 60.
            			switch (hrzAlign) {
            				case 2: // center
            					xPos = xPos + cellWidth / 2 - length * charWidth / 2;
            					break;
            				case 3: // right
            					xPos = xPos + cellWidth - length * charWidth;
            					break;
            			}
            		}
            		else {
            			xPos = x;
            			// y is taken as the baseline, so the ascent is subtracted to reach the row
            			// top. calcYPos adds no main y offset, so it is added here. With y 120,
            			// offset 1000, ascent 8 and charHeight 12 the row is 1112 / 12 = 92.
            			yPos = y + getYOffset() - charAscent;
            	    }
            		
            		//Skip text that lies outside of the page
            		xPos = calcXPos(xPos);
            		// calcXPos already clamps the column to 0 or more, but the row is not clamped,
            		// so rows off the page are dropped here. Text past the right edge is cut off
            		// in drawString.
            		yPos = calcYPos(yPos);
            		if (yPos >= page.length || yPos < 0 || xPos < 0)
            			return;
            		
                	textHandler.drawString(xPos, yPos, textString, 0, length);
                	
                	break;
                case 3: // bullet
                	BulletChunk bullet = (BulletChunk) chunk;
                	
                	// Raw coordinates are passed on because drawBullet comes back into drawChunk
                	// with a text chunk, which applies the offsets or the cell position.
                	textHandler.drawBullet(bullet, x, y);
                	

                	break;
                case 2: // line break
                	if (isCrossTab) {
	                	LineBreakChunk newline = (LineBreakChunk)chunk;
	                	
	                	// The first line already sits at the cell top; each later line moves down
	                	// one character height. Outside a table line breaks are ignored and
	                	// positions come from y.
	                	if (!newline.isFirstLine())
	                		cellY += charHeight;
                	} 
                	break;
    	}
    }


    /**
     * Draws a <tt>box</tt> with the given properties.
     *    
     * @param x x position
     * @param y y position
     * @param width
     * @param height
     * @param adornment the border format of the box
     * @param bookMark string for document bookmarks
     * @param toolTip string the tool tip
     * @param inactive
     * @throws ReportException if a layout exception occurs
     */
    public void drawBox(int x, int y, int width, int height,
            Adornment adornment, String bookMark, String toolTip, boolean inactive)
            throws ReportException {
    	// Inside a table, borders are drawn as grid lines through txtCTDrawer, not as boxes.
    	if (isCrossTab) return;

    	int borderColor = adornment.getBorderColor();
    	int lineStyle = adornment.getLineStyle(true);

    	// Only a line style other than 0 with a border color other than -1 is drawn; only y gets
    	// the container offset here.
    	if (lineStyle != 0 && borderColor != -1) {
    		y = y + getYOffset();
    		lineHandler.writeBox(x, y, x + width, y + height, adornment);
    	}
    }

    /**
     * Start a <tt>line</tt> within the rectangle x+w , y+h with the given the
     * <code>Adornment</code> atrributes
     *
     * @param x start position x
     * @param y start position y
     * @param w width of the line
     * @param h height of the line
     * @param adornment
     * @throws ReportException if a layout exception occurs
     */
    public void drawLine(int x, int y, int w, int h, Adornment adornment)
            throws ReportException {
		if (isCrossTab) return;


		int borderColor = adornment.getBorderColor();
		int lineStyle = adornment.getLineStyle(true);

		if (lineStyle != 0 && borderColor != -1) {
		    int xFrom = x;
		    int yFrom = y + getYOffset();
		    int xTo = xFrom + w;
		    int yTo = yFrom + h;

		    lineHandler.writeLine(xFrom, yFrom, xTo, yTo, lineStyle);
		}
    }
        
    /**
     * Images are not supported in the txt-document, nothing is drawn.
     *
     * @param image the image
     * @param imgData the image data
     * @param bookMark string for document
     * @param size of the drawn image (in pixel
     * @param srcImgSize size of the source image
     * @param adornment definition of the standard border of this image
     * @param fileName
     * @param backgroundColor
     * @param shadowColor
     * @return always <code>null</code>
     * @throws ReportException if a layout exception occurs
     */
    public byte[] drawImage(Image image, byte[] imgData, String bookMark, 
            Rectangle size, Rectangle srcImgSize, Adornment adornment,
            String fileName, String backgroundColor, String shadowColor) throws ReportException {

        return null;

    }
    
	/**
	 * Because the txt-document doesn't support images, the graphics aren't used
	 * @param x x position of the graphics
	 * @param y y position of the graphics
	 * @param width width of the graphics
	 * @param height height of the graphics
	 * @return always <code>null</code>
	 * @throws ReportException
	 */
	public Graphics2D createGraphics(int x, int y, int width, int height, Adornment adornment, String backgroundColor, String shadowColor) throws ReportException { 
		return null;
	}	

	/**
	 * Nothing to remove, because no graphics are created
	 * @param g2D graphics2D
	 */
	public void removeGraphics(Graphics2D g2D, Exception e) {}
	
	public void startTable(int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String border, String background) throws ReportException { 
		// The arrays are kept by reference; startCell indexes into them by column and row.
		this.colWidths = columnWidths;
		this.rowHeights = rowHeights;
		
		tableX = x;
		tableY = y + getYOffset();
		
		int width = 0;
		// A null array counts as zero width or height.
		if (columnWidths != null)
			for (int i = 0; i < columnWidths.length; i++)
				width += columnWidths[i];
		
		int height = 0;
		if (rowHeights != null)
			for (int i = 0; i < rowHeights.length; i++)
				height += rowHeights[i];
		
		txtCTDrawer = new TXTCTDrawer(writer, tableX, tableY, width, height);
		
		isCrossTab = true;
	}
	
	public void endTable() throws ReportException {
		// Only valid after startTable, because the drawer exists only between startTable and
		// endTable.
		txtCTDrawer.afterCrosstab();
		txtCTDrawer = null;
		isCrossTab = false;
	}
        
	public void startRow() throws ReportException {
    	// not used in txt
	}

	public void endRow() throws ReportException {
		// not used in txt
	}

	/**
	 * x and y are column and row indices, width and height are spans in columns and rows. With
	 * colWidths {50, 80, 60} and x 2, the cell starts at tableX + 130; width 1 gives 60.
	 */
	public void startCell(int x, int y, int width, int height, CellAdornment adornment, Adornment textAdornment, Insets padding, int textWidth, int textHeight, String type, String background) throws ReportException { 
		//The cell position is the table position plus the sizes of the preceding columns and rows
		int tempX = tableX, tempY = tableY, counterX, counterY;
		for (counterX = 0; counterX < x; counterX++) {
			tempX += colWidths[counterX];
		}
		for (counterY = 0; counterY < y; counterY++) {
			tempY += rowHeights[counterY];
		}
		
		cellX = tempX;
		cellY = tempY;
		
		//calculate the width
		int newWidth = 0, newHeight = 0, counter = 0;
		for (counter = 0; counter < width; counter++) {
			newWidth += colWidths[x + counter];
		}
		
		cellWidth = newWidth;
		
		for (counter = 0; counter < height; counter++) {
			newHeight += rowHeights[y + counter];
		}
		
		// The last two flags are true when the cell reaches the last row or the last column.
		txtCTDrawer.registerGridlines(tempX, tempY, newWidth, newHeight, adornment,
				rowHeights.length == y + height, colWidths.length == x + width);		
		
		// apply the padding
		if (padding != null) {
			// Left padding shifts the text and narrows the width used for alignment; top padding
			// moves the first line down. Right and bottom padding are not applied.
			cellX = cellX + padding.left;
			cellWidth -= padding.left;
			cellY = cellY + padding.top;
		}
	}
	
	public void endCell() throws ReportException {
		// Clears the cell so values left from one cell do not carry into the next.
		cellX = cellY = cellWidth = 0;
	}

	public void startMulticolumnRegion(int[] columns, boolean balanced) {
		// TODO unsupported
	}


	public void endMulticolumnRegion() {
		// TODO unsupported
	}


	public void repeatGroupHeaders() {
		// TODO unsupported
	}

	public void startGroup(int level, String name, String background) throws ReportException {
		// TODO unsupported
	}


	public void endGroup() {
		// TODO unsupported
	}


	public void startBand(int section, int[] values) throws ReportException {
		// TODO unsupported
	}


	public void endBand() throws ReportException {
		// TODO unsupported
	}


	public void startSignature(int x, int y, int w, int h, Adornment linestyle,
			CertificateInfo info) throws ReportException {
		// TODO unsupported
	}


	public void endSignature() throws ReportException {
		// TODO unsupported
	}


	public void drawFormField(int x, int y, int w, int h, Adornment adornment, int type,
			String[] values, FontContext context, String name) throws ReportException {
		// TODO unsupported
	}


	public void drawSorting(int x, int y, int w, int h, Adornment adornment, String name,
			String value, boolean ascending, boolean active) throws ReportException {
		// TODO unsupported
	}
	
	/**
	 * Sets the x offset
	 *
	 * @param x the distance from 0 to the value of x
	 */
	private void setXOffset(int x) {
		x_Offset = x;
	}

	/**
	 * Gibt den x ursprung wieder.
	 * 
	 * @return intx
	 */
	int getXOffset() {
		return x_Offset;
	}

	/**
	 * Sets the y offset
	 *
	 * @param y the distance from 0 to the value of y
	 */
	private void setYOffset(int y) {
		y_Offset = y;
	}

	/**
	 * Gibt den y ursprung wieder.
	 * 
	 * @return inty
	 */
	int getYOffset() {
		return y_Offset;
	}

	/**
	 * Sets the x offset of a sub-element
	 *
	 * @param x the distance from 0 to the value of x
	 */
	private void setXOffsetSub(int x) {
		x_Offset_Sub = x;
	}

	/**
	 * returns the x offset of a sub-element
	 * 
	 * @return intx
	 */
	int getXOffsetSub() {
		return x_Offset_Sub;
	}

	/**
	 * Sets the y offset of a sub-element
	 *
	 * @param y the distance from 0 to the value of y
	 */
	private void setYOffsetSub(int y) {
		y_Offset_Sub = y;
	}

	/**
	 * returns the y offset of a sub-element
	 * 
	 * @return inty
	 */
	int getYOffsetSub() {
		return y_Offset_Sub;
	}

	/**
	 * Setzt den x Offset eines Sub-Elements.
	 * 
	 * @param x
	 *            die Entfernung von 0 zum Wert von x
	 */
	private void setSubX(int x) {
		sub_x = x;
	}

	/**
	 * Gibt den x Offset eines Sub-Elements wieder.
	 * 
	 * @return intx
	 */
	int getSubX() {
		return sub_x;
	}

	/**
	 * Setzt den y Offset eines Sub-Elements.
	 * 
	 * @param y
	 *            die Entfernung von 0 zum Wert von y
	 */
	private void setSubY(int y) {
		sub_y = y;
	}

	/**
	 * Gibt den y Offset eines Sub-Elements wieder.
	 * 
	 * @return inty
	 */
	int getSubY() {
		return sub_y;
	}
	
	/**
	 * @return false if a subreport is defined
	 */
	boolean isMain() {
		return isMain;
	}
	
	/**
	 * Returns a column, calculated by the current x position with the offsets and <code>charWidth</code>
	 * @param x
	 * @return the column, limited to the line length
	 */
	int calcXPos(int x) {
		// Adds the main, subreport and sub container x offsets, then truncates to a column: 95
		// with offsets 0 and charWidth 10 gives column 9. The result may equal emptyLine.length,
		// one past the last index, and drawString's width check stops there.
		int xPos = (x + getXOffset() + getSubX() + getXOffsetSub()) / charWidth;
		xPos = Math.min(xPos, emptyLine.length);
		xPos = Math.max(xPos, 0);
		return xPos;
	}
	
	/**
	 * Returns a row, calculated by the current y position with the sub offsets and <code>charHeight</code>
	 * @param y
	 * @return the row
	 */
	int calcYPos(int y) {
		// The main y offset is not added here; callers add getYOffset themselves. The row is not
		// clamped.
		return (y + getSubY() + getYOffsetSub()) / charHeight;
	}
	
	TXTText getTextHandler() {
		return textHandler;
	}
}
