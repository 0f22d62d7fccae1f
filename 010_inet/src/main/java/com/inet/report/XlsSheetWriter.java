package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to manage the sheet start records and the global sheets records at the start of the sheet stream
 */
public class XlsSheetWriter implements Serializable {

    /**
     * The parent workbook
     */
    XlsExportWriter workbook;

    /**
     * Length of the BOF record
     */
    private int defaultRowHeight = 8;

    /**
     * High byte of the BOF record id
     */
    private int dimensionFlags;

    private boolean finished = false;

    /**
     * pages list
     */
    private ObjectList pages = new ObjectList();

    /**
     * wrote the sheet names offsets during building the sheet list
     */
    private ObjectList sheetNameOffsets = new ObjectList();

    /**
     * The name of all sheets. The order of this list are the sheet data order.
     */
    private List<String> sheetNames = new ArrayList<String>();

    /**
     * for each page: the start of its offset table in the page data and the number of offsets to relocate
     */
    List<int[]> pageBlocks = new ArrayList<int[]>();

    private XlsSheetWriter2 currentPage = null;

    /**
     * collect all font in a memory pool. An XF record references an element in this pool.
     */
    private ObjectList fonts = new ObjectList();

    /**
     * collect all cell formats in a memory pool.
     */
    private ObjectList cellFormats = new ObjectList();

    private ObjectList stringTable = new ObjectList();

    private ObjectList externSheets = new ObjectList();

    /**
     * collect this sheet names and count the usage to be ale to append a counter if name is already used
     */
    private StringIntMap sheetNameCounts = new StringIntMap();

    /**
     * the color palette
     */
    private ArrayList<Integer> colors = new ArrayList<Integer>();

    /**
     * list returned by {@link XlsSheetWriter#getSheetNames()}
     */
    private List<String> sheetNameList = new ArrayList<String>();

    /**
     * Create a new sheet writer
     * 
     * @param workbook the parent workbook
     * @param version the biff version to be used
     */
    XlsSheetWriter( XlsExportWriter workbook, int version ) {
        this.workbook = workbook;
        // For any version other than 8, dimensionFlags stays 0 and defaultRowHeight stays 8.
        // Fonts, colors and sheetNameList stay empty.
        if( version != 8 ) {
            BaseUtils.warning( "Version " + version + " is not implemented" );
            return;
        }
        dimensionFlags = 8;
        defaultRowHeight = 16;

        initFonts();

        CellFormat.fillBasicColors( colors );
        CellFormat.fillDefaultList( this );
        // sheetNameList starts with the decimal symbol as its first element, ahead of any sheet
        // name.
        sheetNameList.add( CellFormat2.decimalSymbol() );
    }

    private void initFonts() {
        FontRecord arial = new FontRecord( true, "Arial", 200, 0, 0, 0 );
        // Five identical slots. Index 4 is skipped both when writing and when matching, so list
        // positions stay equal to the font indices XF records use.
        for( int i = 0; i < 5; i++ )
            fonts.addElement( arial );
    }

    /**
     * check for an unique sheet name
     * 
     * @param name the intended sheet name
     * @return the unique sheet name
     */
    private String uniqueSheetName( String name ) {
        if( name == null || name.length() == 0 ) {
            if( BaseUtils.isWarning() )
                BaseUtils.warning( "xls export : sheet name not defined; default name will be used" );
            name = workbook.getSheetName();
        }

        // Any non-positive count is treated as the first use of the name.
        int count = sheetNameCounts.get( name );
        if( count > 0 )
            count++;
        else
            count = 1;

        sheetNameCounts.put( name, count );
        // "Sheet" gets a suffix even on first use, giving "Sheet - 1". A second "Report" becomes
        // "Report - 2". Longer names are cut to 24 chars before the suffix is added.
        if( count > 1 || "Sheet".equals( name ) ) {
            if( name.length() > 24 )
                name = name.substring( 0, 24 );

            name = name + " - " + count;
        }
        return name;
    }

