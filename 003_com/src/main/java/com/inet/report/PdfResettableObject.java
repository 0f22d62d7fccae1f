package com.inet.report;

/**
 * A PDF stream object that carries a reset flag.
 */
public class PdfResettableObject extends PdfStream
{

	private static final long serialVersionUID = -5974431739345725068L;

	/** The reset flag */
	private boolean reset;

	/**
	 * constructs a PdfStream object
	 * 
	 * @param pdf the renderer
	 * @param objectType the object type
	 * @param subtype subtype for the header
	 * @param parent PdfObject
	 * @param attach attach object on stream?
	 * @param number objectNumber
	 */
	PdfResettableObject( PdfRenderer pdf, int objectType, int subtype, PdfStream parent, boolean attach, int number )
	{
		super( pdf, objectType, subtype, parent, attach, number );
	}

	/**
	 * Set the reset flag
	 * 
	 * @param value whether this object should be reset
	 */
	void setReset( boolean value )
	{
		// The flag only records a value for callers; it starts as false and nothing in this class
		// acts on it.
		reset = value;
	}

	/**
	 * Get the reset flag
	 * 
	 * @return the reset flag
	 */
	boolean isReset()
	{
		return reset;
	}

}
