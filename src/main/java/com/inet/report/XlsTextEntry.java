package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * The XlsTextEntry categorizes the text and number values. There is specified the way how the data are split into records: text in
 * shared string table; text in single cells; numbers in single cells
 */
public class XlsTextEntry implements Serializable
{

    /**
     * kind Shared text, long text number
     */
    short kind;

    /**
     * recordIndex Index to the record in worksheet (-1=new record added)
     */
    int recordIndex;

    /**
     * ownerIndex Index of the text entry in worksheet record
     */
    int ownerIndex;

    /**
     * sheetIndex To which sheet the data belongs
     */
    int sheetIndex;

    /**
     * offset Offset/number value until where the data have been written
     */
    int offset;

    /**
     * sizeLimit Characters written and bytes left
     */
    int sizeLimit;

    /**
     * dataLength The total length of the data
     */
    int dataLength;

    /**
     * charLength Characters written, at most 32
     */
    short charLength;

    /**
     * The current string if the record has been created
     */
    String text;

    /**
     * PDF buffer to save the text
     */
    MemoryStream stream;

    /**
     * Create a new empty text entry for the text
     *
     * @param text text do be created
     * @param dataStream PDF buffer containing the text
     * @param position current position where the text is
     * @param kind the kind of the entry
     */
    public XlsTextEntry( String text, MemoryStream dataStream, int position, short kind )
    {
        this.stream = dataStream;
        this.kind = kind;
        recordIndex = -1;
        ownerIndex = -1;
        sheetIndex = -1;
        this.text = text;
        charLength = (short)( text.length() + 1 );
        if( charLength > 32 )
        {
            charLength = 32;
        }
        if( dataStream != null )
        {
            offset = dataStream.size();
        }
    }
}