    void ensurePage( int collectionType, int minIndex, boolean forceNewPage, String sheetName ) {
        currentPage = getPage( forceNewPage, sheetName );
        // If the page refuses the pending rows, it is finished and the call is retried.
        // currentPage is null, so getPage creates a fresh page with the same intended name,
        // deduplicated.
        if( !currentPage.addRows( workbook.getPendingRows(), collectionType, minIndex ) ) {
            currentPage.finish();
            currentPage = null;
            ensurePage( collectionType, minIndex, false, sheetName );
        }
    }

    void ensurePageDefault( int collectionType, int minIndex ) {
        ensurePage( collectionType, minIndex, false, null );
    }

    MemoryStream buildStream() {
        MemoryStream m = new MemoryStream();
        if( !finished ) {
            // No page was ever requested, so one page is made with the workbook's sheet name and
            // ordinal 0. It bypasses uniqueSheetName.
            if( sheetNames.size() == 0 ) {
                // no pages; write this one
                String name = workbook.getSheetName();
                currentPage = new XlsSheetWriter2( this, name, 0 );
                sheetNames.add( name );
            }
            if( currentPage != null ) {
                currentPage.finish();
            }
            // Runs after the last page is finished, since the tab ids and name records depend on
            // the complete sheetNames list.
            writeHeader( m );
            int pageCount = workbook.getPages().getPageCount();
            for( int i = 0; i < pageCount; i++ ) {
                byte[] page = workbook.getPages().getPageData( i + 1 );
                // The absolute start of page i in the stream, taken before its bytes are written.
                // Every relocation for this page adds it.
                int offset = m.size();
                // Page i is paired with the i-th sheet-name record, so pages must be in the same
                // order as sheetNames.
                m.replaceDWord( offset, (Integer)sheetNameOffsets.elementAt( i ) );
                m.write( page );
                int[] sections = pageBlocks.get( i );
                int streamOffset = sections[0];
                int len = sections[1];
                // Each of the len table entries holds a page-relative position, which is shifted
                // by the page start. Page at 5000, table at 100, entry 40: 5100 is written at
                // 5040.
                for( int j = 0; j < len; j++ ) {
                    // Same little-endian decoding as readInt below, reading from the page bytes
                    // rather than the stream.
                    int blockOffset = readInt( page, streamOffset );
                    m.replaceDWord( blockOffset + offset, offset + streamOffset );
                    streamOffset += 4;
                }
            }
            finished = true;
        }
        // finalize the stream; add data up to 4KB
        if( m.size() < 4 * 1024 ) {
            for( int i = m.size(); i < 4 * 1024; i++ )
                m.write( 0 );
        }
        return m;
    }

    private int readInt( byte[] page, int offset ) {
        return ( page[offset + 3] << 24 ) & 0xff000000 | page[offset + 2] << 16 & 0x00ff0000
            | page[offset + 1] << 8 & 0x0000ff00 | page[offset] & 0x000000ff;
    }

    private void writeHeader( MemoryStream m ) {
        writeBof( m, 0 );
        writeDefaults( m );
        writeGlobalSettings( m );
        writeFonts( m );
        writeCellFormats( m );
        writeStyles( m );
        writeColors( m );
        for( int i = 0; i < sheetNames.size(); i++ ) {
            writeSheetName( m, sheetNames.get( i ) );
        }
        // write sheet objects records
        XlsDrawingWriter objWriter = workbook.getOrCreateCellLayout( false );
        if( objWriter != null ) {
            objWriter.writeDrawing( m );
        }
        workbook.writeSheetOffsets( m );

        // country record
        m.writeInversShort( 0x8C );
        m.writeInversShort( 4 );
        m.writeInversShort( 1 );
        m.writeInversShort( 0x31 );

        writeEof( m );
    }

