package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * XLS workbook.
 */
public class XlsWorkbook implements Serializable
{

    /**
     * {@link XlsFormatHandler}
     */
    XlsFormatHandler owner;

    /**
     * sheetFlags Flags
     */
    private int sheetFlags;

    /**
     * defaultRowHeight Default height
     */
    private int defaultRowHeight = 8;

    /**
     * initialized the initialized
     */
    private boolean initialized = false;

    /**
     * sheets List of sheets
     */
    private ObjectList sheets = new ObjectList(); // List of sheets

    /**
     * sheetOffsets List of sheet offsets
     */
    private ObjectList sheetOffsets = new ObjectList(); // List of sheet offsets

    /**
     * currentSheet Pointer to current active sheet
     */
    private XlsSheetWriter currentSheet = null;

    /**
     * fonts List of fonts
     */
    private ObjectList fonts = new ObjectList(); // List of fonts

    /**
     * styles List of styles
     */
    private ObjectList styles = new ObjectList(); // List of styles

    /**
     * externalNames List of external names
     */
    private ObjectList externalNames = new ObjectList(); // List of external names

    /**
     * palette List of border formats
     */
    private ObjectList palette = new ObjectList();

    /**
     * Store the number of sheets with the same name
     */
    private StringIntMap sheetNameCounts = new StringIntMap();

    /**
     * paletteObjects Palette objects
     */
    private ArrayList paletteColors = new ArrayList();

    /**
     * Create a new workbook
     *
     * @param owner The excel export for {@link XlsFormatHandler}
     * @param pageType version of the document, only 8 is supported
     */
    XlsWorkbook( XlsFormatHandler owner, int pageType )
    {
        super();
        this.owner = owner;
        if( pageType != 8 )
        {
            // version check only 8 is supported
            BaseUtils.logWarn( "Version " + pageType + " is not implemented" );
        }
        else
        {
            sheetFlags = 0x08;
            defaultRowHeight = 16;
            addDefaultFonts();
            BorderFormat.addPalette( paletteColors );
            BorderFormat.addDefaults( this );
        }
    }

    /**
     * Add the default fonts: 5 Arial entries of size 200
     */
    private void addDefaultFonts()
    {
        XlsFont xlsFont = new XlsFont( true, "Arial", 200, 0, 0, 0 );
        for( int i = 0; i < 5; i++ )
        {
            fonts.addElement( xlsFont );
        }
    }

    /**
     * Get a unique sheet name
     *
     * @param sheetName The original name
     * @return the new unique name
     */
    private String makeUniqueSheetName( String sheetName )
    {
        if( sheetName == null || sheetName.length() == 0 )
        {
            if( BaseUtils.isStatusEnabled() )
            {
                BaseUtils.logWarn( "xls export : sheet name not defined; default name will be used" );
            }
            sheetName = owner.applyTranslations();
        }

        int sheetNameCount = sheetNameCounts.get( sheetName );
        sheetNameCount = sheetNameCount > 0 ? sheetNameCount + 1 : 1;
        sheetNameCounts.put( sheetName, sheetNameCount );
        // if there is already a sheet with the same name, a number is added to the sheet name
        if( sheetNameCount > 1 || "Sheet".equals( sheetName ) )
        {
            sheetName = sheetName + " - " + sheetNameCount;
        }
        return sheetName;
    }

    /**
     * Open a sheet
     *
     * @param rowToEarly the row to early
     * @param rowLimit rows to write
     * @param forceNewSheet force to open a new sheet
     * @param sheetName Sheet name to open
     */
    void openSheet( int rowToEarly, int rowLimit, boolean forceNewSheet, String sheetName )
    {
        currentSheet = getSheet( forceNewSheet, sheetName );
        if( !currentSheet.addRows( owner.isPageFull(), rowToEarly, rowLimit ) )
        {
            currentSheet = null;
            openSheet( rowToEarly, rowLimit, false, sheetName );
        }
    }

