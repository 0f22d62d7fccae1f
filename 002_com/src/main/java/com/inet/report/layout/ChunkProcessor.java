package com.inet.report.layout;

import com.inet.report.ReportException;
import com.inet.report.ReportContext;

/**
 * Dieses Interface beschreibt einen Objekt, das in der Lage ist, die verschiednen Elemente des Layouts
 * auszugeben.
 * 
 * 
 */
public abstract class ChunkProcessor
{
	
   /**
    * Layout begin beschreiben - hier kommt die Uebergabe, dass das Layout begonnen hat
    * 
    */
	public void onBegin() {}
	
	/**
	 * Layout zu Ende
	 */
	public void onEnd() {}
	
	/**
	 * Schreibe Text innerhalb dieses Abschnittes
	 * 
	 * @param a_cssClass CSS-Class for Output
	 * @param a_text Text zum Ausgeben
	 * @param a_x x-Position
	 * @param a_y y-Position
	 * @param a_width Breite des Textes
	 * @param a_height Hoehe des Textes
	 */
	public abstract void writeText( String a_cssClass, String a_text, int a_x, int a_y, int a_width, int a_height );
	
	/**
	 * Schreibe einzelnen Layout-Chunk komplett aus
	 * 
	 * @param a_context LayoutContext (mit allen Attributen)
	 * @param a_report report context
	 */
	public abstract void layoutChunk( LayoutContext a_context, ReportContext a_report ) throws LayoutException, ReportException;
	
	/**
	 * if finished, or exception occured
	 * 
	 * @return true, if finished
	 */
	public abstract boolean isFinished();

	/**
	 * give text to create the layout
	 * 
	 * @param context the context
	 * @param a_report report context
	 * @param text text which is the base for the chunk(s)
	 * @throws LayoutException if math error exception occured
	 * @throws ReportException f
	 */
	public abstract void layoutChunkText( LayoutContext context, ReportContext a_report, String text )  throws LayoutException, ReportException;
}