    private void writeSheetName( MemoryStream m, String name ) {
        // without respect of complicated names and different code pages
        final int isUnicode = 1;
        m.writeInversShort( 0x85 );
        int len = name.length();
        // The length is written as one byte. 120 chars gives a record length of 8 + 240 = 248.
        if( len > 120 ) {
            name = name.substring( 0, 120 );
            len = name.length();
        }
        // 8 fixed bytes: a 4-byte offset, 2 zero bytes, the length byte and the unicode flag, plus
        // 2 bytes per char. "Data" gives 16.
        m.writeInversShort( 8 + ( isUnicode != 0 ? len * 2 : len ) );
        // Position of the 4-byte offset placeholder, which buildStream patches once the page
        // position is known.
        Integer pos = m.size();
        sheetNameOffsets.addElement( pos );
        m.writeInversShort( 0x09d6 );
        m.writeInversShort( 0 );
        m.write( 0 );
        m.write( 0 );
        m.write( len );
        if( isUnicode != 0 ) {
            m.write( 1 );
            for( int i = 0; i < len; i++ ) {
                // Writes UTF-16 code units, so a char outside the BMP takes two of the len slots.
                m.writeInversShort( name.charAt( i ) );
            }
        } else {
            m.write( 0 );
            byte[] buffer = BaseUtils.getBytes( name );
            m.write( buffer );
        }
    }

    void writeEof( MemoryStream s ) {
        s.writeInversShort( 10 );
        s.writeInversShort( 0 );
    }

    void writeBof( MemoryStream m, int type ) {
        // The id's high byte is dimensionFlags and the length is defaultRowHeight. Version 8 gives
        // id 0x0809 and length 16: version 2 + type 2 + build/year 4 + history 4 + lowest version
        // 4.
        m.write( 9 ); // low byte of the record id
        m.write( dimensionFlags );
        m.writeInversShort( defaultRowHeight );
        m.writeInversShort( 1536 ); // BIFF8 version

        // BIFF8 substream types: 5 workbook globals, 0x10 worksheet, 0x20 chart. An unknown type
        // writes no type field, leaving the record 2 bytes shorter than its declared length.
        switch( type ) {
            case 0 :
                m.writeInversShort( 5 );
                break;
            case 2 :
                m.writeInversShort( 0x10 );
                break;
            case 3 :
                m.writeInversShort( 0x20 );
                break;
            default :
                BaseUtils.warning( "XLS Type " + type + " is not implemented" );
                break;
        }
        // build identifier and year
        m.write( 0xbb );
        m.write( 0x0d );
        m.write( 0xcc );
        m.write( 0x07 );
        // file history flags
        m.writeInverseInt( 0xc9 );
        // lowest BIFF version that can read this file
        m.writeInverseInt( 6 );
    }

    private void writeDefaults( MemoryStream m ) {
        m.writeInversShort( 0xE1 );
        m.writeInversShort( 2 ); // RECORD.LEN
        // 1200 is the UTF-16 code page, which matches the 16-bit name chars written by
        // writeSheetName.
        m.writeInversShort( 1200 ); // code page
        m.writeInversShort( 0xC1 );
        m.writeInversShort( 2 );
        m.writeInversShort( 0 );
        m.writeInversShort( 0xE2 );
        m.writeInversShort( 0 );
    }

    private void writeGlobalSettings( MemoryStream m ) {
        writeRecord( m, 0x42, 1200 ); // code page
        writeSimpleRecord( m, 0x0161 );
        // setup tab ids
        int count = sheetNames.size();

        m.writeInversShort( 0x013d );
        // 2 bytes per sheet. Ids run 1..count in sheetNames order.
        m.writeInversShort( count * 2 );
        for( int i = 1; i <= count; i++ )
            m.writeInversShort( i ); // set id's 1..
        m.writeInversShort( 0x009c );
        m.writeInversShort( 2 );
        m.writeInversShort( 0x000e );
        writeSimpleRecord( m, 0x0019 );
        writeSimpleRecord( m, 0x0012 );
        writeSimpleRecord( m, 0x0013 );
        writeSimpleRecord( m, 0x01af );
        writeSimpleRecord( m, 0x01bc );
        // Window1
        writeWindowOptions( m, true, true, true );
        writeSimpleRecord( m, 0x0040 );
        writeSimpleRecord( m, 0x008d );
        writeSimpleRecord( m, 0x0022 );
        writeRecord( m, 0x000e, 0x0001 );

        writeSimpleRecord( m, 0x01b7 );
        writeSimpleRecord( m, 0x00da );
    }

