package com.inet.report.renderer.xlsx;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Insets;

/**
 * The style of an xlsx cell.
 */
class CellStyle
{

    /**
     * -1 until a number format with a value type is set; copy() only carries the type over when it
     * is 35.
     */
    private int valueType = -1;

    private int fontId = 0;

    private int borderId = 0;

    private int fillId = 0;

    private int numFormatId = 0;

    private CellAdornment border;

    private int fillRef;

    private int rowSpan;

    private int colSpan;

    /**
     * Accepted range is 0 to 4, enforced by setAlignment; out-of-range values leave the current
     * value.
     */
    private int alignment = 1;

    private int indent = 0;

    private FontContext font;

    private Insets insets;

    private StyleTable styleTable;

    private boolean quotePrefix;

    /**
     * create a valid style
     * 
     * @param styleCache The cache with all styles.
     * @param border The border of the cell,
     * @param fillRef The fill ref.
     * @param rowSpan a span over rows
     * @param colSpan a span over column
     */
    CellStyle( StyleTable styleCache, CellAdornment border, int fillRef, int rowSpan, int colSpan )
    {
        this.styleTable = styleCache;
        this.border = border;
        this.fillRef = fillRef;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        // Fill and border ids are resolved once here; changing fillRef or border later does not
        // update them.
        fillId = styleCache.addFillColor( fillRef );
        borderId = styleCache.addBorder( border );
    }

    /**
     * Create a style from the doc formatting information.
     * 
     * @param styleCache The cache with all styles.
     * @param fillRef The fill ref.
     * @param style the doc formatting information.
     * @param rowSpan a span over rows
     * @param colSpan a span over column
     */
    CellStyle( StyleTable styleCache, int fillRef, Adornment style, int rowSpan, int colSpan )
    {
        this.styleTable = styleCache;
        initBorder( style );
        this.fillRef = fillRef;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        fillId = styleCache.addFillColor( fillRef );
        borderId = styleCache.addBorder( border );
    }

    /**
     * Checks whether the given style results in the same cell format as this style.
     * 
     * @param style the style to compare, can be null
     * @return true if both styles are equal
     */
    public boolean isSameStyle( CellStyle style )
    {
        if( style == null )
        {
            return false;
        }
        // Equality is by resolved table ids, not by the border or font objects, so two styles with
        // equal ids share one xlsx format; colSpan, indent and insets are not compared.
        return fontId == style.getFontId() && borderId == style.getBorderId() && fillId == style.getFillId() && numFormatId == style.getNumFormatId() && alignment == style.getAlignment()
                && quotePrefix == style.quotePrefix && rowSpan == style.getRowSpan();

    }

    /**
     * returns a copy of the current cell style
     * 
     * @return new style object
     */
    public CellStyle copy()
    {
        // The copy resolves fill and border ids again through the same style table, which yields
        // the same ids for the same inputs.
        CellStyle copy = new CellStyle( styleTable, border, fillRef, rowSpan, colSpan );

        copy.setFont( font );
        copy.setAlignment( alignment );
        // Copies the format id but resets the value type to -1; only type 35 is restored, with
        // format id 0, so any other type is dropped.
        copy.setNumFormat( numFormatId, -1 );
        if( valueType == 35 )
        {
            copy.setNumFormat( 0, 35 );
        }
        copy.setIndent( indent );
        copy.quotePrefix = quotePrefix;
        return copy;
    }

    public void setIndent( int indent )
    {
        if( indent < 0 )
        {
            return;
        }
        this.indent = indent;
    }

    public int getIndent()
    {
        return indent;
    }

    /**
     * @return the fontId
     */
    public int getFontId()
    {
        return fontId;
    }

    /**
     * @return the borderId
     */
    public int getBorderId()
    {
        return borderId;
    }

    /**
     * @param borderId the borderId to set
     */
    public void setBorderId( int borderId )
    {
        // Negative ids fall back to 0, the default entry of the table.
        if( borderId < 0 )
        {
            borderId = 0;
        }
        this.borderId = borderId;
    }

    /**
     * @return the fillId
     */
    public int getFillId()
    {
        return fillId;
    }

    /**
     * @param fillId the fillId to set
     */
    public void setFillId( int fillId )
    {
        if( fillId < 0 )
        {
            fillId = 0;
        }
        this.fillId = fillId;
    }

    /**
     * set the number format and the valueType.
     * 
     * @param numFormatId the number format id.
     * @param valueType the valueType
     */
    void setNumFormat( int numFormatId, int valueType )
    {
        this.numFormatId = numFormatId;
        this.valueType = valueType;
    }

    /**
     * @return the numFormat
     */
    public int getNumFormatId()
    {
        return numFormatId;
    }

    /**
     * @return the valueType
     */
    public int getValueType()
    {
        return valueType;
    }

    public void setAlignment( int align )
    {
        // Values outside 0..4 are ignored silently, keeping the previous alignment.
        if( align < 0 || align > 4 )
        {
            return;
        }
        this.alignment = align;
    }

    public int getAlignment()
    {
        return alignment;
    }

    /**
     * @return the rowSpan
     */
    public int getRowSpan()
    {
        return rowSpan;
    }

    public void setInsets( Insets insets )
    {
        this.insets = insets;
        if( insets != null )
        {
            // Divides each side by 105 and subtracts a fixed offset; left loses 4, the other sides
            // 2. Example: top 420 gives 420/105 - 2 = 2. Small inputs can yield negative values.
            this.insets = new Insets( (int)( insets.top / 105.0 ) - 2, (int)( insets.left / 105.0 ) - 4, (int)( insets.bottom / 105.0 ) - 2, (int)( insets.right / 105.0 ) - 2 );
        }
    }

    public Insets getInsets()
    {
        return insets;
    }

    public void setFont( FontContext styledFontKey )
    {
        this.font = styledFontKey;
        // A null font is stored but fontId keeps its previous value.
        if( styledFontKey == null )
        {
            return;
        }
        fontId = styleTable.addFont( styledFontKey );
    }

    /**
     * store the cell border.
     * 
     * @param style style from the cell
     */
    private void initBorder( Adornment style )
    {
        if( style == null )
        {
            border = null;
            return;
        }
        // One border width is used for all four sides.
        border = new CellAdornment( style.getTopStyle(), style.getLeftStyle(), style.getBottomStyle(), style.getRightStyle(), //
                style.getLineWidth(), style.getLineWidth(), style.getLineWidth(), style.getLineWidth(), //
                style.getBorderColor(), style.getBorderColor(), style.getBorderColor(), style.getBorderColor(), //
                style.getBackColor() );
    }

    /**
     * get the border
     * 
     * @return the border.
     */
    public CellAdornment getBorder()
    {
        return border;
    }

    /**
     * Return if a style is text value
     * 
     * @return true if its a text value
     */
    public boolean isTextValue()
    {
        // Value type 11 or an explicit quote prefix both mark the cell as text.
        return valueType == 11 || quotePrefix;
    }

    /**
     * flag if this style must be quoted.
     * 
     * @param quotePrefix true to quote, false else.
     */
    public void setQuotePrefix( boolean quotePrefix )
    {
        this.quotePrefix = quotePrefix;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Returns copy(), so the clone carries the limits of copy() and never throws.
        return copy();
    }
}
