package com.inet.report.renderer.txt;

import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.MonospacedFontLayout;
import com.inet.report.layout.TextChunk;

import java.awt.Font;

/**
 * Class for writing the text in the document
 *   
 *
 */
public class TXTText {
	private TXTDocument txtDocument;
		
	/**
	 * for additional functions of the layout
	 */
	private TXTStyledLayout layout;
	
	/**
	 * class to calculate the start char and the dimension of a char
	 */
	private MonospacedFontLayout fontLayout;
	
	private char[][] page;

	/**
	 * The width of a character in the text document
	 */
	private int charWidth;
		
	/**
	 * Creates a <tt>TXTText</tt> handler for writing in the text document
	 * @param writer TXTDocumentWriter
	 * @throws ReportException
	 */
	TXTText(TXTDocumentWriter writer) throws ReportException {
		txtDocument = writer.getTXTDocument();
		layout = (TXTStyledLayout) writer.getLayout();
		page = txtDocument.getPage();
		charWidth = txtDocument.getCharWidth();
	
		// This font layout is used only to find characters wider than one column.
		fontLayout = (MonospacedFontLayout) writer.getCapabilities().getFontLayout("MONOSPACED", Font.PLAIN, 45, "");
	}
		
	/**
	 * Draw text at the given x, y position
	 * @param x
	 * @param y
	 * @param text
	 * @param start
	 * @param len
	 */
	void drawString(int x, int y, String text, int start, int len) {
		char[] line = page[y];
		drawString(line, x, text, start, len);
	}
	
	/**
	 * Draw text at the given x position in the line
	 * @param line char[] with the already written chars
	 * @param x
	 * @param text
	 * @param start
	 * @param len
	 */
	private void drawString(char[] line, int x, String text, int start,
			int len) {
		int i = 0;
		// Shifting by start makes text index start land on column x.
		int col = x - start;
	    for (i = start; i < start + len; i++) {
	    	char ch = text.charAt(i);
	    	int j = col + i;
	    	if (j >= line.length)
	    		break;//page not wide enough
	    	// Spaces are skipped, so characters already on the line stay visible under them.
	    	if (ch == ' ')
	    		continue;//dont write white spaces
	    	line[j] = ch;
	    	// A wide character takes two columns: the next one is set to 0 as a filler and later
	    	// characters move right by one. A wide character at column 3 fills 3 and 4, and the
	    	// next character goes to 5.
	    	if (fontLayout.charWidth(ch) > charWidth) {
	    		j = col + i + 1;
	    		if (j >= line.length)
	        		break;//page not wide enough
	    		line[j] = 0;//empty field
	    		col++;
	    	}
	    }
	}
	
	/**
	 * Draws the text of a bullet
	 * @param bullet BulletChunk
	 * @param xPos
	 * @param yPos
	 * @throws ReportException
	 */
	void drawBullet(BulletChunk bullet, int xPos, int yPos) throws ReportException {
		String bulletText = "";
		int bulletType = bullet.getBulletType();
		// Type 1 gives "#", 2 gives "o", 5 to 9 give the numbered text from ListChunk, and any
		// other type gives "*".
		switch (bulletType) {
			case 1 :
				bulletText = "#";
				break;
			case 2 :
				bulletText = "o";
				break;
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
				bulletText = ListChunk.convertNumber(bullet.getValue(), bulletType);
				break;	
			default :
				bulletText = "*";
				break;
		}
		TextChunk bulletChunk = new TextChunk(bulletText, null);
		
		// Drawing through the layout applies the offsets, clipping and table cell placement;
		// alignment 0 keeps the text left.
		layout.drawChunk(bulletChunk, xPos, yPos, 0);
	}
}