    private void writeWindowOptions( MemoryStream m, boolean showrange, boolean freezepan, boolean recalc ) {
        m.writeInversShort( 0x003D );
        // Nine 2-byte fields.
        m.writeInversShort( 18 ); // record length
        int posx = 1012;
        int posy = 589;
        // Pixels to twips at 15 per pixel: 15180 x 8835, which fits the unsigned 16-bit fields.
        posx *= 15;
        posy *= 15;

        int opt = 0;
        if( showrange )
            opt |= 0x0008;
        if( freezepan )
            opt |= 0x0010;
        if( recalc )
            opt |= 0x0020;
        // x-pos of the left edg
        m.writeInversShort( 0 );
        // y-pos of the top edg
        m.writeInversShort( 0 );
        // width twip
        m.writeInversShort( posx );
        // height twip
        m.writeInversShort( posy );
        // options
        m.writeInversShort( opt );
        // default sheet
        m.writeInversShort( 0 );
        // wT
        m.writeInversShort( 0 );
        // number of selected sheet
        m.writeInversShort( 1 );
        // tab bar ratio
        m.writeInversShort( 600 );
    }

    private void writeFonts( MemoryStream m ) {
        int count = fonts.size();
        if( count == 0 )
            return;
        for( int i = 0; i < count; i++ ) {
            // font #4 is not written to the sheet formatting stream
            if( i == 4 )
                continue;
            ((FontRecord)fonts.elementAt( i )).write( m );
        }
    }

    private void writeCellFormats( MemoryStream m ) {
        int count = cellFormats.size();
        for( int i = 0; i < count; i++ ) {
            ((CellFormat2)cellFormats.elementAt( i )).writeRecord( m );
        }
    }

    private void writeStyles( MemoryStream m ) {
        CellFormat.writeDefaults( m );
        for( int i = 0; i < externSheets.size(); i++ ) {
            ((CellFormat)externSheets.elementAt( i )).writeTo( m );
        }
        CellFormat.writeBorderColors( m );
        m.writeInversShort( 0x0160 );
        m.writeInversShort( 2 );
        m.writeInversShort( 1 );
    }

    private void writeColors( MemoryStream m ) {
        int first = CellFormat.defaultFontSize();
        int count = colors.size() - first;
        if( count == 0 )
            return;
        m.writeInversShort( 0x0092 );
        // 2 bytes for the count plus 4 per color: r, g, b and an unused byte. Only entries from
        // index first onward are written.
        m.writeInversShort( 2 + count * 4 );
        m.writeInversShort( count );

        for( int i = 0; i < count; i++ ) {
            int value = colors.get( first + i );
            writeColor( value, m );
        }
    }

    /**
     * write a record that contains just one parameter
     * 
     * @param m the stream burger
     * @param id the record-id
     * @param parm the parameter
     */
    static void writeRecord( MemoryStream m, int id, int parm ) {
        m.writeInversShort( id );
        m.writeInversShort( 2 );
        m.writeInversShort( parm );
    }

    private static void writeSimpleRecord( MemoryStream m, int id ) {
        m.writeInversShort( id );
        m.writeInversShort( 2 );
        m.writeInversShort( 0 );
    }

    XlsSheetWriter2 getPage( boolean forceNewPage, String sheetName ) {
        // A new page's ordinal is the number of sheet names.
        if( forceNewPage || currentPage == null ) {
            int pageCount;
            if( currentPage != null ) {
                currentPage.finish();
                pageCount = sheetNames.size();
            } else {
                pageCount = sheetNames.size();
            }
            currentPage = createPage( sheetName, pageCount );
        }
        return currentPage;
    }

    /**
     * Create a new sheet page.
     * 
     * @param intendedName the intended page name
     * @param defaultPageOrdinal the page ordinal
     * @return a new sheet page
     */
    private XlsSheetWriter2 createPage( String intendedName, int defaultPageOrdinal ) {
        String name = uniqueSheetName( intendedName );
        XlsSheetWriter2 page = new XlsSheetWriter2( this, name, defaultPageOrdinal );

        // sheetNames order defines page order, tab ids and the pairing with sheetNameOffsets in
        // buildStream.
        sheetNames.add( name );

        page.writeColsAndDims();
        return page;
    }

