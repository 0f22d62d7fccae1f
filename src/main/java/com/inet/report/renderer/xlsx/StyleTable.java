/*
 * Collects the distinct cell formats, fills, fonts, borders and custom number formats used by a
 * workbook. It hands out the ids that cells refer to and later writes each collection through the
 * shared SheetXmlWriter. Each add method returns the existing id when an equal entry is present
 * and appends otherwise, so ids depend on the order of first use. Cell formats, fonts and borders
 * are numbered from 1 and fills from 2, and absent input returns 0. A separate key map lets
 * callers cache a style id under any key object.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.layout.FontContext;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Xlsx style informations
 */
@SuppressWarnings("nls")
class StyleTable
{

    static final String[] localeFormatPrefixes = new String[] { "", "[$-2000000]" };

    static final String[] timeSeparators = new String[] { ":", ":", ":" };

    static final String[] dateSeparators = new String[] { " ", "-", "-", " ", " " };

    @SuppressWarnings("boxing")
    private static final int[][] builtinNumberFormats = new int[][] { { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 },
        { 2, 0, -1, 2, 0, -1, 1, 0, 1, 1 }, { 3, 0, -1, 0, -1, 0, 1, 0, 1, 1 }, { 4, 0, -1, 2, 0, 0, 1, 0, 1, 1 },
        { 9, 2, 1, 0, -1, -1, 1, 0, 1, 1 }, { 10, 2, 1, 2, 0, -1, 1, 0, 1, 1 } };

    /**
     * Custom number format ids start at 164 (0xa4) and grow by one on each allocNumFmtId call.
     * addNumberFormat ignores ids below 164.
     */
    private int nextNumFmtId = 0xa4;

    private SheetXmlWriter writer;

    private Locale locale = Locale.US;

    private CellDistribution cellDistribution = CellDistribution.none;

    private ArrayList<CellStyle> cellFormats;

    private ArrayList<Integer> fillColors;

    private ArrayList<XlsxFont> fonts;

    private ArrayList<StyleUtils> borders;

    private HashMap<Object, Integer> styleKeys;

    private HashMap<Integer, String> numberFormats;

    StyleTable( SheetXmlWriter writer )
    {
        this.writer = writer;
        locale = writer.getLocale();
        cellDistribution = writer.getCellDistribution();
        cellFormats = new ArrayList<>();
        fillColors = new ArrayList<>();
        fonts = new ArrayList<>();
        borders = new ArrayList<>();
        styleKeys = new HashMap<>();
        numberFormats = new HashMap<>();
    }

