/*
 * Parses a TrueType font file, or every font in a TrueType collection (a path ending in ".ttc"),
 * and builds one FontFactory for each font that is usable. The constructor opens the file, calls
 * readTablePositions to locate each font's table directory and read its names, OS/2 properties and
 * symbol flag into per-font arrays, and then calls createFontFactories to turn those arrays into
 * factories. Every per-font array is indexed by the font's position in the collection; a plain
 * font file uses index 0 only. The file is open only during construction, so later calls work on
 * the cached arrays and subtable lists.
 */
package com.inet.report.config.font.truetype;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharUnicodeRange;
import com.inet.report.config.font.FontFamily;
import com.inet.report.config.font.FontUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parsing state kept between the two construction passes; most arrays hold one slot per font and
 * are sized by dirCount in readTablePositions.
 */
public class FontCollection {
    /**
     * only fonts that are licensed for embedding are read
     */
    private final static boolean READ_EMBEDDED_FONTS_ONLY = true;
    /**
     * Tag that must open a .ttc file; checked against the first buffered bytes.
     */
    private final static byte[] MAINTAG = FontUtils.getBytes("ttcf");
    /**
     * Fewer bytes than this in the first read means the file cannot even hold a font header, so
     * parsing stops without factories.
     */
    private final static int FONT_HEADER_MIN_SIZE = 32;

    private String fontPath;
    private List<FontFactory> fontFactories;
    /**
     * Family names per font, filled from familyNameList at the end of readNames.
     */
    private String[][] familyNamesPlatform;
    /**
     * full font names (with style) platform specific
     */
    private String[][] fullNamesPlatform;
    /**
     * Scratch name lists reused for each font and emptied after each one; both are set to null
     * once all fonts are read.
     */
    private StringList familyNameList = new StringList();
    private StringList fullNameList = new StringList();
    /**
     * Set when any base-language subfamily name is not a standard style; it is not reset between
     * fonts, and while true the factories take their names from fullNamesPlatform.
     */
    private boolean specialStyle;
    /**
     * Embedding permission per font, read from the OS/2 fsType field.
     */
    private boolean embeds[];
    /**
     * Start of the current font's table directory; stays 0 for a single font file.
     */
    private int directoryOffset;
    /**
     * Directory start per font, filled only for .ttc files, so it stays null for a single font
     * file.
     */
    private int directoryOffsets[];
    /**
     * Number of fonts; 1 for a plain font file, the header count for a collection.
     */
    private int dirCount = 1;
    private boolean ttcFont;
    private final static int BUFFER_SIZE0 = 1024;
    private static final String STANDARD_ENCODING = "ISO-8859-1";
    /**
     * windows symbol map (platform 3, encoding 0)
     */
    private final static int CMAP3_0 = 1;
    /**
     * unicode platform map (platform 0)
     */
    private final static int CMAP0_0 = 2;
    /**
     * Same bit value as CMAP0_0, so Unicode subtables with encoding 0 or 3 both set bit value 2.
     */
    private final static int CMAP0_3 = 2;
    /**
     * bit flag means, that we have a symbol encoding
     */
    private final static int SYMBOLIC_CODE_RANGE = 4;
    // The unicode usage from os/2 config
    private int[][] rangeIntervals;
    /**
     * Open only while the constructor runs and null afterwards.
     */
    private RandomAccessFile raFile;
    /**
     * Holds the first bytes of the file; readInt parses the collection header from it.
     */
    private byte[] buffer = new byte[BUFFER_SIZE0];
    /**
     * For each font, the directory positions of 13 tables in a fixed order (see
     * setEntriesIndexTTC); a missing table keeps NOT_INITIATED.
     */
    private int[][] minTablePositionsTTC;
    /**
     * Each of these arrays gives, per font, the position of the table with that tag in the font's
     * directory, or NOT_INITIATED when the tag is absent.
     */
    private int[] cmapIndexesInTTC;
    private int[] headIndexesInTTC;
    private int[] hheaIndexesInTTC;
    private int[] hmtxIndexesInTTC;
    private int[] maxpIndexesInTTC;
    private int[] nameIndexesInTTC;
    private int[] os2IndexesInTTC;
    private int[] postIndexesInTTC;
    private int[] cvtIndexesInTTC;
    private int[] fpgmIndexesInTTC;
    private int[] glyfIndexesInTTC;
    private int[] locaIndexesInTTC;
    private int[] prepIndexesInTTC;
    private int[] kernIndexesInTTC;
    /**
     * Per-font copies of the directory records: file offset, length, checksum and four-character
     * tag, each indexed by directory position.
     */
    private int[][] entriesOffsetsTTC;
    private int[][] entriesLengthsTTC;
    private int[][] entriesCheckSumTTC;
    private String[][] entriesNamesTTC;
    /**
     * Marks a missing table or name index, and is the starting rank, so any real rank (0 or more)
     * beats it.
     */
    private final static int NOT_INITIATED = -1;
    /**
     * Name ranks from getNameRank; a higher value wins when names compete.
     */
    private final static int UNDEFINED = 0;
    private final static int MAC_APPLE = 4;
    private final static int WIN_SYMBOL = 6;
    private final static int WIN_UNICODE = 8;
    /**
     * Per font, the index of the chosen base name in the family (or full) name array.
     */
    private int[] baseNameIndex; // Base unless localNameIndex is set
    private int baseNameRank = NOT_INITIATED;
    /**
     * Language ID treated as base language, together with language 0.
     */
    private final static int BASE_LANGUAGE_ID = 1033;
    private int[] localNameIndex; // Name of the local-language font.
    private int localNameRank = NOT_INITIATED;
    /**
     * Computed once when the class loads, from the default locale at that moment.
     */
    private static IntList localLanguageIds = FontLanguageID.getLanguageIDs(Locale.getDefault());
    /**
     * Style bits for the font being processed: 1 means bold, 2 means italic; createFontFactories
     * resets it before each readStyle.
     */
    private int nativeStyle;
    /**
     * Cached symbol result per font; the Checked array marks which entries are valid.
     */
    private boolean isSymbolicFont[];
    private boolean isSymbolicFontChecked[];
    /**
     * Cmap subtable records per font, filled by readCMapOffset and queried through
     * getPreferredSubTableInfo.
     */
    private CmapSubTableList[] subTableLists;