    int findOrAddFont( int fontColor, String fontName, int charSet, boolean bold, int flags, int fontHeight ) {
        int color = findColorOrDefault( fontColor );
        int opts = FontRecord.withFlagBit( flags, bold );
        for( int i = 0; i < fonts.size(); i++ ) {
            if( i == 4 )
                continue;
            FontRecord font = (FontRecord)fonts.elementAt( i );
            if( font.matches( fontName, fontHeight, opts, color, charSet ) ) {
                return i;
            }
        }
        FontRecord font = new FontRecord( true, fontName, fontHeight, opts, color, charSet );
        fonts.addElement( font );
        return fonts.size() - 1;
    }

    ObjectList getExternSheets() {
        return externSheets;
    }

    ObjectList getCellFormats() {
        return cellFormats;
    }

    ObjectList getStringTable() {
        return stringTable;
    }

    /**
     * reserve two entries for an external link at the stringTable list.
     * 
     * @param text a cell text
     * @return the position of the external cell reference
     */
    int addStringRef( String text ) {
        // Two "%" placeholders precede the text. The returned index points at the text, so on an
        // empty table it is 2.
        stringTable.addElement( "%" );
        stringTable.addElement( "%" );
        int pos = stringTable.size();
        stringTable.addElement( text );
        return pos;
    }

    /**
     * get correspondig color from palette
     */
    int findColorIndex( int c, boolean addColor ) {
        int isize = colors.size();

        for( int i = 0; i < isize; i++ ) {
            if( colors.get( i ).intValue() == c ) {
                return i;
            }
        }
        // The palette grows to 64 entries. After that, addColor selects the nearest entry;
        // otherwise -1 is returned.
        if( isize < 64 ) {
            // build formats on the fly in 64 color palette
            // if color is not in palette then add
            padPalette();
            colors.add( Integer.valueOf( c ) );
            return colors.size() - 1;
        }
        if( addColor ) {
            return nearestColorIndex( c );
        }
        return -1;
    }

    /**
     * find the next matching color in the paletter
     * 
     * @param rgb the color
     * @return the index of the nearest palette color, or -1
     */
    private int nearestColorIndex( int rgb ) {
        int size = colors.size();
        int[] deviations = new int[size];

        int[] deviationComponents = new int[3];
        int[] color = new int[3];
        // color
        color[0] = rgb & 0xFF;
        color[1] = ( rgb >> 8 ) & 0xFF;
        color[2] = ( rgb >> 16 ) & 0xFF;

        // The deviation is the sum of absolute r, g and b differences, at most 765.
        for( int i = 0; i < size; i++ ) {
            int tcolor = colors.get( i ).intValue();
            deviationComponents[0] = tcolor & 0xFF;
            deviationComponents[1] = ( tcolor >> 8 ) & 0xFF;
            deviationComponents[2] = ( tcolor >> 16 ) & 0xFF;
            deviations[i] =
                Math.abs( deviationComponents[0] - color[0] ) + Math.abs( deviationComponents[1] - color[1] )
                    + Math.abs( deviationComponents[2] - color[2] );
        }

        // The start value exceeds any deviation, so -1 results only from an empty palette. On ties
        // the lowest index wins.
        int min = 16777215, minpos = -1;
        for( int i = 0; i < size; i++ ) {
            if( deviations[i] < min ) {
                min = deviations[i];
                minpos = i;
            }
        }

        if( minpos == -1 ) {
            BaseUtils.info( "excel export: color approximation failed" );
        }

        return minpos;
    }

    /**
     * get valid color index
     */
    private int colorIndexOrDefault( int deftColor, boolean haveDiagonal ) {
        int colorIndex = findColorIndex( deftColor, true );
        // Index 0 is replaced: by 64 with a diagonal, otherwise by 8, with black added when the
        // palette holds exactly 8 colors.
        if( colorIndex == 0 ) {
            if( haveDiagonal ) {
                colorIndex = 64;
            } else {
                colorIndex = ensureDefaultColor();
            }
        }
        return colorIndex;
    }