    public int allocNumFmtId()
    {
        return nextNumFmtId++;
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Searches linearly using isSameStyle. Returns the 1-based position, 0 for null and -1 when no
     * entry matches.
     */
    private int findCellFormatIndex( CellStyle cellStyle )
    {
        if( cellStyle == null )
        {
            return 0;
        }

        for( int i = 0; i < cellFormats.size(); i++ )
        {
            CellStyle cellStyleIter = cellFormats.get( i );

            if( cellStyleIter.isSameStyle( cellStyle ) )
            {
                return i + 1;
            }
        }
        return -1;
    }

    int addCellFormat( CellStyle cellFormat ) // returns the styleId of the cellFormat "xf"
    {
        int index = findCellFormatIndex( cellFormat );
        if( index == -1 )
        {
            // A new format's id is its 1-based position, which equals the xfId that
            // writeCellFormats writes for it.
            cellFormats.add( cellFormat );
            return cellFormats.size();
        }
        return index;
    }

    public int getCellFormatCount()
    {
        return cellFormats.size();
    }

    /**
     * Writes one xf element per registered format, in id order. The fill, font, border and number
     * format apply flags are set only when the matching id is non-zero.
     */
    void writeCellFormats() throws ReportException
    {
        for( int i = 0; i < cellFormats.size(); i++ )
        {
            CellStyle cellFormat = cellFormats.get( i );

            // All xf attributes, including applyAlignment, are written before the alignment child
            // is opened.
            writer.writeStartElement( "xf" ); //$NON-NLS-1$
            writer.writeAttribute( "xfId", String.valueOf( i + 1 ) ); //$NON-NLS-1$
            writer.writeAttribute( "borderId", String.valueOf( cellFormat.getBorderId() ) ); //$NON-NLS-1$
            writer.writeAttribute( "fillId", String.valueOf( cellFormat.getFillId() ) ); //$NON-NLS-1$
            writer.writeAttribute( "fontId", String.valueOf( cellFormat.getFontId() ) ); //$NON-NLS-1$
            writer.writeAttribute( "numFmtId", String.valueOf( cellFormat.getNumFormatId() ) ); //$NON-NLS-1$
            if( cellFormat.getFillId() > 0 )
            {
                writer.writeAttribute( "applyFill", "1" ); //$NON-NLS-1$
            }
            if( cellFormat.getFontId() > 0 )
            {
                writer.writeAttribute( "applyFont", "1" ); //$NON-NLS-1$
            }
            if( cellFormat.getBorderId() > 0 )
            {
                writer.writeAttribute( "applyBorder", "1" ); //$NON-NLS-1$
            }
            if( cellFormat.getNumFormatId() > 0 )
            {
                writer.writeAttribute( "applyNumberFormat", "1" ); //$NON-NLS-1$
            }
            writer.writeAttribute( "applyAlignment", "1" ); //$NON-NLS-1$
            writer.writeEmptyElement( "alignment" ); //$NON-NLS-1$
            // Alignment 3 maps to right, 2 to center, 4 to justify, and any other value to left.
            String hal = "left";
            int a = cellFormat.getAlignment();
            if( a == 3 )
            {
                hal = "right"; //$NON-NLS-1$
            }
            else if( a == 2 )
            {
                hal = "center"; //$NON-NLS-1$
            }
            else if( a == 4 )
            {
                hal = "justify"; //$NON-NLS-1$
            }
            else
            {
                int vt = cellFormat.getValueType();
            }

            // The row span value is used as a text rotation angle. The values 90, 180 and 270 are
            // remapped together with the alignment.
            int rsp = cellFormat.getRowSpan();

            String val = "top"; //$NON-NLS-1$
            // hal only ever holds string literals, so these identity comparisons match the
            // interned constants; assigning a computed string would break them. Justify falls back
            // to left whenever a rotation is set.
            if( hal == "justify" && rsp != 0 )
            {
                hal = "left";
            }
            // At 90 degrees, center becomes vertical center with horizontal left, right becomes
            // left, and left becomes vertical bottom.
            if( rsp == 90 )
            {
                if( hal == "center" )
                {
                    val = "center";
                    hal = "left";
                }
                else if( hal == "right" )
                {
                    hal = "left";
                }
                else if( hal == "left" )
                {
                    val = "bottom";
                }
            }
            else if( rsp == 270 )
            {
                // 270 is written as 180. Example: alignment 2 gives horizontal right, vertical
                // center and textRotation 180.
                rsp = 180;
                if( hal == "left" )
                {
                    hal = "right";
                }
                else if( hal == "right" )
                {
                    val = "bottom";
                }
                else if( hal == "center" )
                {
                    val = "center";
                    hal = "right";
                }
            }
            else if( rsp == 180 )
            {
                // 180 is written as textRotation 0, because the check below reads the unmodified
                // row span, which is still positive.
                rsp = 0;
            }

            // The left inset is written as indent only for left-aligned text with no effective
            // rotation.
            if( hal == "left" && rsp == 0 )
            {
                Insets insets = cellFormat.getInsets();
                if( insets != null && insets.left > 0 )
                {
                    writer.writeAttribute( "indent", String.valueOf( insets.left ) );
                }
            }

            writer.writeAttribute( "horizontal", hal ); //$NON-NLS-1$
            writer.writeAttribute( "vertical", val ); //$NON-NLS-1$
            if( cellFormat.getRowSpan() > 0 )
            {
                writer.writeAttribute( "textRotation", String.valueOf( rsp ) ); //$NON-NLS-1$
            }
            if( cellFormat.isTextValue() )
            {
                writer.writeAttribute( "wrapText", "1" ); //$NON-NLS-1$
            }

            writer.writeEndElement();
        }
    }

    int addFillColor( int color ) // returns the fillId
    {
        // Negative colors get fillId 0. Ids start at 2: the first distinct color returns 2, and
        // getFillColor(2) reads it back.
        if( color < 0 )
        {
            return 0;
        }
        Integer fillColor = new Integer( color );
        int index = fillColors.indexOf( fillColor );
        if( index == -1 )
        {
            fillColors.add( fillColor );
            index = fillColors.size() - 1;
        }
        return index + 2;
    }

    int getFillColor( int fillId )
    {
        // Returns -1 for ids below 2 or past the end of the list.
        fillId -= 2;
        if( fillId < 0 || fillColors == null || getFillCount() < fillId + 1 )
        {
            return -1;
        }
        return fillColors.get( fillId ).intValue();
    }

    public int getFillCount()
    {
        return fillColors.size();
    }

    void writeFills() throws ReportException
    {
        for( Integer fillColor : fillColors )
        {
            int color = fillColor.intValue();
            if( color == -1 )
            {
                continue;
            }
            // Each fill is written as a solid pattern whose rgb attribute is the alpha byte in hex
            // followed by the low 24 color bits in hex.
            int a = ColorUtils.getAlpha( color );
            int c = color & 0x00ffffff;

            writer.writeStartElement( "fill" ); //$NON-NLS-1$
            writer.writeStartElement( "patternFill" ); //$NON-NLS-1$
            writer.writeAttribute( "patternType", "solid" ); //$NON-NLS-1$
            writer.writeEmptyElement( "fgColor" ); //$NON-NLS-1$
            String astr = XlsxDrawingStyles.byteToHex( a );
            String cs = XlsxDrawingStyles.colorToHex( c );
            writer.writeAttribute( "rgb", astr + cs );
            writer.writeEndElement();
            writer.writeEndElement();
        }
    }

    int addFont( FontContext fontKey ) // returns the fonId
    {
        // Fonts match by full FontContext equality. A new font's id is its 1-based position, and
        // it is stored in the font so later matches return the same id.
        if( fontKey == null )
        {
            return 0;
        }

        for( int i = 0; i < fonts.size(); i++ )
        {
            if( fonts.get( i ).matches( fontKey ) )
            {
                return fonts.get( i ).getIndex();
            }
        }
        XlsxFont font = new XlsxFont( fontKey );
        fonts.add( font );
        font.setIndex( fonts.size() );

        return fonts.size();
    }

    public int getFontCount()
    {
        return fonts.size();
    }

    void writeFonts() throws ReportException
    {
        for( XlsxFont font : fonts )
        {
            font.writeFont( writer );
        }
    }

    int addBorder( CellAdornment border ) // returns the borderId
    {
        if( border == null )
        {
            return 0;
        }

        // Adornments without any border share id 0 with null.
        if( !StyleUtils.hasAnyBorder( border ) )
        {
            return 0;
        }

        for( int i = 0; i < borders.size(); i++ )
        {
            if( borders.get( i ).matchesFormat( border ) )
            {
                return borders.get( i ).getOutlineLevel();
            }
        }

        // The 1-based id of a new border is kept through setOutlineLevel and read back by
        // getOutlineLevel when a later border matches.
        StyleUtils styleUtils = new StyleUtils( border );

        borders.add( styleUtils );

        styleUtils.setOutlineLevel( borders.size() );

        return borders.size();
    }

    public int getBorderCount()
    {
        return borders.size();
    }

    void writeBorders() throws ReportException
    {
        for( StyleUtils border : borders )
        {
            border.writeBorder( writer );
        }

    }

    /**
     * Returns the index stored by putStyleKey for an equal key. Returns -1 for a null key, an
     * empty map or no match.
     */
    int findStyleKey( Object key )
    {
        if( styleKeys.isEmpty() || key == null )
        {
            return -1;
        }
        for( Object iter : styleKeys.keySet() )
        {
            if( iter.equals( key ) )
            {
                Integer styleIndex = styleKeys.get( iter );
                return styleIndex.intValue();
            }
        }
        return -1;
    }

    void putStyleKey( Object key, int styleIndex )
    {
        // Null keys and non-positive indices are not stored, so findStyleKey keeps returning -1
        // for them. Storing a repeated key replaces its index.
        if( key == null || styleIndex <= 0 )
        {
            return;
        }
        styleKeys.put( key, Integer.valueOf( styleIndex ) );
    }

    void addNumberFormat( int iNumFmtId, String format )
    {
        if( iNumFmtId < 0xa4 ) // 164 buildIn NumberFormats
        {
            return;
        }
        // Blank formats are ignored. A second format with the same id replaces the first.
        if( format == null || format.trim().length() == 0 )
        {
            return;
        }
        Integer index = Integer.valueOf( iNumFmtId );
        numberFormats.put( index, format );
    }

    public int getNumberFormatCount()
    {
        return numberFormats.size();
    }

    void writeNumberFormats() throws ReportException
    {
        // The numFmts element is written only when at least one custom format exists, and its
        // count equals the number of entries written. Entries come out in HashMap iteration order.
        if( getNumberFormatCount() > 0 )
        {
            writer.writeStartElement( "numFmts" );
            writer.writeAttribute( "count", String.valueOf( getNumberFormatCount() ) );

            for( Map.Entry<Integer, String> iter : numberFormats.entrySet() )
            {
                String id = iter.getKey().toString();
                String formatCode = iter.getValue();
                writer.writeEmptyElement( "numFmt" );
                writer.writeAttribute( "numFmtId", id );
                writer.writeAttribute( "formatCode", formatCode );
            }

            writer.writeEndElement();
        }
    }

}