    /**
     * Open a sheet
     *
     * @param rowToEarly the row to early
     * @param rowLimit rows to write
     */
    void openSheetAt( int rowToEarly, int rowLimit )
    {
        openSheet( rowToEarly, rowLimit, false, null );
    }

    /**
     * Build the workbook
     *
     * @return {@link PdfBuffer} as workbook
     */
    PdfBuffer buildWorkbook()
    {
        PdfBuffer data = new PdfBuffer();
        if( !initialized )
        {
            XlsSheetWriter sheet;
            if( sheets.size() == 0 )
            {
                sheet = new XlsSheetWriter( this, owner.applyTranslations(), 0 );
                sheets.addElement( sheet );
            }
            writeGlobals( data );
            for( int i = 0; i < sheets.size(); i++ )
            {
                sheet = (XlsSheetWriter)sheets.elementAt( i );
                data.patchInt( data.getPosition(), ( (Integer)sheetOffsets.elementAt( i ) ).intValue() );
                sheet.writeSheet( data );
                sheets.setElementAt( null, i );
                sheet = null;
            }
            initialized = true;
        }

        if( data.getPosition() < 0x1000 )
        {
            for( int i = data.getPosition(); i < 0x1000; i++ )
            {
                data.write( 0 );
            }
        }
        return data;
    }

    /**
     * Write globals to the PDF buffer
     *
     * @param data PdfBuffer with the data
     */
    private void writeGlobals( PdfBuffer data )
    {
        writeBof( data, 0 );
        // globals
        writeCodePage( data );
        writeWindowSettings( data );
        writeFonts( data );
        writeStyles( data );
        writeSharedStrings( data );
        writeCustomColors( data );

        // boundSheet records - 1 for each sheet
        for( int i = 0; i < sheets.size(); i++ )
        {
            writeBoundSheet( data, ( (XlsSheetWriter)sheets.elementAt( i ) ).sheetName );
        }

        XlsDrawingWriter drawingWriter = owner.sortData( false );
        if( drawingWriter != null )
        {
            drawingWriter.write( data );
        }

        owner.writeSstRecord( data );
        data.writeShort( 140 );
        data.writeShort( 4 );
        data.writeShort( 1 );
        data.writeShort( 0x31 );
        writeEof( data );
    }

    /**
     * Write a bound sheet to global record
     *
     * @param data {@link PdfBuffer} with the data
     * @param sheetName Name of the sheet to write
     */
    private void writeBoundSheet( PdfBuffer data, String sheetName )
    {
        final boolean asUnicodeName = true;
        data.writeShort( 133 );
        int nameLength = sheetName.length();
        if( nameLength > 120 )
        {
            // sheet names are limited to 120
            sheetName = sheetName.substring( 0, 120 );
            nameLength = sheetName.length();
        }
        int sheetLength = asUnicodeName ? nameLength * 2 + 8 : nameLength + 8;
        data.writeShort( sheetLength );

        // bound Sheet record
        sheetOffsets.addElement( data.getPosition() );
        data.writeShort( 0x09d6 );
        // sheet offset
        data.writeShort( 0 );

        // sheet flags
        data.write( 0 );
        data.write( 0 );
        data.write( nameLength );

        // character flag and name
        if( asUnicodeName )
        {
            data.write( 1 );
            for( int ci = 0; ci < nameLength; ci++ )
            {
                data.writeShort( (short)sheetName.charAt( ci ) );
            }
        }
        else
        {
            data.write( 0 );
            data.write( BaseUtils.toBytes( sheetName ) );
        }
    }

    /**
     * Write the end of record to the PDF buffer
     *
     * @param data PdfBuffer with the data
     */
    void writeEof( PdfBuffer data )
    {
        data.writeShort( 10 );
        data.writeShort( 0 );
    }

