package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFInfo;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 * The XRef-table for the linearisation. <br>
 * Use a modification of the original XRef-table.
 */
public class XRefTableLinear
{
    /** The object start, default is 1 */
    private int objIdStart = 1;

    /** The object counter */
    private int objIdCnt = 1;

    /** The map of all objects */
    private ObjectOffsetMap map;

    /** A potential previous XRef-table */
    private XRefTableLinear previousXRefTable;

    /** The position */
    private int position;

    /** The root object */
    private PDFObject rootObj;

    /** The doc-id array */
    private byte[] docID;

    /** The position of the start-xref */
    private int startXRefPosition;

    /** The first entry offset */
    private int firstEntryOffset;

    /** The info object */
    private PDFInfo infoObj;

    /** The encrypt object */
    private PDFObject encryptObj;

    /**
     * Constructor for first xref table
     * 
     * @param map the xref table
     */
    public XRefTableLinear( ObjectOffsetMap map )
    {
        this.map = map;
    }

    /**
     * Constructor for further xref table
     * 
     * @param previousRefTable the previous xref-table
     */
    public XRefTableLinear( XRefTableLinear previousRefTable )
    {
        this.map = previousRefTable.map;
        this.previousXRefTable = previousRefTable;
        // A later table numbers its objects after the previous table's last one, so the ranges
        // never overlap.
        objIdStart = objIdCnt = previousRefTable.objIdCnt;
    }

    /**
     * @return the position
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * @param position
     */
    public void setPosition( int position )
    {
        this.position = position;
    }

    /**
     * @param startXRefPosition
     */
    public void setStartXRefPosition( int startXRefPosition )
    {
        this.startXRefPosition = startXRefPosition;
    }

    /**
     * @param rootObj
     */
    public void setRootObj( PDFObject rootObj )
    {
        this.rootObj = rootObj;
    }

    /**
     * @param infObj
     */
    public void setInfoObj( PDFInfo infObj )
    {
        this.infoObj = infObj;
    }

    /**
     * @param encryptObj
     */
    public void setEncryptObj( PDFObject encryptObj )
    {
        this.encryptObj = encryptObj;
    }

    /**
     * Set the doc-id array.
     * 
     * @param docIDBytes
     */
    public void setDocID( byte[] docIDBytes )
    {
        this.docID = docIDBytes;
    }

    /**
     * @return the position of the first entry of this table
     */
    public int getFirstEntryPosition()
    {
        // An absolute offset, valid only after write has set firstEntryOffset.
        return firstEntryOffset + getPosition();
    }

    /**
     * @param pdfObject
     */
    public void add( PDFObject pdfObject )
    {
        // Object IDs are handed out in the order objects are added, starting at objIdStart.
        pdfObject.setObjectID( objIdCnt++ );
    }

    /**
     * Write the table into to stream
     *
     * @param os the stream
     * @param nullPositions true to write 0 as offset of every entry
     */
    public void write( MemoryStream os, boolean nullPositions )
    {
        // Only a table that starts at object 1 includes the free entry 0.
        boolean addZeroEntry = objIdStart == 1;

        int pos0 = os.size();
        os.writeASCII( "xref\n" ); // write header
        if( addZeroEntry )
        {
            os.writeASCII( "0 " );
        }
        else
        {
            os.writeIntAsString( objIdStart );
            os.write( ' ' );
        }

        // For example, IDs 1 to 9 give 9 - 1 + 1 = 10 entries, counting object 0.
        int nbEntries = objIdCnt - objIdStart + ( addZeroEntry ? 1 : 0 );
        os.writeIntAsString( nbEntries );
        os.write( '\n' );

        // Records how far the first entry lies from the start of the table, for
        // getFirstEntryPosition.
        firstEntryOffset = os.size() - pos0;
        if( addZeroEntry )
        {
            os.writeASCII( "0000000000 65535 f \n" );
        }
        for( int i = objIdStart; i < objIdCnt; i++ )
        {
            // With nullPositions set, zeros are written to reserve the space on a first pass; the
            // offset map does not have to hold the objects yet.
            int offset = nullPositions ? 0 : map.getOffset( i );
            String out = Constants.XREF_FORMAT.get().format( offset );

            os.write( FontUtils.getBytes( out ) );
            os.write( Constants.XREF_REF );
        }

        os.writeASCII( "trailer\n<<\n/Size " );

        // The first table's /Size is its own entry count; a later table writes the highest ID plus
        // one and links back with /Prev.
        if( previousXRefTable == null )
        {
            os.writeIntAsString( nbEntries );
            os.write( '\n' );
        }
        else
        {
            os.writeIntAsString( objIdCnt );
            os.writeASCII( "\n/Prev " );
            WriteUtil.writeIntWithTrailingZeros( os, previousXRefTable.position );
            os.write( '\n' );
        }

        if( rootObj != null )
        {
            os.writeASCII( "/Root " );
            rootObj.writeDirect( os );
        }
        if( infoObj != null )
        {
            os.writeASCII( "/Info " );
            infoObj.writeDirect( os );
        }
        if( encryptObj != null )
        {
            os.writeASCII( "/Encrypt " );
            encryptObj.writeDirect( os );
        }
        if( docID != null )
        {
            os.write( Constants.TRAILER_DOCID );
            os.write( FontUtils.getBytes( "[<" ) );
            os.writeBytesAsHexString( docID );
            os.write( FontUtils.getBytes( ">\n<" ) );
            os.writeBytesAsHexString( docID );
            os.write( FontUtils.getBytes( ">] " ) );
        }
        os.write( Constants.TRAILER_ROOT_END );
        os.writeIntAsString( startXRefPosition );

        os.write( Constants.TRAILER_END );
    }
}
