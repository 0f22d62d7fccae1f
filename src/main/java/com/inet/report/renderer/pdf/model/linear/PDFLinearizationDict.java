/*
 * Writes the linearization parameter dictionary as an indirect object. The setters only store
 * integers, and writeInternal0 emits them as /L, /H, /O, /E, /N and /T after the /Linearized
 * marker. Every value is read at write time, so all setters must be called before writing; an
 * unset value is written as 0.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 * 7.9.6 and Annex F
 */
public class PDFLinearizationDict extends PDFAbstractDictionary
{
    /**
     * Written as /L.
     */
    private int fileLength;

    /**
     * First element of the /H array.
     */
    private int primaryHintOffset;

    /**
     * Second element of the /H array.
     */
    private int primaryHintLength;

    /**
     * Written as /O.
     */
    private int firstPageObjectId;

    /**
     * Written as /E.
     */
    private int firstPageEndOffset;

    /**
     * Written as /N.
     */
    private int pageCount;

    /**
     * Written as /T.
     */
    private int firstEntryMainXRefOffset;

    /**
     * The constructor
     * 
     * @param context the context
     */
    public PDFLinearizationDict( PDFContext context )
    {
        super( context, PDFObject.Type.INDIRECT );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream os )
    {
        os.writeASCII( "/Linearized 1.0\n" );
        os.writeASCII( "/L " );
        // Each number in this dictionary goes through WriteUtil.writeIntWithTrailingZeros, as does
        // the /Prev offset in XRefTableLinear.
        WriteUtil.writeIntWithTrailingZeros( os, fileLength );
        os.write( '\n' );
        // /H holds the primary hint offset and length as a two-element array, closed with ']'
        // before the newline.
        os.writeASCII( "/H [ " );
        WriteUtil.writeIntWithTrailingZeros( os, primaryHintOffset );
        os.write( ' ' );
        WriteUtil.writeIntWithTrailingZeros( os, primaryHintLength );
        os.write( ']' );
        os.write( '\n' );
        os.writeASCII( "/O " );
        WriteUtil.writeIntWithTrailingZeros( os, firstPageObjectId );
        os.write( '\n' );
        os.writeASCII( "/E " );
        WriteUtil.writeIntWithTrailingZeros( os, firstPageEndOffset );
        os.write( '\n' );
        os.writeASCII( "/N " );
        WriteUtil.writeIntWithTrailingZeros( os, pageCount );
        os.write( '\n' );
        os.writeASCII( "/T " );
        WriteUtil.writeIntWithTrailingZeros( os, firstEntryMainXRefOffset );
        os.write( '\n' );
    }

    /**
     * @param fileLength
     */
    public void setFileLength( int fileLength )
    {
        this.fileLength = fileLength;

    }

    /**
     * @param firstEntryMainXRefOffset
     */
    public void setFirstEntryMainXRefOffset( int firstEntryMainXRefOffset )
    {
        this.firstEntryMainXRefOffset = firstEntryMainXRefOffset;
    }

    /**
     * @param firstPageEndOffset
     */
    public void setFirstPageEndOffset( int firstPageEndOffset )
    {
        this.firstPageEndOffset = firstPageEndOffset;
    }

    /**
     * @param firstPageObjectId
     */
    public void setFirstPageObjectId( int firstPageObjectId )
    {
        this.firstPageObjectId = firstPageObjectId;
    }

    /**
     * @param pageCount
     */
    public void setPageCount( int pageCount )
    {
        this.pageCount = pageCount;
    }

    /**
     * @param primaryHintLength
     */
    public void setPrimaryHintLength( int primaryHintLength )
    {
        this.primaryHintLength = primaryHintLength;
    }

    /**
     * @param primaryHintOffset
     */
    public void setPrimaryHintOffset( int primaryHintOffset )
    {
        this.primaryHintOffset = primaryHintOffset;
    }
}