    /**
     * Write the beginning of record to the PDF buffer
     *
     * @param data {@link PdfBuffer} with the data
     * @param bofType the sub type: 0, 2 or 3
     */
    void writeBof( PdfBuffer data, int bofType )
    {
        data.write( 0x09 );

        // sheet flags
        data.write( sheetFlags );
        data.writeShort( defaultRowHeight );
        data.writeShort( 0x600 );
        // sub type
        switch( bofType )
        {

            case 0:
                data.writeShort( 5 );

                break;
            case 2:
                data.writeShort( 16 );

                break;

            case 3:
                data.writeShort( 32 );

                break;
            default:
                BaseUtils.logWarn( "XLS Type " + bofType + " is not implemented" );

                break;
        }

        data.write( 0xbb );
        data.write( 0x0d );
        data.write( 0xcc );
        data.write( 0x07 );
        data.writeInt( 201 );
        data.writeInt( 6 );
    }

    /**
     * Write the first global records to the PDF buffer
     *
     * @param data PDF buffer with the data
     */
    private void writeCodePage( PdfBuffer data )
    {
        data.writeShort( 225 );
        data.writeShort( 2 );
        data.writeShort( 0x4b0 );
        data.writeShort( 193 );
        data.writeShort( 2 );
        data.writeShort( 0 ); // 'false'
        data.writeShort( 226 );
        data.writeShort( 0 );
    }

    /**
     * Write the window settings to the PDF
     *
     * @param data PDF buffer with the data
     */
    private void writeWindowSettings( PdfBuffer data )
    {
        writeRecordHeader( data, 66, 1200 );
        writeEmptyRecord( data, 0x0161 );

        // one id for each sheet
        int sheetCount = sheets.size();
        data.writeShort( 317 );
        data.writeShort( 2 * sheetCount );
        for( int i = 1; i <= sheetCount; i++ )
        {
            data.writeShort( i );
        }
        data.writeShort( 0x9c );
        data.writeShort( 2 );
        data.writeShort( 0xe );

        writeEmptyRecord( data, 25 );
        writeEmptyRecord( data, 18 );

        writeEmptyRecord( data, 19 );
        writeEmptyRecord( data, 431 );
        writeEmptyRecord( data, 0x1bc );

        // window flags
        writeWindowFlags( data, true, true, true );
        writeEmptyRecord( data, 0x40 );
        writeEmptyRecord( data, 0x8d );
        writeEmptyRecord( data, 0x22 );
        writeRecordHeader( data, 0x0e, 1 );
        writeEmptyRecord( data, 0x1b7 );
        writeEmptyRecord( data, 0xda );
    }

    /**
     * Write the window flags to the PDF buffer
     *
     * @param data PDF buffer with the data
     * @param showTabs Show tabs
     * @param showScrollbars Show scrollbars
     * @param showHeaders Show headers
     */
    private void writeWindowFlags( PdfBuffer data, boolean showTabs, boolean showScrollbars, boolean showHeaders )
    {
        data.writeShort( 61 );
        data.writeShort( 0x12 );
        int x1 = 1012, y1 = 589;
        int width2 = x1 * 0xF, height2 = y1 * 0xF;
        int options = 0;
        if( showTabs )
        {
            options |= 0x8;
        }
        if( showScrollbars )
        {
            options |= 0x10;
        }
        if( showHeaders )
        {
            options |= 0x20;
        }
        data.writeShort( 0 ); // upper left corner
        // X
        data.writeShort( 0 ); // upper left corner
        // Y
        data.writeShort( width2 );
        data.writeShort( height2 );
        data.writeShort( options );
        data.writeShort( 0 ); // option truncation
        data.writeShort( 0 ); // active sheet
        data.writeShort( 1 ); // top visible tab
        data.writeShort( 600 ); // tab ratio
    }

    /**
     * Write the fonts to the PDF buffer
     *
     * @param data PDF buffer with the data
     */
    private void writeFonts( PdfBuffer data )
    {
        int fontCount = fonts.size();
        if( fontCount == 0 )
        {
            return;
        }

        for( int i = 0; i < fontCount; i++ )
        {
            if( i != 4 )
            {
                // the font with index 4 is not written
                ( (XlsFont)fonts.elementAt( i ) ).writeTo( data );
            }
        }
    }

