/*
 * Parses a TrueType font file or font collection (.ttc) from disk and turns the fonts in it into
 * FontVariant objects, which loadFonts returns. The constructor opens the file with
 * RandomAccessFile. readFontFile then reads the header and, for each font, the table directory,
 * the OS/2 fsType and the name table. After that, buildFonts creates the variants from the chosen
 * family names, the OS/2 style bits and a cmap check. All readers share one file pointer, so the
 * helpers seek to an absolute offset before reading, and readNames restores its position after
 * decoding each string. The name lists and the name scores are reused across fonts, so they are
 * reset between fonts.
 */
package com.inet.report.pool;

import com.inet.report.FontFamily;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.IntList;
import com.inet.report.list.StringList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public final class FontTables {

    /**
     * Tag expected in the first four bytes of a .ttc file; readFontFile compares against it.
     */
    private static final byte[] ttcTag = ReportViewerSupport.stringToBytes( "ttcf" );

    /**
     * For each font, the full names (name ID 4) collected by readNames; buildFonts logs the first
     * entry and passes the array to FontVariant.
     */
    String[][]                  embeddingNotices;

    /**
     * The path of the font file.
     */
    String                      fontPath;

    /**
     * The font family names.
     */
    private StringList          familyNames = new StringList();

    /**
     * The font style names.
     */
    private StringList          styleNames  = new StringList();

    /**
     * The full qualified font names.
     */
    private StringList          fullNames   = new StringList();

    /**
     * Style bits of the font being built: 1 for bold and 2 for italic, as set by readOs2Style;
     * buildFonts resets it to 0 before each font because readOs2Style only ORs bits in.
     */
    private int                 styleFlags;

    /**
     * Variants made by buildFonts, in font order, for the fonts whose unlicensed flag is true;
     * stays null when readFontFile returns false.
     */
    private FontVariant[]       fonts;

    /**
     * For each font, the result of isRestricted, which is true when the OS/2 fsType differs from
     * 2.
     */
    private boolean[]           unlicensed;

    /**
     * Absolute file offset of the current font's table directory; stays 0 for a single font file
     * and is taken from the TTC header for each collection member.
     */
    private int                 fontOffset;

    /**
     * Directory offsets of the collection members, read from the TTC header; allocated only for
     * .ttc files.
     */
    private int[]               ttcOffsets;

    /**
     * Table access: Font -> Table Type -> table index
     */
    int[][]                     tableIndexByType;

    /**
     * For each font, the position of this table in the tableOffsets, tableLengths, tableChecksums
     * and tableTags rows, or -1 when the directory has no such table; the index arrays below work
     * the same way.
     */
    int[]                       cmapIndex;

    int[]                       headIndex;

    int[]                       hheaIndex;

    int[]                       hmtxIndex;

    int[]                       maxpIndex;

    int[]                       nameIndex;

    int[]                       os2Index;

    int[]                       postIndex;

    int[]                       cvtIndex;

    int[]                       fpgmIndex;

    int[]                       glyfIndex;

    int[]                       locaIndex;

    int[]                       prepIndex;

    int[]                       kernIndex;

    /**
     * For each font and directory entry, the absolute table offset as stored in the file;
     * tableLengths and tableChecksums are filled from the same entry.
     */
    int[][]                     tableOffsets;

    int[][]                     tableLengths;

    int[][]                     tableChecksums;

    String[][]                  tableTags;

    /**
     * Stays 1 for a plain font file; for a collection it is replaced by the count in the TTC
     * header.
     */
    private int                 fontCount   = 1;

    private boolean             isCollection;

    private RandomAccessFile    file        = null;

    /**
     * First 1024 bytes of the file; readHeaderInt reads the TTC header from here, so collection
     * offsets must lie inside this buffer.
     */
    private byte[]              headerBuffer = new byte[1024];

    /**
     * Shared buffer for readInt32, readUInt16 and readChar; each call overwrites it.
     */
    private byte[]              scratchBytes = new byte[4];

    /**
     * For each font, the position in that font's family name array of the chosen family name, or
     * -1 when no name was scored.
     */
    private int[]               familyNameIndex;

    /**
     * Score of the family name currently chosen for the font being read; -1 means none yet, so any
     * score, including 0, wins.
     */
    private int                 bestFamilyScore = -1;

    /**
     * For each font, the position of the family name in the default locale's language, or -1.
     */
    private int[]               localizedNameIndex;

    private int                 bestLocalizedScore = -1;

    private String[][]          fontNames;

    /**
     * LCIDs that match the default locale, computed once when the class loads; registerName uses
     * them to pick a localized family name.
     */
    private static IntList      localeTable;
    static {
        Locale locale = Locale.getDefault();
        localeTable = LocaleLcidMap.getLcidsForLocale( locale );
    }

    /**
     * Load the data.
     *
     * @param path
     *            the font path
     * @return the font tables
     */
    static FontVariant[] loadFonts( String path ) {
        // Constructing the object parses the whole file; the result is null when a font directory
        // has an unexpected version, because buildFonts is then skipped.
        FontTables ft;
        ft = new FontTables( path );
        return ft.fonts;
    }

    private FontTables( String path ) {
        fontPath = path;
        // read the data
        if( readFontFile() ) {
            // Variants are built only after every font's directory and names have been read;
            // readFontFile has already dropped the shared name lists by this point.
            buildFonts();
        }
        // The file stays open through buildFonts because readGlyphTables still reads through it;
        // it is closed only after that.
        try {
            file.close();
            file = null;
        } catch( final Throwable exc ) {
        }
    }

    /**
     * Load the font after the loading of the raw data.
     */
    private void buildFonts() {
        // Counts the fonts whose unlicensed flag is false; the array then gets one slot per font
        // whose flag is true. For example, flags true, false, true give a length of 2.
        int unlicCount = 0;
        for( int iFont = 0; iFont < fontCount; iFont++ ) {
            if( !unlicensed[iFont] ) {
                unlicCount++;
            }
        }
        fonts = new FontVariant[fontCount - unlicCount];
        int activeFontCount = 0;
        for( int iFont = 0; iFont < fontCount; iFont++ ) {
            if( !unlicensed[iFont] ) {
                // A font with a false flag produces no variant, only a log line that names its
                // first full name, when one exists.
                if( embeddingNotices == null || embeddingNotices.length == 0 || iFont >= embeddingNotices.length
                    || embeddingNotices[iFont] == null || embeddingNotices[iFont].length == 0 ) {
                } else {
                    ReportViewerSupport.logMessage( "font " + embeddingNotices[iFont][0]
                            + " is not licensed for embedding" );

                }
            } else {
                // The family name falls back to entry 0 when registerName chose none for this
                // font.
                String familyName = null;
                int index = 0;
                if( familyNameIndex[iFont] != -1 ) {
                    index = familyNameIndex[iFont];
                }
                familyName = fontNames[iFont][index];

                // The localized name stays null unless a name in a language of the default locale
                // was found.
                String localFamilyName = null;
                if( localizedNameIndex[iFont] != -1 ) {
                    localFamilyName = fontNames[iFont][localizedNameIndex[iFont]];
                }
                FontFamily family = new FontFamily( localFamilyName, familyName );

                // Resetting styleFlags before readOs2Style keeps the previous font's bold or
                // italic bits from carrying over.
                styleFlags = 0;
                readOs2Style( iFont );
                fonts[activeFontCount] = new FontVariant( family, styleFlags, embeddingNotices[iFont], this, iFont );
                // The variant is marked active only when the cmap check in readGlyphTables
                // succeeds; otherwise it is still kept in fonts.
                fonts[activeFontCount].setActive( readGlyphTables( iFont ) );
                activeFontCount++;
            }
        }
    }

    /**
     * Read the font file.
     *
     * @return true if the font could be read.
     */
    private boolean readFontFile() {
        // Any failure to open or read the header is logged and turned into an unchecked exception.
        try {
            file = new RandomAccessFile( fontPath, "r" );
            file.read( headerBuffer, 0, 1024 );
        } catch( final Throwable exc ) {
            ReportViewerSupport.logTrace( exc );
            throw new RuntimeException();
        }
        int offset = 0;
        // A collection is recognised by its file extension; the ttcf tag is then required, or the
        // file is rejected.
        if( fontPath.toLowerCase().endsWith( ".ttc" ) ) {
            isCollection = true;
            if( !FontInstance.matchesTag( headerBuffer, 0, ttcTag, true ) ) {
                throw new RuntimeException( "invalid ttc file name " );
            }
            // TTC header layout: tag at 0, version at 4, font count at 8 and the member offsets
            // from 12 on.
            offset = 8;
            fontCount = readHeaderInt( offset );
            offset += 4;
            // This bound keeps every member offset inside headerBuffer: with 1024 bytes and the
            // list starting at 12, at most (1024 - 12) / 4 = 253 fonts are accepted.
            if( fontCount < 1 || fontCount > ( headerBuffer.length - offset ) / 4 ) {
                throw new RuntimeException( "invalid ttc directory count: " + fontCount );
            }
            ttcOffsets = new int[fontCount];
        }
        // Start of the member offset list: 12 for a collection, and 0 otherwise, where it is not
        // read.
        final int directoryOffset = offset;
        tableOffsets = new int[fontCount][];
        tableLengths = new int[fontCount][];
        tableChecksums = new int[fontCount][];
        tableTags = new String[fontCount][];
        cmapIndex = new int[fontCount];
        headIndex = new int[fontCount];
        hheaIndex = new int[fontCount];
        hmtxIndex = new int[fontCount];
        maxpIndex = new int[fontCount];
        nameIndex = new int[fontCount];
        os2Index = new int[fontCount];
        postIndex = new int[fontCount];
        cvtIndex = new int[fontCount];
        fpgmIndex = new int[fontCount];
        glyfIndex = new int[fontCount];
        locaIndex = new int[fontCount];
        prepIndex = new int[fontCount];
        kernIndex = new int[fontCount];
        // All per-font arrays are sized first so the loop can fill them one font at a time.
        tableIndexByType = new int[fontCount][TrueTypeSubsetWriter.tableNamesFull.length];
        unlicensed = new boolean[fontCount];
        fontNames = new String[fontCount][];
        embeddingNotices = new String[fontCount][];
        familyNameIndex = new int[fontCount];
        localizedNameIndex = new int[fontCount];
        // -1 marks that no family or localized name has been chosen yet; buildFonts then falls
        // back.
        for( int i = 0; i < fontCount; i++ ) {
            familyNameIndex[i] = -1;
            localizedNameIndex[i] = -1;
        }
        int tablesNumber;
        for( int iFont = 0; iFont < fontCount; iFont++ ) {
            // Every table index starts at -1 and is set only if readTableDirectory finds that tag.
            cmapIndex[iFont] = -1;
            headIndex[iFont] = -1;
            hheaIndex[iFont] = -1;
            hmtxIndex[iFont] = -1;
            maxpIndex[iFont] = -1;
            nameIndex[iFont] = -1;
            os2Index[iFont] = -1;
            postIndex[iFont] = -1;
            cvtIndex[iFont] = -1;
            fpgmIndex[iFont] = -1;
            glyfIndex[iFont] = -1;
            locaIndex[iFont] = -1;
            prepIndex[iFont] = -1;
            kernIndex[iFont] = -1;
            // read table directory
            if( isCollection ) {
                // For a collection, the member's offset comes from the header; a single font keeps
                // fontOffset at 0.
                ttcOffsets[iFont] = fontOffset = readHeaderInt( directoryOffset + iFont * 4 );
            }
            offset = fontOffset;
            // Only version 0x10000 directories are accepted; any other version stops reading and
            // the constructor skips buildFonts, even when only a later collection member has it.
            final int version = readInt32( offset );
            if( version != 0x10000 ) {
                String msg = "invalid ttf version " + version;
                if( fontPath != null && fontPath.length() != 0 ) {
                    msg += "  in font " + fontPath;
                }
                ReportViewerSupport.logMessage( msg );
                return false;
            }
            offset += 4; // version
            tablesNumber = readUInt16( offset );
            // After the 4-byte version, numTables is read and the other 6 header bytes are
            // skipped, so the entries start 12 bytes into the directory.
            offset += 8; // table numbers, search range, entry selector, range shift
            readTableDirectory( offset, tablesNumber, iFont );
            // Check the embedding properties.
            unlicensed[iFont] = isRestricted( iFont );
            // Collect the name tables; must be executed after the directory reading.
            readNames( iFont );
            // The scores are instance fields that registerName shares across fonts, so they are
            // reset after each font's names are read.
            resetBestScores();
        }
        // read the style
        readOs2Style( 0 );
        // The name lists are dropped only after the last readNames call, which is their only user
        // here.
        familyNames = null;
        styleNames = null;
        fullNames = null;
        return true;
    }

    /**
     * Read the OS/2 table to get the embedding information.
     *
     * @param iFont
     *            the font index
     * @return true if the fsType value is not 2, false if it is 2 or can not be read
     */
    private boolean isRestricted( int iFont ) {
        final int index = os2Index[iFont];
        int embedAllowed;
        // A missing OS/2 table, whether by index or by offset, aborts reading of the whole file
        // with an exception.
        if( index != -1 ) {
            final int offset = tableOffsets[iFont][index];
            if( offset != -1 ) {
                try {
                    // fsType is the 16-bit field at byte 8 of the OS/2 table; readShort reads it
                    // as a signed value.
                    file.seek( offset + 8 ); // fsType field of the OS/2 table
                    if( ( embedAllowed = file.readShort() ) != 2 ) {
                        // Any fsType other than 2 returns true; a read failure is logged and
                        // returns false.
                        return true;
                    }
                } catch( final Throwable exc ) {
                    ReportViewerSupport.logMessage( "ca not resolve permission for embedding:" );
                    ReportViewerSupport.logTrace( exc );
                    return false;
                } // end of catch
            } else {
                throw new RuntimeException( "Table OS/2 not found" );
            }
        } else {
            throw new RuntimeException( "Table OS/2 not found" );
        }
        return false;
    }

    /**
     * Collect the names of the name table, choosing the preferred entries by the score of the platform and the
     * language.
     *
     * @param iFont
     *            the font index
     */
    private void readNames( int iFont ) {
        // The name table offset comes from the directory read earlier, so readTableDirectory must
        // have run for this font.
        int offset = tableOffsets[iFont][nameIndex[iFont]];
        if( offset == -1 ) {
            ReportViewerSupport.logMessage( "Table name not found" );
            return;
        }
        // The lists are shared across fonts; emptying them keeps a previous font's names out of
        // this font's arrays.
        truncateLists( 0 );
        int platformID = 0;
        int language = 0;
        try {
            // Skips the 2-byte format field; the next two fields are the record count and the
            // offset of the string storage, relative to the table start.
            file.seek( offset + 2 );
            final int namesCount = file.readUnsignedShort();
            final int stringRef = file.readUnsignedShort();
            // Counts outside 1 to 1000 are treated as broken, and the font gets one empty family
            // name and one empty full name.
            if( namesCount < 1 || namesCount > 1000 ) {
                ReportViewerSupport.logWarning( "invalid names number " + namesCount + " in font " + iFont );
                // use empty names
                fontNames[iFont] = new String[1];
                fontNames[iFont][0] = "";
                embeddingNotices[iFont] = new String[1];
                embeddingNotices[iFont][0] = "";
                return;
            }
            // each name record consists of 6 * 2 bytes
            long currentOffset = 0;
            // Each record is 6 unsigned shorts: platform, encoding, language, name ID, length and
            // offset. The four leading fields are read for every record so the file position stays
            // aligned.
            for( int iName = 0; iName < namesCount; iName++ ) {
                platformID = file.readUnsignedShort();
                // the ID are important for the decoding.
                final int encoding = file.readUnsignedShort(); // do not change the read order
                language = file.readUnsignedShort();
                int nameType = file.readUnsignedShort();
                // Only name IDs 1 (family) and 4 (full name) are decoded; other records skip their
                // length and offset fields, 4 bytes, to reach the next record.
                switch( nameType ) {
                    case 1:
                    case 4:
                        // Font Family Name
                        // 0x0004 Full font name
                        final int nameLength = file.readUnsignedShort();
                        final int nameOffset = file.readUnsignedShort();
                        // Remembers where the next record starts, because decoding the string
                        // moves the file pointer.
                        currentOffset = file.getFilePointer();
                        // The string offset is absolute: table start plus storage offset plus the
                        // record's own offset.
                        final int stringOffset = offset + stringRef + nameOffset;
                        // Platforms 0 and 3, and platform 2 with encoding 1, are decoded as
                        // big-endian UTF-16; all other names are decoded byte by byte as
                        // ISO-8859-1.
                        String name;
                        // The decoding depends on platformID and encoding.
                        if( platformID != 0 && platformID != 3 && ( platformID != 2 || encoding != 1 ) ) {
                            // single byte names
                            name = readAscii( stringOffset, nameLength );
                        } else {
                            // two byte names
                            name = readUtf16( stringOffset, nameLength );
                        }
                        registerName( platformID, encoding, language, nameType, name, iFont );
                        // return to the next name record
                        file.seek( currentOffset );
                        break;
                    case 2:
                    case 6:
                        // Font Sub Family Name
                        // Font Post Script Name
                        file.skipBytes( 2 + 2 );
                        break;
                    default:
                        file.skipBytes( 2 + 2 );
                }
            } // end of for obj
        } catch( final Throwable exc ) {
            // A read error keeps the names gathered so far, and they are still stored below.
            ReportViewerSupport.logWarning( "by reading font names:" );
            ReportViewerSupport.logTrace( exc );
        }
        // fillFullNames runs before the lists are copied, so fullNames can still gain family names
        // that no full name contains.
        fillFullNames();
        // toArray copies the list contents, so the truncation that follows does not affect the
        // stored arrays.
        fontNames[iFont] = familyNames.toArray();
        embeddingNotices[iFont] = fullNames.toArray();
        truncateLists( 0 );
    }

    /**
     * For each family name that is not a substring of any collected full name, calls
     * addStyleVariants. For example, family "Foo" with the full name "Foo Bold" is left alone,
     * while a family "Bar" with no matching full name triggers addStyleVariants.
     */
    private void fillFullNames() {
        int namesCount = 0;
        if( ( namesCount = familyNames.size() ) == 0 ) {
            return;
        }
        for( int iName = 0; iName < namesCount; iName++ ) {
            String name = (String)familyNames.get( iName );
            int iFull = 0;
            String full;
            while( iFull < fullNames.size() ) {
                full = (String)fullNames.get( iFull );
                if( full.indexOf( name ) != -1 ) {
                    break;
                }
                iFull++;
            }
            if( iFull == fullNames.size() ) {
                addStyleVariants( name );
            }
        }
    }

    /**
     * @param size
     *            the new size of the name lists
     */
    private void truncateLists( int size ) {
        // styleNames is not truncated here, only the family and full name lists.
        familyNames.truncate( size );
        fullNames.truncate( size );
    }

    /**
     * @param name
     *            the family name
     */
    private void addStyleVariants( String name ) {

        String style = null;
        int nOfStylesWithBaseName = 0;
        // The size is taken before the loop, so combined entries appended to styleNames are not
        // visited again in the same call.
        int size = styleNames.size();
        for( int j = 0; j < size; j++ ) {
            // Null styles, blank styles and "regular" in any case are skipped.
            if( ( style = (String)styleNames.get( j ) ) == null || style.trim().length() == 0
                || style.toLowerCase().equals( "regular" ) ) {
                continue;
            }
            // Combined "family style" strings go into styleNames; fullNames receives only the bare
            // family name, and only when no style qualified.
            style = name + ' ' + style;
            styleNames.add( style );
            nOfStylesWithBaseName++;
        }

        if( nOfStylesWithBaseName == 0 ) {
            fullNames.add( name );
        }
        style = null;
    }

    /**
     * Reads tablesNumber entries of 16 bytes each (tag, checksum, offset, length); the first entry
     * is at the passed offset and each later one is 16 bytes further on.
     */
    private void readTableDirectory( int offset, int tablesNumber, int iFont ) {
        tableOffsets[iFont] = new int[tablesNumber];
        tableLengths[iFont] = new int[tablesNumber];
        tableChecksums[iFont] = new int[tablesNumber];
        tableTags[iFont] = new String[tablesNumber];
        for( int iTable = 0; iTable < tablesNumber; iTable++ ) {
            if( iTable > 0 ) {
                offset += 16; // (4 TAG; 4 CheckSum, 4 Offset, 4 Length)
            }
            // Tags are read as 4 ISO-8859-1 characters, so "cvt " keeps its trailing space in the
            // comparison.
            String tag = readAscii( offset, 4 );
            tableTags[iFont][iTable] = tag;
            if( tag.equals( "cmap" ) ) {
                cmapIndex[iFont] = iTable;
            } else if( tag.equals( "head" ) ) {
                headIndex[iFont] = iTable;
            } else if( tag.equals( "hhea" ) ) {
                hheaIndex[iFont] = iTable;
            } else if( tag.equals( "hmtx" ) ) {
                hmtxIndex[iFont] = iTable;
            } else if( tag.equals( "maxp" ) ) {
                maxpIndex[iFont] = iTable;
            } else if( tag.equals( "name" ) ) {
                nameIndex[iFont] = iTable;
            } else if( tag.equals( "OS/2" ) ) {
                os2Index[iFont] = iTable;
            } else if( tag.equals( "post" ) ) {
                postIndex[iFont] = iTable;
            } else if( tag.equals( "cvt " ) ) {
                cvtIndex[iFont] = iTable;
            } else if( tag.equals( "fpgm" ) ) {
                fpgmIndex[iFont] = iTable;
            } else if( tag.equals( "glyf" ) ) {
                glyfIndex[iFont] = iTable;
            } else if( tag.equals( "loca" ) ) {
                locaIndex[iFont] = iTable;
            } else if( tag.equals( "prep" ) ) {
                prepIndex[iFont] = iTable;
            } else if( tag.equals( "kern" ) ) {
                kernIndex[iFont] = iTable;
            }
            // Checksum, offset and length follow the tag at +4, +8 and +12.
            tableChecksums[iFont][iTable] = readInt32( offset + 0x4 );
            tableOffsets[iFont][iTable] = readInt32( offset + 0x8 );
            tableLengths[iFont][iTable] = readInt32( offset + 0xC );
        }

        // Slots 0 to 12 of tableIndexByType receive the indexes in this fixed order; kern has no
        // slot here and is kept only in kernIndex.
        tableIndexByType[iFont][0] = cmapIndex[iFont];
        tableIndexByType[iFont][1] = cvtIndex[iFont];
        tableIndexByType[iFont][2] = fpgmIndex[iFont];
        tableIndexByType[iFont][3] = glyfIndex[iFont];
        tableIndexByType[iFont][4] = headIndex[iFont];
        tableIndexByType[iFont][5] = hheaIndex[iFont];
        tableIndexByType[iFont][6] = hmtxIndex[iFont];
        tableIndexByType[iFont][7] = locaIndex[iFont];
        tableIndexByType[iFont][8] = maxpIndex[iFont];
        tableIndexByType[iFont][9] = prepIndex[iFont];
        tableIndexByType[iFont][10] = nameIndex[iFont];
        tableIndexByType[iFont][11] = postIndex[iFont];
        tableIndexByType[iFont][12] = os2Index[iFont];

    }

    /**
     * Read a int as [0]&lt;&lt;24 | [1]&lt;&lt;16 | [2]&lt;&lt;8 | [3].
     *
     * @param offset
     *            the offset
     * @return the int
     */
    private int readInt32( int offset ) {
        // Reads at the absolute file position, not from headerBuffer; for example, the bytes 00 01
        // 00 00 give 0x10000.
        try {
            file.seek( offset );
            file.read( scratchBytes, 0, 4 );
            return ( ( scratchBytes[0] & 0xFF ) << 24 ) | ( ( scratchBytes[1] & 0xFF ) << 16 )
                    | ( ( scratchBytes[2] & 0xFF ) << 8 ) | ( scratchBytes[3] & 0xFF );
        } catch( final Throwable exc ) {
            ReportViewerSupport.logTrace( exc );
            throw new RuntimeException();
        }
    }

    /**
     * Read a short as [0]&lt;&lt;8 | [1].
     *
     * @param offset
     *            the offset
     * @return the int
     */
    private int readUInt16( int offset ) {
        try {
            file.seek( offset );
            file.read( scratchBytes, 0, 2 );
            // Unsigned result in the range 0 to 65535; for example, bytes 01 02 give 258.
            return ( ( scratchBytes[0] & 0xFF ) << 8 ) | ( scratchBytes[1] & 0xFF );
        } catch( final Throwable exc ) {
            ReportViewerSupport.logTrace( exc );
            throw new RuntimeException();
        }
    }

    /**
     * Read a char as [0]&lt;&lt;8 | [1].
     *
     * @param offset
     *            the offset
     * @return the char
     */
    private char readChar( int offset ) {
        try {
            file.seek( offset );
            file.read( scratchBytes, 0, 2 );
            // One big-endian UTF-16 code unit; readUtf16 calls this once per character.
            return (char)( ( ( scratchBytes[0] & 0xFF ) << 8 ) | ( scratchBytes[1] & 0xFF ) );
        } catch( final Throwable exc ) {
            ReportViewerSupport.logTrace( exc );
            throw new RuntimeException();
        }
    }

    /**
     * Each byte becomes one ISO-8859-1 char; a read or encoding error becomes an unchecked
     * exception that carries the message.
     */
    private String readAscii( int offset, int length ) {
        byte[] buff = new byte[length];
        try {
            file.seek( offset );
            file.read( buff, 0, length );
            return new String( buff, "ISO-8859-1" );
        } catch( Exception e ) {
            throw new RuntimeException( "encoding error: " + e.getMessage() );
        }
    }

    /**
     * length is in bytes and each 16-bit unit is one char, so length 10 gives 5 chars and an odd
     * final byte is dropped.
     */
    private String readUtf16( int offset, int length ) {
        StringBuffer buff = new StringBuffer();
        final int charsNumber = length / 2;
        int displacement = offset;
        for( int iCh = 0; iCh < charsNumber; iCh++ ) {
            buff.append( readChar( displacement ) );
            displacement += 2;
        }
        return buff.toString();
    }

    /**
     * Big-endian int read from headerBuffer; callers keep offset + 3 below 1024.
     */
    private int readHeaderInt( int offset ) {
        return ( ( headerBuffer[offset] & 0xFF ) << 24 ) | ( ( headerBuffer[offset + 1] & 0xFF ) << 16 )
                | ( ( headerBuffer[offset + 2] & 0xFF ) << 8 ) | ( headerBuffer[offset + 3] & 0xFF );
    }

    /*
     * Returns the score of a name entry for the specified platform ID and encoding ID.
     *
     * @param platformID the platform ID
     * @param encodingID the encoding ID
     */
    private static int cmapEncodingFlag( int platformID, int encodingID ) {
        // Scores: platforms 0 and 1 give 4, platform 3 gives 6 with encoding 0 and 8 with encoding
        // 1, and everything else gives 0.
        int cmapFlag = 0;
        switch( platformID ) {
            case 0:
            case 1:
                cmapFlag = 4;
                break;
            case 3:
                if( encodingID == 0 ) {
                    cmapFlag = 6;
                } else if( encodingID == 1 ) {
                    cmapFlag = 8;
                }
                break;
        }
        return cmapFlag;
    }

    /**
     * Register the name with the score of the platform.
     *
     * @param platformID
     *            the platform ID
     * @param encodingID
     *            the encoding ID
     * @param language
     *            the language ID
     * @param index
     *            the name ID
     * @param name
     *            the name
     * @param iFont
     *            the font index
     */
    private void registerName( int platformID, int encodingID, int language, int index, String name, int iFont ) {
        // Blank names are logged and never recorded.
        if( name.trim().length() == 0 ) {
            ReportViewerSupport.logWarning( "true type fonts: name not found" );
            return;
        }
        boolean isEnglishLanguage = false;
        boolean encodingFound = false;
        // LCID 1033 marks US English; names in that language are never treated as localized.
        if( language == 1033 ) { // 0x409 English (United States)
            isEnglishLanguage = true;
        }
        // the language belongs to the default locale
        if( !isEnglishLanguage && localeTable != null && localeTable.contains( language ) ) {
            encodingFound = true;
        }
        final int cmapFlag = cmapEncodingFlag( platformID, encodingID );
        switch( index ) {
            case 1:
                int nameIndex;
                StringList list = familyNames;
                // Duplicate names share one list entry, so the chosen index points at the first
                // occurrence.
                if( ( nameIndex = list.indexOf( name ) ) == -1 ) {
                    list.add( name );
                    nameIndex = list.size() - 1;
                }
                // US English names win ties, while other names need a strictly higher score. For
                // example, a platform 1 entry scores 4, a later US English platform 3 encoding 1
                // entry with 8 replaces it, and a later non-English entry with 8 does not.
                if( ( isEnglishLanguage && cmapFlag >= bestFamilyScore ) || ( cmapFlag > bestFamilyScore ) ) {
                    familyNameIndex[iFont] = nameIndex;
                    bestFamilyScore = cmapFlag;
                }

                // Among names in the default locale's languages, ties replace the earlier choice,
                // so the last name with the highest score wins.
                if( encodingFound && ( cmapFlag >= bestLocalizedScore ) ) {
                    localizedNameIndex[iFont] = nameIndex;
                    bestLocalizedScore = cmapFlag;
                }
                break;
            case 4:
                // Full names collect only distinct strings, and no score is kept for them.
                list = fullNames;
                // add only when the name not already exist.
                if( ( nameIndex = list.indexOf( name ) ) == -1 ) {
                    list.add( name );
                }
                break;
        }
    }

    private void resetBestScores() {
        // Called after each font's names are read, so the next font's first registered name can
        // win again.
        bestFamilyScore = -1;
        bestLocalizedScore = -1;
    }

    private void readOs2Style( int iFont ) {
        final int index = os2Index[iFont];
        final int offset = tableOffsets[iFont][index];
        if( offset == -1 ) {
            ReportViewerSupport.logMessage( "Table OS_2 not found" );
            return;
        }
        try {
            // fsSelection is at byte 62 of the OS/2 table: the seek adds 2 and 60 more bytes are
            // skipped.
            file.seek( offset + 2 );
            file.skipBytes( 30 * 2 );
            int fsSelection = file.readUnsignedShort();
            // Bit 0 is italic, bit 5 bold and bit 6 regular; for example, 0x21 gives bold and
            // italic, so styleFlags becomes 3.
            boolean italic = ( fsSelection & 1 ) == 1;
            boolean bold = ( ( fsSelection >> 5 ) & 1 ) == 1;
            boolean regular = ( ( fsSelection >> 6 ) & 1 ) == 1;
            // this is only to repair a wrong flag
            if( regular ) { // style regular wins to style italic or bold
                if( italic || bold ) {
                    ReportViewerSupport.logError( "font  is bad defined" );
                    italic = false;
                    bold = false;
                }
            }
            // Bits are ORed into styleFlags, so the caller must reset it beforehand.
            if( bold ) {
                styleFlags |= 1;
            }
            if( italic ) {
                styleFlags |= 2;
            }
        } catch( final IOException exc ) {
            ReportViewerSupport.logWarning( "can not read font style" );
            return;
        }
    }

    /**
     * Called only when the font is active. Checks the cmap of the font.
     *
     * @param iFont
     *            int
     * @return the result of the cmap check
     */
    private boolean readGlyphTables( int iFont ) {
        boolean fontReaded = false;
        try {
            // Only masks 5 and 7 go on to hasUserRangeCmap: a platform 3 encoding 0 record plus
            // the OS/2 bit, with or without a platform 0 encoding 0 record. A font with only a
            // platform 3 encoding 1 subtable gives 0 and stays inactive.
            switch( readCmapFlags( iFont ) ) {
                case 7:
                case 5:
                    fontReaded = TrueTypeFont.hasUserRangeCmap( this, iFont, file );
                    break;
                default:
                    break;
            }
        } catch( final Exception exc ) {
            // Exceptions, including a missing cmap or OS/2 table, leave the result false.
            ReportViewerSupport.logWarning( "font reading: " + exc.getMessage() );
        }
        return fontReaded;
    }

    /**
     * Returns the file offset of the table.
     *
     * @param iFont
     *            the font index
     * @param tag
     *            the table tag, "cmap" or "OS/2"
     */
    private int tableOffset( int iFont, String tag ) {
        // Only "cmap" and "OS/2" are known; any other tag ends in the exception for index -1.
        int tableIndex = -1;
        if( tag.equals( "cmap" ) ) {
            tableIndex = cmapIndex[iFont];
        } else if( tag.equals( "OS/2" ) ) {
            tableIndex = os2Index[iFont];
        }
        if( tableIndex == -1 ) {
            throw new RuntimeException( "invalid table index of " + tag );
        }
        if( tableOffsets[iFont][tableIndex] == -1 ) {
            throw new RuntimeException( "Fonr tabel " + tag + " not found" );
        }
        return tableOffsets[iFont][tableIndex];
    }

    /**
     * Read the flags for the encodings of the cmap table.
     *
     * @param iFont
     *            the font index
     */
    private int readCmapFlags( int iFont ) throws java.io.IOException {
        int offset = tableOffset( iFont, "cmap" );
        file.seek( offset );

        // Mask bits: 1 for a platform 3 encoding 0 record, 2 for platform 0 encoding 0, and 4
        // added when readOs2Flag returns true.
        int ftypmsk = 0;

        int version;
        if( ( version = file.readUnsignedShort() ) != 0 ) {
            ReportViewerSupport.logMessage( "cmap version " + version );
        }

        int cmapCount;
        // Counts above 5 are only logged; all records are still read.
        if( ( cmapCount = file.readUnsignedShort() ) < 0 || cmapCount > 5 ) {
            ReportViewerSupport.logMessage( "tables_number=" + cmapCount );
        }

        // read the encoding records
        int platformID;
        for( int iTable = 0; iTable < cmapCount; iTable++ ) {

            // Each encoding record is 8 bytes: platform, encoding and a 4-byte subtable offset
            // that is skipped.
            platformID = file.readUnsignedShort();
            int encodingID = file.readUnsignedShort();
            file.skipBytes( 4 ); // skip the subtable offset
            switch( platformID ) {
                case 0:
                    if( encodingID == 0 ) {
                        ftypmsk |= 2;
                    }
                    break;
                case 3:
                    if( encodingID == 0 ) {
                        ftypmsk |= 1;
                    }
                    break;
            }
        }

        // The OS/2 check runs only when at least one of the two encodings was found.
        if( ftypmsk != 0 && readOs2Flag( iFont ) ) {
            ftypmsk |= 4;
        }
        return ftypmsk;
    }

    /**
     * For information of bit # 31.
     *
     * @return true if bit 31 of the first code page range is set or the OS/2 version is 0
     * @throws java.io.IOException
     */
    private boolean readOs2Flag( int iFont ) throws java.io.IOException {

        int offset = tableOffset( iFont, "OS/2" );
        file.seek( offset );
        int version = file.readUnsignedShort();
        // After the 2-byte version, 76 bytes are skipped, so the next read is at byte 78, where
        // tables of version 1 or later hold ulCodePageRange1.
        file.skipBytes( 76 );
        // Version 0 tables have no code page range and count as true.
        if( version > 0 ) {
            int ulCodePageRange1 = file.readInt();
            if( ( ulCodePageRange1 & ( 1 << 31 ) ) != 0 ) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The index refers to the built variants, which can differ from a font's position in the file
     * when some fonts produced no variant.
     */
    final FontVariant getFont( int fontIndex ) {
        return fonts[fontIndex];
    }

}