    /**
     * get valid color index for a font
     */
    private int findColorOrDefault( int fontColor ) {
        int color = findColorIndex( fontColor, true );
        // A match on palette index 0 is written as 0x7fff instead.
        if( color == 0 ) {
            color = 0x7fff;
        }
        return color;
    }

    /**
     * create border color index
     */
    int buildBorder( int backColor, int frontColor, boolean diagonalLine ) {
        int border;
        // Back index shifted left 7 OR front index. A missing back color uses 65. Back 10 with
        // front 12 gives 1292.
        if( diagonalLine && XlsExportWriter.hasAlpha( frontColor ) ) {
            int frontColorIndex = backColor == -1 ? 65 : colorIndexOrDefault( backColor, false );
            border = frontColorIndex << 7 | colorIndexOrDefault( frontColor, false );
        } else {
            if( backColor == -1 ) {
                // Without a back color the value is fixed at 0x20c0. Otherwise the back index is
                // ORed with 0x2000.
                border = 0x20c0;
            } else {
                border = ( colorIndexOrDefault( backColor, false ) ) | 0x2000;
            }
        }
        return border;
    }

    int buildXfFlags( int foreColor, int backColor, boolean diagonalLine, boolean revDiagonalLine ) {
        // foreground, background color and direction
        int flags = 0;
        // Diagonal flags occupy bits 14 and 15, so the border color values must stay below bit 14.
        if( backColor != -1 )
            flags = workbook.getBorderColor( backColor, true );
        if( foreColor != -1 )
            flags |= workbook.getBorderColor( foreColor, false );
        // set left diagonal border
        if( diagonalLine )
            flags |= 0x4000;
        // set right diagonal border
        if( revDiagonalLine )
            flags |= 0x8000;
        return flags;
    }

    int buildXfAttributes( int rotation, int colIndex, int flags, int intendation, int bgIndex ) {
        // set x,y aligment
        int _xf = 0;
        if( rotation != -1 ) {
            _xf = workbook.getBorderColor( rotation, false );
        }
        if( colIndex != -1 ) {
            _xf |= workbook.getBorderColor( colIndex, true );
        }
        // set patern color index
        if( flags != -1 ) {
            // Pattern color sits at bit 14, indentation at bit 21 and bgIndex at bit 26. Larger
            // values overlap the next field.
            _xf |= workbook.getBorderColor( flags, false ) << 14;
        }
        // intend
        if( intendation != 0 ) {
            _xf |= intendation << 21;
        }
        // useing backgound color
        _xf |= bgIndex << 26;
        return _xf;
    }

    /**
     * set the palette color.
     * 
     * @param c color
     * @param m the streamburger
     */
    private static void writeColor( int c, MemoryStream m ) {
        // in TColor
        int r = ( c ) & 0xFF;
        int g = ( c >> 8 ) & 0xFF;
        int b = ( c >> 16 ) & 0xFF;
        // The int holds red in its low byte, so a palette entry is written as r, g, b, 0.
        m.write( r );
        m.write( g );
        m.write( b );
        // last alpha: not used
        m.write( 0 );
    }

    /**
     * fill palette to 64 colors
     */
    private void padPalette() {
        // last color for grey or black
        if( colors.size() == 8 )
            colors.add( Integer.valueOf( 0 ) );
    }

    /**
     * Make sure, that color index 8 (first non-hidden color; default color) is a real colour: black
     * 
     * @return 8
     */
    private int ensureDefaultColor() {
        padPalette();
        return 8;
    }

    /**
     * @return a list of sheet names.
     * @see XlsSheetWriter#sheetNameList
     */
    List<String> getSheetNames() {
        return sheetNameList;
    }

    /**
     * make sure a page can handle a number of rows.
     *
     * @param nRows the number of rows to add
     */
    public void ensurePageFor( int nRows ) {
        // Nothing changes when no page exists yet or the current one has room. Otherwise the page
        // is finished and a default-named page opened.
        if( currentPage == null || currentPage.canAddRows( nRows ) )
            return;
        currentPage.finish();
        currentPage = null;
        currentPage = getPage( false, null );
    }

}