    /**
     * Write the styles to the PDF buffer
     *
     * @param data PDF buffer with the data
     */
    private void writeStyles( PdfBuffer data )
    {
        int styleCount = styles.size();
        for( int i = 0; i < styleCount; i++ )
        {
            ( (FormatPattern)styles.elementAt( i ) ).writeTo( data );
        }
    }

    /**
     * Write the border formats to the PDF buffer
     *
     * @param data PDF buffer with the data
     */
    private void writeSharedStrings( PdfBuffer data )
    {
        // default records
        BorderFormat.writeDefaultRecords( data );

        // border formats
        for( int index = 0; index < palette.size(); index++ )
        {
            ( (BorderFormat)palette.elementAt( index ) ).writeTo( data );
        }
        // end border formats

        BorderFormat.writeColorRecords( data );
        data.writeShort( 352 );
        data.writeShort( 2 );
        data.writeShort( 1 );
    }

    /**
     * Write custom colors to the PDF buffer
     *
     * @param data PDF buffer with the data
     */
    private void writeCustomColors( PdfBuffer data )
    {
        int defaultSize = BorderFormat.getDefaultSize();

        // add custom color records
        int size = paletteColors.size() - defaultSize;
        if( size == 0 )
        {
            return;
        }
        data.writeShort( 146 );
        data.writeShort( 2 + size * 4 );
        data.writeShort( size ); // number of colors
        for( int index = 0; index < size; index++ )
        {
            writeColorEntry( ( (Integer)paletteColors.get( defaultSize + index ) ).intValue(), data );
        }
    }

    /**
     * Write a record header to the PDF buffer
     *
     * @param data PDF buffer with the data
     * @param recordId Identifier for the record
     * @param docType the value of the record
     */
    static void writeRecordHeader( PdfBuffer data, int recordId, int docType )
    {
        // block beginning
        data.writeShort( recordId );
        data.writeShort( 2 );
        data.writeShort( docType );
    }

    /**
     * Write an empty record to the PDF buffer
     *
     * @param data PDF buffer with the data
     * @param index The record id
     */
    private static void writeEmptyRecord( PdfBuffer data, int index )
    {
        data.writeShort( index );
        data.writeShort( 2 );
        data.writeShort( 0 );
    }

    /**
     * Get a sheet at a position
     *
     * @param forceNew Really get a new sheet
     * @param sheetName the sheet name
     * @return {@link XlsSheetWriter} at a position
     */
    XlsSheetWriter getSheet( boolean forceNew, String sheetName )
    {
        if( forceNew || currentSheet == null )
        {
            currentSheet = createSheet( sheetName, sheets.size() );
        }
        return currentSheet;
    }

    /**
     * Create a sheet and add it to workbook
     *
     * @param sheetName the sheet name
     * @param number the number to create for
     * @return {@link XlsSheetWriter} to the workbook
     */
    private XlsSheetWriter createSheet( String sheetName, int number )
    {
        sheetName = makeUniqueSheetName( sheetName );
        XlsSheetWriter sheet = new XlsSheetWriter( this, sheetName, number );
        sheets.addElement( sheet );
        sheet.writeBeginning();
        return sheet;
    }

    /**
     * get the font index
     *
     * @param argb Argb for the color
     * @param fontName name of font
     * @param fontStyle FontStyle
     * @param bold boolean if bold
     * @param fontWeight FontWeight
     * @param fontSize Size of Font
     * @return font index
     */
    int getFontIndex( int argb, String fontName, int fontStyle, boolean bold, int fontWeight, int fontSize )
    {
        int colorNumber = getPaletteIndexOrAuto( argb );

        int boldWeight = XlsFont.weightFlags( fontWeight, bold );
        for( int i = 0; i < fonts.size(); i++ )
        {
            if( i != 4 )
            {
                // the font with index 4 is never reused
                if( ( (XlsFont)fonts.elementAt( i ) ).matches( fontName, fontSize, boldWeight, colorNumber, fontStyle ) )
                {
                    return i;
                }
            }
        }
        XlsFont font = new XlsFont( true, fontName, fontSize, boldWeight, colorNumber, fontStyle );
        fonts.addElement( font );
        return fonts.size() - 1;
    }

