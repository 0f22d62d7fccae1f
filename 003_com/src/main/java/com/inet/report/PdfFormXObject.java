/*
 * Represents a PDF form XObject that knows its form index: getFormBytes builds its resource name
 * from "/Frm" followed by that index, and writeBBox starts the form's dictionary in the inherited
 * buffer with Type, Subtype and a BBox array.
 */
package com.inet.report;

import com.inet.report.util.BinaryWriter;

/**
 * A stream form xobject.
 */
public class PdfFormXObject extends PdfStream
{

	private static final long serialVersionUID = -2907551798206443656L;

    private int formIndex;
    private byte[] formBytes;

	PdfFormXObject( PdfRenderer pdf, int objectNumber1, int objectNumber2, PdfStream obj, boolean isFilterType,
			int objectType, int formIdx )
	{
		super( pdf, objectNumber1, objectNumber2, obj, isFilterType, objectType );
		formIndex = formIdx;
	}

	/**
	 * The name is built on the first call and kept in formBytes, so later calls return the same
	 * array; index 3 yields "/Frm" followed by the digits of 3.
	 */
	byte[] getFormBytes() 
	{
	    if (formBytes==null) 
		{
	        BinaryWriter b=new BinaryWriter();
            b.write(BaseUtils.getBytes("/Frm"));
            b.writeNumber(formIndex);
            formBytes=b.toByteArray();
	    }
	    return formBytes;
	}
	
	/**
	 * Each value is divided by 20 and written with three decimals, so a startX of 300 appears as
	 * 15; the dictionary is opened here but not closed.
	 */
	void writeBBox(int startX, int startY, int w, int h) 
	{
	    buffer.write(BaseUtils.getBytes("<</Type/XObject/Subtype/Form"));
        buffer.write(BaseUtils.getBytes("/BBox["));
        buffer.writeDecimal(startX/20., 3);
        buffer.write(' ');
        buffer.writeDecimal(startY/20., 3);
        buffer.write(' ');
        buffer.writeDecimal(w/20., 3);
        buffer.write(' ');
        buffer.writeDecimal(h/20., 3);
        buffer.write(']');
	}
}
