package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * Helper class to store text content with position information.
 */
class TextRecord implements Serializable {

    /**
     * Predefined size steps.
     */
    static final int[] sizes = new int[] { 0x8000, 0x4000, 0x2000, 0x800, 0x200, 0x100, 0x80, };

    /**
     * The parent TextRecord if set
     */
    private TextRecord parent;

    /**
     * The data of this record
     */
    private MemoryStream data;

    /**
     * The row index
     */
    private int rowIndex;

    /**
     * The column index
     */
    private int colIndex;

    /**
     * The text value
     */
    private String value;

    /**
     * The start offset
     */
    private int startOffset;

    /**
     * The length
     */
    private int length;

    /**
     * The associated objects
     */
    private ObjectList objects;

    /**
     * The associated section
     */
    private Section section;

    /**
     * whether this record is visible
     */
    private boolean visible;

    /**
     * Sets the parent record.
     *
     * @param pParent
     */
    void setParent( TextRecord pParent )
    {
        parent = pParent;
    }

    /**
     * @return the parent TextRecord
     */
    TextRecord getParent()
    {
        return parent;
    }

    /**
     * Sets the data of the record.
     *
     * @param pData
     */
    void setData( MemoryStream pData )
    {
        data = pData;
    }

    /**
     *
     * @return the data of the record or null.
     */
    MemoryStream getData()
    {
        return data;
    }

    /**
     * Sets the row index.
     *
     * @param pRowIndex
     */
    void setRowIndex( int pRowIndex )
    {
        rowIndex = pRowIndex;
    }

    /**
     *
     * @return the rowIndex
     */
    int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * Sets the column index.
     *
     * @param pColIndex
     */
    void setColIndex( int pColIndex )
    {
        colIndex = pColIndex;
    }

    /**
     * @return the colIndex
     */
    int getColIndex()
    {
        return colIndex;
    }

    /**
     * Sets the text value.
     *
     * @param pValue
     */
    void setValue( String pValue )
    {
        value = pValue;
    }

    /**
     * @return the value
     */
    String getValue()
    {
        return value;
    }

    /**
     * Sets the start offset.
     *
     * @param pStartOffset
     */
    void setStartOffset( int pStartOffset )
    {
        startOffset = pStartOffset;
    }

    /**
     * @return the startOffset
     */
    int getStartOffset()
    {
        return startOffset;
    }

    /**
     * Sets the length.
     *
     * @param pLength
     */
    void setLength( int pLength )
    {
        length = pLength;
    }

    /**
     * @return the length
     */
    int getLength()
    {
        return length;
    }

    /**
     * Sets the associated objects.
     *
     * @param pObjects
     */
    void setObjects( ObjectList pObjects )
    {
        objects = pObjects;
    }

    /**
     * @return the objects
     */
    ObjectList getObjects()
    {
        return objects;
    }

    /**
     * Sets the associated section.
     *
     * @param pSectionName
     */
    void setSection( Section pSectionName )
    {
        section = pSectionName;
    }

    /**
     * @return the section
     */
    Section getSection()
    {
        return section;
    }

    /**
     * Sets whether this record is visible.
     *
     * @param pVisible
     */
    void setVisible( boolean pVisible )
    {
        visible = pVisible;
    }

    /**
     * @return the visible
     */
    boolean getVisible()
    {
        return visible;
    }

    /**
     * Resize the text of this record to exactly the given length.
     *
     * @param pTextLength the new final length of this text
     */
    void resizeValue( int pTextLength )
    {
        // A null value counts as length 0, so padding produces a string made only of spaces.
        int l = value != null ? value.length() : 0;
        // Longer lengths are padded with spaces and shorter ones are cut, so the value ends up
        // exactly pTextLength long; a negative length throws in substring.
        if( pTextLength > l ) {
            StringBuilder sb;
            if( value != null ) {
                sb = new StringBuilder( value );
            } else {
                sb = new StringBuilder();
            }
            for( int i = 0; i < pTextLength - l; i++ ) {
                sb.append( ' ' );
            }
            value = sb.toString();
        } else if( pTextLength < l ) {
            // This branch is only reached when l > 0, which also means value is not null here.
            value = value.substring( 0, pTextLength );
        }
    }
}