    /**
     * Constructor
     * 
     * @param path the path
     * @throws FileNotFoundException the exception it the file is not found
     */
    FontCollection( String path ) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException {
        // The path must be set first because readTablePositions reads it for the .ttc check and
        // for messages.
        setFontPath( path );
        try {
            raFile = new RandomAccessFile( getFontPath(), "r" );
            if( readTablePositions() ) {
                createFontFactories();
            }
        } finally {
            // The file is closed in every case; if opening failed, raFile is null and the empty
            // catch swallows the close error, so the original exception still propagates.
            try {
                raFile.close();
                raFile = null;
            } catch( Throwable thr ) {
            }
        }
    }

    /**
     * @param path the path to the file
     * @return the fontfactory
     */
    static FontFactory[] getFontFactories( String path ) {
        // Any parsing failure is printed and turned into a null result, so callers must handle
        // null as "no fonts".
        try {
            FontCollection collection = new FontCollection( path );
            FontFactory[] factorys = new FontFactory[collection.fontFactories.size()];
            return collection.fontFactories.toArray( factorys );
        } catch( Exception ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * recreate FontFactory objects
     */
    private void createFontFactories() {
        // Runs while the file is still open because readCMapOffset reads from it. Fonts are added
        // in collection order, but skipped fonts leave gaps, so a factory's list position can
        // differ from its font index.
        fontFactories = new ArrayList<FontFactory>();
        for( int index = 0; index < dirCount; index++ ) {
            // Fonts whose fsType forbids embedding get no factory; their first full name, if any,
            // is logged.
            if( !embeds[index] && READ_EMBEDDED_FONTS_ONLY ) {
                // Check if name is null
                if( fullNamesPlatform != null && fullNamesPlatform.length != 0 && index < getFullNamesPlatform().length
                        && ( getFullNamesPlatform()[index] != null ) && ( getFullNamesPlatform()[index].length != 0 ) ) {
                    BaseUtils.info( "font " + getFullNamesPlatform()[index][0]
                            + " is not licensed for embedding" );
                }
                continue;
            }
            // Without a chosen base name, index 0 is used; the local name is only filled when a
            // local-language name was recorded.
            String names[][] = specialStyle ? fullNamesPlatform : familyNamesPlatform;
            int pos = baseNameIndex[index] != NOT_INITIATED ? baseNameIndex[index] : 0;
            String baseName = names[index][pos];
            String localName = localNameIndex[index] != NOT_INITIATED ? names[index][localNameIndex[index]] : null;
            FontFamily family = new FontFamily( localName, baseName );
            family.setEmbedded( embeds[index] );
            family.setRanges( getCharUnicodeRange( index ) );
            // Reset so that style bits from the previous font, or from the final readStyle(0)
            // pass, do not carry over.
            nativeStyle = 0;
            readStyle( index );
            if( nativeStyle != 0 ) {
                int nameCount = fullNamesPlatform[index].length;
                // The base name index is clamped to the last full name, e.g. pos 2 with two full
                // names selects index 1.
                String faceName = fullNamesPlatform[index][nameCount > pos ? pos : nameCount - 1];
                family.setStyle( nativeStyle );
                family.setFaceName( faceName );
            }
            // A font without a preferred cmap subtable gets no factory.
            if( readCMapOffset( index ) ) {
                FontFactory fontFactory = new FontFactory( family, nativeStyle, fullNamesPlatform[index], this, index,
                        familyNamesPlatform[index] );
                // For collections the factory is limited to its slice of the file: from its
                // directory offset up to the next font's directory offset.
                if( directoryOffsets != null ) {
                    fontFactory.setStartFileOffset( directoryOffsets[index] );
                    // The last font has no next offset, so its slice runs to the end of the file.
                    if( index < dirCount - 1 ) { // do not set last offset, it will be until end of file
                        fontFactory.setEndFileOffset( directoryOffsets[index + 1] );
                    }
                }
                // Returns the value cached by readFontProperties, so no new file read happens
                // here.
                fontFactory.setSymbolFlag( getSymbolFlag( index ) );
                fontFactory.setUnicodeRanges( rangeIntervals[index] );
                fontFactories.add( fontFactory );
            }
        }
    }

    /**
     * read the start position of all tables in font file
     */
    private boolean readTablePositions() throws IllegalStateException, UnsupportedOperationException {
        // Returns false when the file is too short or is a CFF-flavoured ('OTTO') font, and throws
        // for an unreadable header or unknown version. On success all per-font arrays are filled.
        int listOffset = 0;
        int bufferSize;
        try {
            // Only the first read fills the buffer; everything after it is read directly from the
            // file.
            bufferSize = raFile.read( buffer, 0, BUFFER_SIZE0 );
            if( bufferSize < FONT_HEADER_MIN_SIZE ) {
                BaseUtils.error( "invalid font size: " + bufferSize + "< " + FONT_HEADER_MIN_SIZE );
                return false;
            }
        } catch( Throwable ex ) {
            throw new IllegalStateException( ex.getMessage() );
        }
        listOffset = 0;
        // The collection format is chosen by file extension only, then confirmed by the tag.
        if( getFontPath().toLowerCase().endsWith( ".ttc" ) ) {
            ttcFont = true;
            if( !TTFont.checkTag( buffer, 0, MAINTAG, true ) ) {
                throw new IllegalStateException( "invalid ttc file name " );
            }
            // The collection header holds the tag, then a 4-byte version, so the font count is at
            // byte 8 and the offset list starts at byte 12.
            listOffset = 8;
            dirCount = readInt( listOffset );
            listOffset += 4;
            // The check also ensures that every offset in the list lies inside the buffer, e.g.
            // with 1024 bytes read at most (1024 - 12) / 4 = 253 fonts are accepted.
            if( dirCount < 1 || dirCount > ( bufferSize - listOffset ) / 4 ) {
                throw new IllegalStateException( "invalid ttc directory count: " + dirCount );
            }
            directoryOffsets = new int[dirCount];
        }
        // All arrays are allocated before the loop, because readNames, readFontProperties and
        // getSymbolFlag index them by font.
        entriesOffsetsTTC = new int[dirCount][];
        entriesLengthsTTC = new int[dirCount][];
        entriesCheckSumTTC = new int[dirCount][];
        entriesNamesTTC = new String[dirCount][];
        cmapIndexesInTTC = new int[dirCount];
        headIndexesInTTC = new int[dirCount];
        hheaIndexesInTTC = new int[dirCount];
        hmtxIndexesInTTC = new int[dirCount];
        maxpIndexesInTTC = new int[dirCount];
        nameIndexesInTTC = new int[dirCount];
        os2IndexesInTTC = new int[dirCount];
        postIndexesInTTC = new int[dirCount];
        cvtIndexesInTTC = new int[dirCount];
        fpgmIndexesInTTC = new int[dirCount];
        glyfIndexesInTTC = new int[dirCount];
        locaIndexesInTTC = new int[dirCount];
        prepIndexesInTTC = new int[dirCount];
        kernIndexesInTTC = new int[dirCount];
        // new arrays
        minTablePositionsTTC = new int[dirCount][SubFontTT.TABLE_NAMES_FROM_MIN_CONFIG3.length];
        embeds = new boolean[dirCount];
        rangeIntervals = new int[dirCount][4];
        familyNamesPlatform = new String[dirCount][];
        fullNamesPlatform = new String[dirCount][];
        baseNameIndex = new int[dirCount];
        localNameIndex = new int[dirCount];
        isSymbolicFont = new boolean[dirCount];
        isSymbolicFontChecked = new boolean[dirCount];
        for( int ii = 0; ii < dirCount; ii++ ) {
            baseNameIndex[ii] = NOT_INITIATED;
            localNameIndex[ii] = NOT_INITIATED;
        }
        subTableLists = new CmapSubTableList[dirCount];
        for( int ii = 0; ii < dirCount; ii++ ) {
            subTableLists[ii] = new CmapSubTableList();
        }
        // Table indexes are reset to NOT_INITIATED so that tags missing from the directory can be
        // detected later.
        for( int fontIndex = 0; fontIndex < dirCount; fontIndex++ ) {
            getCmapIndexesInTTC()[fontIndex] = NOT_INITIATED;
            getHeadIndexesInTTC()[fontIndex] = NOT_INITIATED;
            getHheaIndexesInTTC()[fontIndex] = NOT_INITIATED;
            getHmtxIndexesInTTC()[fontIndex] = NOT_INITIATED;
            getMaxpIndexesInTTC()[fontIndex] = NOT_INITIATED;
            nameIndexesInTTC[fontIndex] = NOT_INITIATED;
            getOs2IndexesInTTC()[fontIndex] = NOT_INITIATED;
            getPostIndexesInTTC()[fontIndex] = NOT_INITIATED;
            cvtIndexesInTTC[fontIndex] = NOT_INITIATED;
            fpgmIndexesInTTC[fontIndex] = NOT_INITIATED;
            getGlyfIndexesInTTC()[fontIndex] = NOT_INITIATED;
            getLocaIndexesInTTC()[fontIndex] = NOT_INITIATED;
            prepIndexesInTTC[fontIndex] = NOT_INITIATED;
            kernIndexesInTTC[fontIndex] = NOT_INITIATED;
            // For a single font file directoryOffset stays 0, so its header is read from the start
            // of the file.
            if( ttcFont ) {
                directoryOffset = readInt( listOffset + fontIndex * 4 );
                directoryOffsets[fontIndex] = directoryOffset;
            }
            int ptr = directoryOffset;
            int version = readIntRandom( ptr );
            // 0x00010000 marks TrueType outlines; any other version is logged first.
            if( version != 0x00010000 ) {
                String msg = "invalid ttf version " + version;
                if( getFontPath().length() != 0 ) {
                    msg += "  in font " + getFontPath();
                }
                BaseUtils.info( msg );
                // 0x4F54544F is the tag 'OTTO'
                if( version != 0x4F54544F ) {
                    throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + version );
                }
                return false;
            }
            ptr += 4;
            // The directory header is version (4 bytes), numTables (2), then three 2-byte search
            // fields, so records start 8 bytes after numTables.
            int numTables = readUShortRandom( ptr ); // number of tables
            // Names are read before the OS/2 properties, and the ranks are reset after each font
            // so that name choice starts fresh for the next one.
            setEntriesIndexTTC( ptr + 8, numTables, fontIndex ); // 8-> ignore reading offsets
            readNames( fontIndex );
            readFontProperties( fontIndex );
            resetRank();
        } // font iteration
        // Style bits are read again for each font when the factories are created.
        readStyle( 0 );
        // reset the lists, so that the GC can collect it
        familyNameList = null;
        fullNameList = null;
        return true;
    }

    /**
     * READ THE IS EMBEDDED FLAG AND UNICODE RANGES
     * 
     * @param fontIndex the index
     */
    private void readFontProperties( int fontIndex ) {
        // A missing OS/2 table aborts construction with a RuntimeException.
        int os2Index = os2IndexesInTTC[fontIndex];
        int tableOffset;
        if( os2Index == NOT_INITIATED || ( tableOffset = getEntriesOffsetsTTC()[fontIndex][os2Index] ) == NOT_INITIATED ) {
            throw new RuntimeException( "Table OS/2 not found" );
        }
        embeds[fontIndex] = false;
        try {
            // fsType sits 8 bytes into the OS/2 table, after version, xAvgCharWidth, usWeightClass
            // and usWidthClass.
            raFile.seek( tableOffset + 8 );
            int fsType = raFile.readShort();
            // Only the value 2 marks the font as not embeddable; every other value, including
            // combinations of other bits, counts as embeddable.
            if( fsType != 2 ) { // is embedded
                embeds[fontIndex] = true;
            }
        } catch( Throwable ex ) {
            BaseUtils.info( "can not resolve permission for embedding:" );
            BaseUtils.printStackTrace( ex );
        }
        // read unicode characters
        try {
            // After fsType the file pointer is at byte 10, so skipping 32 lands on byte 42, where
            // the four 32-bit Unicode range fields start.
            raFile.skipBytes( 32 );
            rangeIntervals[fontIndex][0] = raFile.readInt();
            rangeIntervals[fontIndex][1] = raFile.readInt();
            rangeIntervals[fontIndex][2] = raFile.readInt();
            rangeIntervals[fontIndex][3] = raFile.readInt();
        } catch( Throwable thr ) {
            BaseUtils.info( "can not read unicode intervals" );
            BaseUtils.printStackTrace( thr );
        }
        // is symbolic font
        getSymbolFlag( fontIndex );
    }

    /**
     * read base and local font names
     * 
     * @param fontIndex the index in the index table
     */
    private void readNames( int fontIndex ) {
        // Collects family and full names for one font into the scratch lists, then stores them as
        // arrays. A read failure is logged, and the names gathered up to that point are still
        // stored.
        int nameTableOffset = getEntriesOffsetsTTC()[fontIndex][nameIndexesInTTC[fontIndex]];
        if( nameTableOffset == -1 ) {
            BaseUtils.info( "Table name not found" );
            return;
        }
        // Clears names left from the previous font.
        resizeNameLists( 0 );
        int nameOffset = 0;
        int nameLength = 0;
        try {
            // read offsets
            raFile.seek( nameTableOffset + 2 );
            int count = raFile.readUnsignedShort();
            int stringOffset = raFile.readUnsignedShort();
            // A count outside 1..1000 is treated as corrupt and replaced by one empty family name
            // and one empty full name.
            if( ( count < 1 ) || ( count > 1000 ) ) {
                BaseUtils.error( "invalid names number " + count + " in font " + fontIndex );
                familyNamesPlatform[fontIndex] = new String[1];
                familyNamesPlatform[fontIndex][0] = "";
                fullNamesPlatform[fontIndex] = new String[1];
                fullNamesPlatform[fontIndex][0] = "";
                return;
            }
            long filePos = 0;
            // read all names
            for( int ii = 0; ii < count; ii++ ) {
                int platform = raFile.readUnsignedShort();
                int encoding = raFile.readUnsignedShort();
                int language = raFile.readUnsignedShort();
                int nameid = raFile.readUnsignedShort();
                String name;
                // Only family (1), subfamily (2) and full name (4) are decoded.
                switch( nameid ) {
                    case 1: // font family
                    case 2: // font subfamily
                    case 4: // full font name
                        nameLength = raFile.readUnsignedShort();
                        nameOffset = raFile.readUnsignedShort();
                        filePos = raFile.getFilePointer();
                        // String offsets are relative to the string storage, which starts
                        // stringOffset bytes after the name table.
                        int pos = nameTableOffset + stringOffset + nameOffset;
                        // unicode, microsoft or ISO 10646 names are stored as 2 byte characters
                        if( platform == 0 || platform == 3 || ( platform == 2 && encoding == 1 ) ) {
                            name = readStringAsUnicodeRandom( pos, nameLength );
                        } else {
                            name = readStringAsBytes1252( pos, nameLength );
                        }
                        proceedName( platform, encoding, language, nameid, name, fontIndex );
                        // Reading the string moved the file pointer, so it is returned to the next
                        // name record.
                        raFile.seek( filePos );
                        break;
                    // The four bytes skipped are the record's length and offset fields, which
                    // unused records do not need.
                    default:
                        skip( 4 ); // other names, not used
                } // names
            } // for count
        } catch( Throwable thr ) {
            // we should not stop in this case
            BaseUtils.error( "by reading font names:" );
            BaseUtils.printStackTrace( thr );
        }
        // add names, if family is sub pattern of a full name, but not part
        checkFamilyNames();
        familyNamesPlatform[fontIndex] = familyNameList.toArray();
        fullNamesPlatform[fontIndex] = fullNameList.toArray();
        resizeNameLists( 0 );
    }

    /**
     * Appends each family name that is not a substring of any current full name to the full names,
     * e.g. family "Foo" with only "Bar Bold" as full name adds "Foo"; family "Arial" with "Arial
     * Bold" adds nothing. Names added here are also checked against later family names.
     */
    private void checkFamilyNames() {
        int size = familyNameList.size();
        if( size == 0 ) {
            return;
        }
        for( int index = 0; index < size; index++ ) {
            String string = familyNameList.elementAt( index );
            int idx;
            for( idx = 0; idx < fullNameList.size(); idx++ ) {
                String fullName = fullNameList.elementAt( idx );
                if( fullName.indexOf( string ) != -1 ) {
                    break;
                }
            }
            // we had an unused element
            if( idx == fullNameList.size() ) {
                addFullNames( string );
            }
        }
    }

    /**
     * Size 0 empties both lists.
     */
    private void resizeNameLists( int size ) {
        familyNameList.setSize( size );
        fullNameList.setSize( size );
    }

    private void addFullNames( String name ) {
        fullNameList.addElement( name );
    }

    /**
     * determine offsets and positions of tables in font file.
     */
    private void setEntriesIndexTTC( int ptr, int numTables, int entryIndex ) throws UnsupportedOperationException {
        // Reads numTables 16-byte directory records starting at ptr: tag, checksum, offset and
        // length. Known tags record their record position in the matching index array.
        entriesOffsetsTTC[entryIndex] = new int[numTables];
        entriesLengthsTTC[entryIndex] = new int[numTables];
        entriesCheckSumTTC[entryIndex] = new int[numTables];
        entriesNamesTTC[entryIndex] = new String[numTables];
        for( int index = 0; index < numTables; index++ ) {
            // ptr already points at the first record, so it only advances for later ones.
            if( index > 0 ) {
                ptr += 16;
            }
            // Tags are 4 bytes, e.g. "cvt " includes its trailing space, which is why that
            // comparison has one.
            String tableString = readStringAsBytes1252( ptr, 4 );
            entriesNamesTTC[entryIndex][index] = tableString;
            if( tableString.equals( "cmap" ) ) {
                cmapIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "maxp" ) ) {
                maxpIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "OS/2" ) ) {
                os2IndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "cvt " ) ) {
                cvtIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "fpgm" ) ) {
                fpgmIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "glyf" ) ) {
                glyfIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "head" ) ) {
                headIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "hhea" ) ) {
                hheaIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "hmtx" ) ) {
                hmtxIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "loca" ) ) {
                locaIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "name" ) ) {
                nameIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "prep" ) ) {
                prepIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "post" ) ) {
                postIndexesInTTC[entryIndex] = index;
            } else if( tableString.equals( "kern" ) ) {
                kernIndexesInTTC[entryIndex] = index;
            } else if( "CFF".equals( tableString ) ) {
                throw new UnsupportedOperationException(
                        "Embedded fonts with Compact Font Format is not supported " );
            }
            // The checksum, offset and length follow the tag at +4, +8 and +12.
            entriesCheckSumTTC[entryIndex][index] = readIntRandom( ptr + 4 );
            entriesOffsetsTTC[entryIndex][index] = readIntRandom( ptr + 8 );
            entriesLengthsTTC[entryIndex][index] = readIntRandom( ptr + 12 );
        }
        // min positions
        minTablePositionsTTC[entryIndex][0] = cmapIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][1] = cvtIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][2] = fpgmIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][3] = glyfIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][4] = headIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][5] = hheaIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][6] = hmtxIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][7] = locaIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][8] = maxpIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][9] = prepIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][10] = nameIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][11] = postIndexesInTTC[entryIndex];
        minTablePositionsTTC[entryIndex][12] = os2IndexesInTTC[entryIndex];
    }

    /**
     * Seeks, then reads a big-endian 32-bit int; any I/O error becomes a RuntimeException without
     * a message.
     */
    private int readIntRandom( int offset ) {
        try {
            raFile.seek( offset );
            return raFile.readInt();
        } catch( Throwable exc ) {
            BaseUtils.printStackTrace( exc );
            throw new RuntimeException();
        }
    }

    private int readUShortRandom( int offset ) {
        try {
            raFile.seek( offset );
            return raFile.readUnsignedShort();
        } catch( Throwable exc ) {
            BaseUtils.printStackTrace( exc );
            throw new RuntimeException();
        }
    }

    private char readCharRandom( int offset ) {
        try {
            raFile.seek( offset );
            return raFile.readChar();
        } catch( Throwable exc ) {
            BaseUtils.printStackTrace( exc );
            throw new RuntimeException();
        }
    }

    /**
     * Reads exactly len bytes or fails; ISO-8859-1 maps each byte to one character, so the string
     * length equals len.
     */
    private String readStringAsBytes1252( int startOffset, int len ) {
        byte[] bytes = new byte[len];
        try {
            raFile.seek( startOffset );
            if( raFile.read( bytes, 0, len ) < len ) {
                throw new RuntimeException( "unexpected end of font file" );
            }
            return new String( bytes, 0, len, STANDARD_ENCODING );
        } catch( Exception e ) {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    /**
     * read a string in an unicode random access file
     * 
     * @param offset pointer to read the file, changes the file pointer
     * @param len the length of the string in file
     * @return the string
     */
    private String readStringAsUnicodeRandom( int offset, int len ) {
        // len is in bytes, so it is halved: a 10-byte name gives 5 characters, and an odd trailing
        // byte is dropped. Each character is read with its own seek.
        StringBuilder out = new StringBuilder();
        len = len / 2;
        for( int ii = 0; ii < len; ii++ ) {
            out.append( readCharRandom( offset ) );
            offset += 2;
        }
        return out.toString();
    }

    private int readInt( int pos ) {
        // Big-endian 32-bit value from the buffer, e.g. bytes 00 00 00 02 give 2; callers must
        // keep pos + 3 inside the buffer.
        return ( ( buffer[pos] & 0xFF ) << 24 ) | ( ( buffer[pos + 1] & 0xFF ) << 16 )
                | ( ( buffer[pos + 2] & 0xFF ) << 8 ) | ( buffer[pos + 3] & 0xFF );
    }

    /**
     * get the rank (importance) of a base name of local name. The rank if important to read the names in the right
     * order.
     * 
     * @param platformID 0 = "Apple Unicode", 1 = "Mac", 2 = "ISO", 3 = "Microsoft"
     * @param encodingID the encoding depending on platform ID
     * @return the rank of the name
     */
    private int getNameRank( int platformID, int encodingID ) {
        // Mac and Apple Unicode rank 4, Windows symbol 6, Windows Unicode 8; every other platform
        // or Windows encoding ranks 0.
        int rank = UNDEFINED;
        switch( platformID ) {
            case 0: // Apple Unicode
            case 1: // Mac
                rank = MAC_APPLE;
                break;
            case 3: // Microsoft
                switch( encodingID ) {
                    case 0: // symbol
                        rank = WIN_SYMBOL;
                        break;
                    case 1: // unicode
                        rank = WIN_UNICODE;
                        break;
                }
        }
        return rank;
    }

    /**
     * set the base and local name, if this name is better than the names before
     */
    private void proceedName( int platformID, int encodingID, int languageID, int nameID, String name, int px ) {
        // Blank names are logged and ignored. Family names are deduplicated, and the chosen base
        // and local indexes point into the family list.
        if( name.trim().length() == 0 ) {
            BaseUtils.error( "true type fonts: name not found" );
            return;
        }
        int baseLanguage = BASE_LANGUAGE_ID;
        // Language 0 is treated as the base language as well.
        boolean isBaseLanguage = languageID == baseLanguage || languageID == 0;
        // The local name is only a candidate when it is not already a base-language name.
        boolean isLocalLanguage = !isBaseLanguage && localLanguageIds != null
                && localLanguageIds.contains( languageID );
        int nameRank = getNameRank( platformID, encodingID );
        switch( nameID ) {
            // Use last non-empty name from a base-language platform that is
            // ranked at least as good as the previous ones. Do not set last
            // name if it doesn't have equal or higher priority (rank).
            case 2: // font subfamily
                // Only base-language subfamily names can switch the collection to full-name mode.
                if( isBaseLanguage ) {
                    switch( name ) {
                        case "Regular":
                        case "Italic":
                        case "Oblique":
                        case "Bold":
                        case "Bold Italic":
                        case "Bold Oblique":
                        case "":
                            break;
                        default:
                            specialStyle = true;
                    }
                }
                break;

            case 1: // font family
                StringList tempNames = familyNameList;
                // A duplicate name reuses the position of its first occurrence.
                int index = tempNames.indexOf( name );
                if( index == -1 ) { // not found
                    index = tempNames.size();
                    tempNames.addElement( name );
                }
                // A base-language name wins at equal or higher rank; any other language needs a
                // strictly higher rank. E.g. a Mac name (4) in language 0 is replaced by a Windows
                // Unicode (8) name in 1033, but a later German Windows Unicode name (8) does not
                // replace it, since 8 > 8 is false.
                if( ( isBaseLanguage && nameRank >= baseNameRank ) || ( nameRank > baseNameRank ) ) {
                    baseNameIndex[px] = index;
                    baseNameRank = nameRank;
                }

                // Within the local languages the last name with equal or better rank wins.
                if( isLocalLanguage ) {
                    if( nameRank >= localNameRank ) {
                        localNameIndex[px] = index;
                        localNameRank = nameRank;
                    }
                }
                break;

            case 4: // full font name
                tempNames = fullNameList;
                if( tempNames.indexOf( name ) == -1 ) { // not found
                    tempNames.addElement( name );
                }
                break;
        }
    }

    /**
     * Reset the rank after one font to begin evaluating the next font.
     */
    private void resetRank() {
        // Needed between fonts, because the ranks are fields shared by all fonts.
        baseNameRank = NOT_INITIATED;
        localNameRank = NOT_INITIATED;
    }

    private void readStyle( int pass ) {
        // ORs the bold and italic bits of the font's OS/2 fsSelection into nativeStyle; it never
        // clears bits, so callers reset nativeStyle first.
        int startTable = getEntriesOffsetsTTC()[pass][getOs2IndexesInTTC()[pass]];
        if( startTable == NOT_INITIATED ) {
            BaseUtils.info( "Table OS_2 not found" );
            return;
        }
        try {
            // Seeking to +2 and skipping 60 bytes reaches byte 62 of the OS/2 table, where
            // fsSelection is stored.
            raFile.seek( startTable + 2 );
            // read STYLE
            skip( 60 );
            int flags = raFile.readUnsignedShort();
            boolean isOblique = false;
            // bit 0 indicate italic requested
            isOblique = ( ( flags & 0x01 ) ) > 0;
            // bit 5 indicate bold requested
            boolean isBold = false;
            isBold = ( ( flags & 0x20 ) ) > 0;
            // bit 6 indicate regular
            boolean invalidStyle = ( ( flags & 0x40 ) ) > 0;
            // A font flagged as regular and also bold or italic is treated as plain regular.
            if( invalidStyle && ( isOblique || isBold ) ) {
                // handle the case where the font is bad defined
                BaseUtils.warning( "font  is bad defined" );
                isOblique = false;
                isBold = false;
            }
            if( isBold ) {
                // nativeStyle bit 1 = bold, bit 2 = italic.
                nativeStyle |= 1;
            }
            if( isOblique ) {
                nativeStyle |= 2;
            }
        } catch( IOException exc ) {
            BaseUtils.error( "can not read font style" );
        }
    }

    private boolean getSymbolFlag( int pass ) {
        // The result is computed once per font and cached, including after a failure, which leaves
        // it false.
        if( isSymbolicFontChecked[pass] ) {
            return isSymbolicFont[pass];
        }
        isSymbolicFontChecked[pass] = true;
        boolean isSymbolic = false;
        try {
            int degree = getSpecificDegree( pass );
            // Degree bits: 1 Windows symbol map, 2 Unicode map, 4 symbol code range. The symbol
            // character check runs for 5, 6 and 7; 4 alone cannot occur because bit 4 is only
            // added when a map bit is set.
            switch( degree ) {
                case SYMBOLIC_CODE_RANGE + CMAP3_0: // symbol code range with windows symbol map
                    isSymbolic = TTFontData.findSymbolCharacters( this, pass, raFile );
                    break;
                case SYMBOLIC_CODE_RANGE + CMAP0_3:
                case SYMBOLIC_CODE_RANGE + CMAP0_3 + CMAP3_0:
                    isSymbolic = TTFontData.findSymbolCharacters( this, pass, raFile );
                    break;
            }
        } catch( Exception ex ) {
            BaseUtils.error( "font reading: " + ex.getMessage() );
        }

        isSymbolicFont[pass] = isSymbolic;
        return isSymbolic;
    }

    /**
     * @param pass the font index
     * @param tableName "cmap" or "OS/2"
     * @return the offset of the table in the font file
     */
    private int getTableOffset( int pass, String tableName ) throws IOException, IllegalArgumentException {
        // Only "cmap" and "OS/2" are accepted; -2 marks any other name and -1 marks a table absent
        // from the directory.
        int index = -2;
        if( tableName.equals( "cmap" ) ) {
            index = getCmapIndexesInTTC()[pass];
        } else if( tableName.equals( "OS/2" ) ) {
            index = getOs2IndexesInTTC()[pass];
        }
        if( index == -2 ) {
            throw new IllegalArgumentException( "invalid table name: " + tableName );
        }
        if( index == -1 ) {
            throw new IllegalArgumentException( "invalid index of " + tableName );
        }
        int table_offset = getEntriesOffsetsTTC()[pass][index];
        if( table_offset == -1 ) {
            throw new IOException( "Font tabel " + tableName + " not found" );
        }
        return table_offset;
    }

    /**
     * @param pass the font index
     * @return 0 - no tables with needed types found, bit 1 - windows symbol map, bit 2 - unicode platform map, bit 4 -
     *         symbol code range
     */
    private int getSpecificDegree( int pass ) throws IOException {
        // Scans the cmap subtable records for Unicode (platform 0, encoding 0 or 3) and Windows
        // symbol (platform 3, encoding 0) maps and combines the bits as described above.
        int degree = 0;
        int tableOffset = getTableOffset( pass, "cmap" );
        raFile.seek( tableOffset );
        int version = raFile.readUnsignedShort();
        if( version != 0 ) {
            BaseUtils.info( "cmap version " + version );
        }
        int tableLength = raFile.readUnsignedShort();
        if( tableLength < 0 || tableLength > 5 ) {
            BaseUtils.info( "tables_number=" + tableLength );
        }
        for( int k = 0; k < tableLength; ++k ) {
            int platformID = raFile.readUnsignedShort();
            int order_id = raFile.readUnsignedShort();
            // Each record is 8 bytes; the 4-byte subtable offset is not needed here.
            skip( 4 ); // table location
            switch( platformID ) {
                case 0: // unicode platform
                    switch( order_id ) {
                        case 0:
                            degree |= CMAP0_0;
                            break;
                        case 3:
                            degree |= CMAP0_3;
                            break;
                    }
                    break;
                case 3: // microsoft platform
                    if( order_id == 0 ) { // symbol
                        degree |= CMAP3_0;
                    }
                    break;
            }
        }
        // The OS/2 table is only read when a relevant map exists.
        if( degree != 0 ) {
            if( isSymbolCodeRange( pass ) ) {
                degree |= SYMBOLIC_CODE_RANGE;
            }
        }
        return degree;
    }

    private boolean isSymbolCodeRange( int pass ) throws IOException {
        // Checks bit 31 of the OS/2 ulCodePageRange1 field, the symbol character set bit.
        int tableOffset = getTableOffset( pass, "OS/2" );
        raFile.seek( tableOffset );
        int version = raFile.readUnsignedShort(); // read version
        // skip to the code page ranges
        skip( 76 );
        if( version > 0 ) {
            int off = raFile.readInt(); // bit 31: symbol character set
            return ( off & 0x80000000 ) != 0;
        }
        // Version 0 OS/2 tables have no code page field, so they are treated as having the symbol
        // range.
        return true;
    }

    /**
     * The index is the position in the factory list, which can differ from the font index when
     * fonts were skipped.
     */
    FontFactory getFontFactory( int index ) {
        return fontFactories.get( index );
    }

    private void skip( int n ) throws IOException {
        // A short skip means the file ended early.
        if( raFile.skipBytes( n ) < n ) {
            throw new IOException( "expected longer font file" );
        }
    }

    CharUnicodeRange getCharUnicodeRange( int fontNumber ) {
        // Converts the four stored Unicode range words of the font into a range object.
        return CharUnicodeRange.getCharUnicodeRange( rangeIntervals[fontNumber] );
    }

    /**
     * @param fontPath The fontPath to set.
     */
    void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    /**
     * @return Returns the fontPath.
     */
    String getFontPath() {
        return fontPath;
    }

    /**
     * @return Returns the fullNamesPlatform.
     */
    String[][] getFullNamesPlatform() {
        return fullNamesPlatform;
    }

    /**
     * @return Returns the familyNamePlatform.
     */
    String[][] getFamilyNamePlatform() {
        return familyNamesPlatform;
    }

    /**
     * @return Returns the minTablePositionsTTC.
     */
    int[][] getMinTablePositionsTTC() {
        return minTablePositionsTTC;
    }

    /**
     * @return Returns the cmapIndexesInTTC.
     */
    int[] getCmapIndexesInTTC() {
        return cmapIndexesInTTC;
    }

    /**
     * @return Returns the headIndexesInTTC.
     */
    int[] getHeadIndexesInTTC() {
        return headIndexesInTTC;
    }

    /**
     * @return Returns the hheaIndexesInTTC.
     */
    int[] getHheaIndexesInTTC() {
        return hheaIndexesInTTC;
    }

    /**
     * @return Returns the hmtxIndexesInTTC.
     */
    int[] getHmtxIndexesInTTC() {
        return hmtxIndexesInTTC;
    }

    /**
     * @return Returns the maxpIndexesInTTC.
     */
    int[] getMaxpIndexesInTTC() {
        return maxpIndexesInTTC;
    }

    /**
     * @return Returns the os2IndexesInTTC.
     */
    int[] getOs2IndexesInTTC() {
        return os2IndexesInTTC;
    }

    /**
     * @return Returns the postIndexesInTTC.
     */
    int[] getPostIndexesInTTC() {
        return postIndexesInTTC;
    }

    /**
     * @return Returns the glyfIndexesInTTC.
     */
    int[] getGlyfIndexesInTTC() {
        return glyfIndexesInTTC;
    }

    /**
     * @return Returns the locaIndexesInTTC.
     */
    int[] getLocaIndexesInTTC() {
        return locaIndexesInTTC;
    }

    /**
     * @return Returns the entriesOffsetsTTC.
     */
    int[][] getEntriesOffsetsTTC() {
        return entriesOffsetsTTC;
    }

    /**
     * @return Returns the entriesLengthsTTC.
     */
    int[][] getEntriesLengthsTTC() {
        return entriesLengthsTTC;
    }

    /**
     * @return Returns the entriesCheckSumTTC.
     */
    int[][] getEntriesCheckSumTTC() {
        return entriesCheckSumTTC;
    }

    /**
     * @return Returns the entriesNamesTTC.
     */
    String[][] getEntriesNamesTTC() {
        return entriesNamesTTC;
    }

    /**
     * Get platform and encoding specific subtable.
     *
     * @param entryIndex entry index, entry for single true type font is always 0
     * @return true if cmap read finished normally
     */
    private boolean readCMapOffset( int entryIndex ) {
        try {
            // Records every cmap subtable of the font in its subtable list and reports whether a
            // preferred one exists.
            int cmapOffset = getEntriesOffsetsTTC()[entryIndex][getCmapIndexesInTTC()[entryIndex]];
            raFile.seek( cmapOffset );
            int i = raFile.readUnsignedShort();// version
            if( i != 0 ) {
                BaseUtils.info( "cmap version " + i );
            }
            int numberOfCMaps = raFile.readUnsignedShort();
            // Font has no cmap subtables, so consider it to be unusable.
            if( 0 == numberOfCMaps ) {
                BaseUtils.info( "no cmap subtables found" );
                return false;
            }
            // cycle through subtables, extract just subtable info and
            // record it in the CmapSubTable list.
            for( int index = 0; index < numberOfCMaps; index++ ) {
                int pid = raFile.readUnsignedShort(); // platform ID
                int psid = raFile.readUnsignedShort(); // platform-specific ID
                // Offsets are relative to the start of the cmap table, not to the file.
                int ptr = raFile.readInt(); // offset from start of 'cmap' table
                subTableLists[entryIndex].addSubTable( pid, psid, ptr );
            }
            // Only a font whose list yields a preferred subtable counts as usable.
            return subTableLists[entryIndex].getPreferredSubTable() != null;
        } catch( IOException ex ) {
            BaseUtils.error( ex );
            return false;
        }
    }

    /**
     * Return the CmapSubTableInfo object that represents the optimal cmap subtable to use for the given font.
     * 
     * @param font the font index
     * @return preferredly CmapSubTableInfo
     */
    public CmapSubTableInfo getPreferredSubTableInfo( int font ) {
        // Works after construction because it uses only the list filled by readCMapOffset; font is
        // the index within the collection.
        return subTableLists[font].getPreferredSubTable();
    }
}