    /**
     * Return the palette
     *
     * @return {@link ObjectList} with the palette
     */
    ObjectList getPalette()
    {
        return palette;
    }

    /**
     * Return the styles
     *
     * @return {@link ObjectList} with the styles
     */
    ObjectList getStyles()
    {
        return styles;
    }

    /**
     * Return the external names
     *
     * @return {@link ObjectList} with the external names
     */
    ObjectList getExternalNames()
    {
        return externalNames;
    }

    /**
     * Add a external name to the external name list
     *
     * @param externalName The external name
     * @return Index of the external name
     */
    int addExternalName( String externalName )
    {
        externalNames.addElement( "%" );
        externalNames.addElement( "%" );
        int index = externalNames.size();
        externalNames.addElement( externalName );
        return index;
    }

    /**
     * Find the color index in the color palette
     *
     * @param backgroundColor color to search for
     * @param exactMatch if true, an approximate color is searched when the palette is full
     * @return palette index; -1 = not found; 0 = automatic
     */
    int getColorIndex( int backgroundColor, boolean exactMatch )
    {
        int paletteSize = paletteColors.size();
        ArrayList colorTable = paletteColors;
        for( int i = 0; i < paletteSize; i++ )
        {
            if( ( (Integer)colorTable.get( i ) ).intValue() == backgroundColor )
            {
                return i;
            }
        }
        if( paletteSize < 64 )
        {
            ensurePaletteSlot();
            colorTable.add( Integer.valueOf( backgroundColor ) );
            return colorTable.size() - 1;
        }

        if( exactMatch )
        {
            // try to find an approximate color
            return findNearestColor( backgroundColor );
        }
        // maximum number of 64, none found
        return -1;
    }

    /**
     * Find the neerest color
     *
     * @param backgroundColor background color
     * @return nearest color
     */
    private int findNearestColor( int backgroundColor )
    {
        int paletteSize = paletteColors.size();
        int[] difference = new int[paletteSize];
        int[] colorRGB1 = new int[3];
        int[] colorRGB2 = new int[3];

        // compute color differences
        colorRGB1[0] = backgroundColor & 0xff;
        colorRGB1[1] = backgroundColor >> 8 & 0xff;
        colorRGB1[2] = backgroundColor >> 16 & 0xff;
        Integer integerColor;
        int colorValue;
        for( int i = 0; i < paletteSize; i++ )
        {
            integerColor = (Integer)( paletteColors.get( i ) );
            colorValue = integerColor.intValue();

            colorRGB2[0] = colorValue & 0xff;
            colorRGB2[1] = colorValue >> 8 & 0xff;
            colorRGB2[2] = colorValue >> 16 & 0xff;
            difference[i] = Math.abs( colorRGB2[0] - colorRGB1[0] ) + Math.abs( colorRGB2[1] - colorRGB1[1] )
                            + Math.abs( colorRGB2[2] - colorRGB1[2] );
        }

        // find minimum
        int minValue = 0xffffff;
        int minIndex = -1;
        for( int i = 0; i < paletteSize; i++ )
        {
            if( difference[i] < minValue )
            {
                minValue = difference[i];
                minIndex = i;
            }
        }

        if( minIndex == -1 )
        {
            // this should never happen
            BaseUtils.logInfo( "excel export: color approximation failed" );
        }
        return minIndex;
    }

    /**
     * Return a palette index
     *
     * @param argb argb for the color
     * @param automaticIsAllowed true = automatic allowed
     * @return the index
     */
    private int getPaletteIndex( int argb, boolean automaticIsAllowed )
    {
        int index = getColorIndex( argb, true );
        if( index == 0 )
        {
            if( automaticIsAllowed )
            {
                index = 64;
            }
            else
            {
                index = fallbackPaletteIndex();
            }
        }
        return index;
    }

    /**
     * Return a palette or auto index
     *
     * @param argb argb for the color
     * @return the index
     */
    private int getPaletteIndexOrAuto( int argb )
    {
        int index = getColorIndex( argb, true );
        if( index == 0 )
        {
            // fallback: use automatic color
            index = 0x7fff;
        }
        return index;
    }

    /**
     * Compute color definitions The foreground color is used for the font or the pattern color if backgrounData are
     * available. The background color is the pattern color if background data are provided.
     *
     * @param foregroundColor foreground color
     * @param backgroundColor background color
     * @param bgInStyleCtor background in style constructor
     * @return the data for the color
     */
    int buildFormatFlags( int foregroundColor, int backgroundColor, boolean bgInStyleCtor )
    {
        boolean diagDown = bgInStyleCtor && XlsFormatHandler.createRestoreException( backgroundColor );

        int flags;
        if( diagDown )
        {
            // also background given
            int color;
            if( foregroundColor == -1 )
            {
                // no foreground color given
                color = 65;
            }
            else
            {
                color = getPaletteIndex( foregroundColor, false );
            }
            flags = color << 7;
            color = getPaletteIndex( backgroundColor, false );
            flags |= color;
        }
        else
        {
            // no background
            if( foregroundColor == -1 )
            {
                // no foreground color given
                flags = 8384;
            }
            else
            {
                foregroundColor = getPaletteIndex( foregroundColor, false );
                flags = foregroundColor | 0x2000;
            }
        }
        return flags;
    }

    /**
     * Compute border definitions
     *
     * @param fontColor font color
     * @param bgColor background color
     * @param protection protection
     * @param hidden hidden
     * @return the bid for the border
     */
    int buildXfFlags( int fontColor, int bgColor, boolean protection, boolean hidden )
    {
        int flagBits = 0;
        if( bgColor != -1 )
        {
            flagBits = owner.getBorderWidth( bgColor, true );
        }
        if( fontColor != -1 )
        {
            flagBits |= owner.getBorderWidth( fontColor, false );
        }
        if( protection )
        {
            flagBits |= 0x4000;
        }
        if( hidden )
        {
            flagBits |= 0x8000;
        }
        return flagBits;
    }

    /**
     * Compute border attributes
     *
     * @param left left border width
     * @param top top border width
     * @param right right border width
     * @param bottom bottom border width
     * @param diagDown diagonal
     * @return the attributes for the border
     */
    int buildBorderAttributes( int left, int top, int right, int bottom, int diagDown )
    {
        int flags = 0;
        // set the pattern bid depending on the border
        if( left != -1 )
        {
            // left border
            flags = owner.getBorderWidth( left, false );
        }
        if( top != -1 )
        {
            // top border
            flags |= owner.getBorderWidth( top, true );
        }
        if( right != -1 )
        {
            // right border
            flags |= owner.getBorderWidth( right, false ) << 14;
        }
        if( bottom != 0 )
        {
            // bottom border
            flags |= bottom << 21;
        }
        flags |= diagDown << 26;
        return flags;
    }

    /**
     * Writes a 4 byte colour entry - translating the format from RGB to BGR0
     *
     * @param argb Color
     * @param buffer PdfBuffer to write to
     */
    private static void writeColorEntry( int argb, PdfBuffer buffer )
    {
        int red = argb & 0xff;
        int green = argb >> 8 & 0xff;
        int blue = argb >> 16 & 0xff;
        buffer.write( red );
        buffer.write( green );
        buffer.write( blue );
        buffer.write( 0 );
    }

    /**
     * Ensure that there is a slot in the palette.
     */
    private void ensurePaletteSlot()
    {
        ArrayList table = paletteColors;
        if( table.size() == 8 )
        {
            table.add( Integer.valueOf( (int)0 ) );
        }
    }

    /**
     * Throw out colors to get a slot for this one.
     *
     * @return the fallback
     */
    private int fallbackPaletteIndex()
    {
        ensurePaletteSlot();
        return 8;
    }
}
