/*
 * Parses a TrueType font file, or a TrueType collection, and turns each face in it into a
 * FontFace2. The constructor opens the file and calls readHeader, which walks every table
 * directory and fills per-face arrays with table positions, family and full names, embedding
 * permission and Unicode range bits. If that succeeds, initFaces reads each face's style bits and
 * cmap subtables and builds the faces. Most state lives in arrays indexed by face number, but some
 * fields are scratch values reused for one face at a time, so the per-face steps must run in
 * order: the name lists, the name weights, styleFlags and tableOffset. The file is closed when the
 * constructor ends, so results needed later, such as embedding checks and cmap subtables, are
 * computed and cached during construction.
 */
package com.inet.report.config.font;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class to find fonts in a TTF file. The class is used to find the right font names and styles in a TTF file.
 *
 */
public class TrueTypeFile {

    /**
     * Tag a collection file must begin with; it is compared with the first bytes of the header
     * buffer only when the path ends in ".ttc".
     */
    private static final byte[] TTC_TAG = ReferenceHelper.getBytes( "ttcf" );

    private String fontPath;

    private List<FontFace2> faces;

    /**
     * Per face, the distinct family names (name ID 1) in the order first met; primaryNameIndexes
     * and typoNameIndexes point into these rows.
     */
    private String[][] familyNames;

    /**
     * Per face, the distinct full names (name ID 4), plus any family name that no full name
     * contains, as appended by addMissingNames.
     */
    private String[][] fullNames;

    /**
     * Scratch list filled while one face's name table is read, then copied into familyNames and
     * emptied; it is set to null once the header is done.
     */
    private StringList familyNameList = new StringList();

    private StringList fullNameList = new StringList();

    /**
     * Per face, true when the OS/2 type flags value read in readOs2Table is anything other than 2,
     * and false when that read fails.
     */
    private boolean[] embeddable;

    /**
     * Start of the table directory of the face being read; it stays 0 for a single-face file and
     * is set from the collection header for each face of a collection.
     */
    private int tableOffset;

    private int[] ttcOffsets;

    /**
     * Number of faces; it stays 1 unless a collection header gives another count.
     */
    private int directoryCount = 1;

    private boolean isTtc;

    /**
     * Per face, the four 32-bit Unicode range words from the OS/2 table, in file order.
     */
    private int[][] unicodeRanges;

    private RandomAccessFile fontFile;

    /**
     * Holds the first bytes of the file, up to 1024; readInt decodes the collection header from
     * here, so the directory offsets must lie inside what was read.
     */
    private byte[] buffer = new byte[1024];

    /**
     * Per face, 13 table positions copied in a fixed order by readTableDirectory; the row width
     * comes from FontFace.tableNames.length.
     */
    private int[][] tableIndexes;

    /**
     * Per face, the position of the cmap entry in that face's table directory, or -1 when the
     * table is absent; the other arrays ending in Indexes follow the same rule for their own
     * tables.
     */
    private int[] cmapIndexes;

    private int[] headIndexes;

    private int[] hheaIndexes;

    private int[] hmtxIndexes;

    private int[] maxpIndexes;

    private int[] nameIndexes;

    private int[] os2Indexes;

    private int[] postIndexes;

    private int[] cvtIndexes;

    private int[] fpgmIndexes;

    private int[] glyfIndexes;

    private int[] locaIndexes;

    private int[] prepIndexes;

    private int[] kernIndexes;

    /**
     * Per face and per directory entry, the absolute file offset of the table; tableLengths,
     * tableChecksums and tableTags are indexed the same way.
     */
    private int[][] tableOffsets;

    private int[][] tableLengths;

    private int[][] tableChecksums;

    private String[][] tableTags;

    /**
     * Per face, the position in familyNames of the chosen family name, or -1 if none was picked,
     * in which case initFaces falls back to position 0.
     */
    private int[] primaryNameIndexes;

    /**
     * Weight of the current primary family name choice; it is reset to -1 before the next face so
     * each face chooses independently.
     */
    private int bestPrimaryWeight = -1;

    /**
     * Per face, the position in familyNames of a family name in the default locale's language
     * (never the English ID 1033), or -1.
     */
    private int[] typoNameIndexes;

    private int bestTypoWeight = -1;

    /**
     * Language IDs of the default locale, computed once when the class loads; recordName uses them
     * to pick the locale-specific family name.
     */
    private static IntList localeIds = LocaleUtils.languageIds( Locale.getDefault() );

    /**
     * Bold (1) and italic (2) bits of the face being processed; readOs2Style ORs bits into it, so
     * it must be zeroed before each face.
     */
    private int styleFlags;

    /**
     * Cache for loadEmbedding: embeddingChecked marks faces already evaluated and embeddingResults
     * holds the answer, so repeated calls don't read the file again.
     */
    private boolean[] embeddingResults;

    private boolean[] embeddingChecked;

    /**
     * Per face, the cmap subtables recorded by readCmapSubtables; getCmapTable returns the
     * subtable the set selects.
     */
    private CmapTableSet[] cmapTables;

    /**
     * Create a new Truetype file instance for the given font file.
     *
     * @param fontPath The path to the font file
     * @throws FileNotFoundException If the font file is not found
     */
    TrueTypeFile( String fontPath ) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException {
        // The path must be set first, because readHeader reads it to detect the collection
        // extension and to build messages.
        setFontPath( fontPath );
        try {
            fontFile = new RandomAccessFile( getFontPath(), "r" );
            // When readHeader returns false, initFaces is skipped and faces stays null.
            if( readHeader() ) {
                initFaces();
            }

        } finally {
            // The file is closed whether parsing succeeded or threw. If opening failed, fontFile
            // is null and the exception from close is swallowed too.
            try {
                fontFile.close();
                fontFile = null;
            } catch (Throwable e) {
                // no action
            }
        }
    }

    /**
     * Parse a TTF font file and returns the font faces when the file could be parsed.
     *
     * @param fontPath The path to the ttf file, must not be null
     * @return The font faces, or null if the file is not a font, the font faces could be empty if the file does not contain any faces
     */
    static FontFace2[] parseFonts( String fontPath ) {
        try {
            TrueTypeFile trueTypeFile = new TrueTypeFile( fontPath );
            FontFace2[] fontFaces = new FontFace2[trueTypeFile.faces.size()];
            return trueTypeFile.faces.toArray( fontFaces );
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Creates the true type font faces of the parsed file.
     */
    private void initFaces() {
        faces = new ArrayList<>();
        // One pass per table directory. A face is added only if it has a usable cmap subtable, so
        // faces can hold fewer entries than directoryCount.
        for( int index = 0; index < directoryCount; index++ ) {
            // Missing rights only produce an info message; the face is still created, with its
            // embeddable flag taken from loadEmbedding.
            if( !embeddable[index] ) {
                if( (getFullNames() != null) && (getFullNames().length != 0) && (index < getFullNames().length)
                        && (getFullNames()[index] != null) && (getFullNames()[index].length != 0) ) {
                    BaseUtils.info( "font " + getFullNames()[index][0] + " is not licensed for embedding" );
                }
            }
            // With no chosen name the first family name is used; for example, names ["Foo","Bar"]
            // with index -1 give "Foo".
            int primaryNameIndex = (primaryNameIndexes[index] != -1 ? primaryNameIndexes[index] : 0);
            String primaryFamilyName = familyNames[index][primaryNameIndex];
            // The locale-specific name goes in as the first FontFamily argument and may be null.
            String alternativeFamilyName =
                    typoNameIndexes[index] != -1 ? familyNames[index][typoNameIndexes[index]] : null;
            FontFamily fontFamily = new FontFamily( alternativeFamilyName, primaryFamilyName );
            // Only faces whose OS/2 type flags allow embedding get a family marked embedded and
            // carrying the Unicode ranges.
            if( embeddable[index] ) {
                fontFamily.setEmbedded( true );
                fontFamily.setRanges( getUnicodeRanges( index ) );
            }
            // styleFlags is shared scratch, so it is cleared before readOs2Style ORs in this
            // face's bits.
            styleFlags = 0;
            readOs2Style( index );
            if( readCmapSubtables( index ) ) {
                FontFace2 fontFace = new FontFace2( fontFamily, styleFlags, getFullNames()[index], this, index, familyNames[index] );
                // For collections, the primary index gets this face's directory offset and the
                // typo index gets the next face's offset; the last face keeps the -1 default set
                // in FontFace2.
                if( ttcOffsets != null ) {
                    fontFace.setPrimaryIndex( ttcOffsets[index] );
                    if( index < directoryCount - 1 ) {
                        fontFace.setTypoIndex( ttcOffsets[index + 1] );
                    }
                }
                // The value was already computed and cached by readOs2Table during readHeader, so
                // this call only returns it.
                fontFace.setEmbeddable( loadEmbedding( index ) );
                fontFace.setUnicodeRanges( unicodeRanges[index] );
                faces.add( fontFace );
            }
        }
    }

    /**
     * Die Methode liest aus dem Header Daten der Schriftart aus
     *
     * @return true wenn Schriftart gelesen wurde, false wenn die Datei zu kurz ist oder eine OpenType-Schriftart (OTTO) vorliegt
     */
    private boolean readHeader() throws IllegalStateException, UnsupportedOperationException {
        int offset = 0;
        int size;
        try {
            // A single read may return fewer than 1024 bytes; size is what the collection count
            // check below compares against.
            size = fontFile.read( buffer, 0, 1024 );
            // Files shorter than 32 bytes are rejected by returning false rather than throwing.
            if( size < 32 ) {
                BaseUtils.error( "invalid font size: " + size + ("< " + 32) );
                return false;
            }
        } catch( Throwable e ) {
            // Read errors become an IllegalStateException carrying only the message.
            throw new IllegalStateException( e.getMessage() );
        }
        // Collection handling is chosen by the file extension alone. A .ttc file that doesn't
        // start with the tag is rejected, while a collection with another extension is read as a
        // single face.
        if( getFontPath().toLowerCase().endsWith( ".ttc" ) ) {
            isTtc = true;
            if( FontData.matchesPrefix( buffer, 0, TTC_TAG, true ) ) {
                // The count sits at bytes 8 to 11, after the 4-byte tag and a 4-byte version, and
                // the per-face directory offsets follow from byte 12.
                offset = 8;
                directoryCount = readInt( offset );
                offset += 4;
                // Every offset must lie inside the buffer; with 1024 bytes read, at most
                // (1024-12)/4 = 253 faces pass. The long cast keeps a huge count from wrapping
                // negative.
                if( directoryCount < 1 || (long)directoryCount * 4 > size - offset ) {
                    throw new IllegalStateException( "invalid ttc directory count: " + directoryCount );
                }
                ttcOffsets = new int[directoryCount];
            } else {
                throw new IllegalStateException( "invalid ttc file name " );
            }
        }
        // Remembers where the offset list starts; for a plain TrueType file this is 0 and is never
        // read as an offset.
        int offsetBackup = offset;
        tableOffsets = new int[directoryCount][];
        tableChecksums = new int[directoryCount][];
        tableLengths = new int[directoryCount][];
        tableTags = new String[directoryCount][];
        cmapIndexes = new int[directoryCount];
        headIndexes = new int[directoryCount];
        hheaIndexes = new int[directoryCount];
        hmtxIndexes = new int[directoryCount];
        maxpIndexes = new int[directoryCount];
        nameIndexes = new int[directoryCount];
        os2Indexes = new int[directoryCount];
        postIndexes = new int[directoryCount];
        cvtIndexes = new int[directoryCount];
        fpgmIndexes = new int[directoryCount];
        glyfIndexes = new int[directoryCount];
        locaIndexes = new int[directoryCount];
        prepIndexes = new int[directoryCount];
        kernIndexes = new int[directoryCount];
        // All per-face arrays are sized to directoryCount here, before any face is read, since the
        // loop below fills them by face index.
        tableIndexes = new int[directoryCount][FontFace.tableNames.length];
        embeddable = new boolean[directoryCount];
        unicodeRanges = new int[directoryCount][4];
        familyNames = new String[directoryCount][];
        fullNames = new String[directoryCount][];
        primaryNameIndexes = new int[directoryCount];
        typoNameIndexes = new int[directoryCount];
        embeddingResults = new boolean[directoryCount];
        embeddingChecked = new boolean[directoryCount];
        // -1 means no family name has been chosen for that face yet.
        for( int index = 0; index < directoryCount; index++ ) {
            primaryNameIndexes[index] = -1;
            typoNameIndexes[index] = -1;
        }
        cmapTables = new CmapTableSet[directoryCount];
        for( int index = 0; index < directoryCount; index++ ) {
            cmapTables[index] = new CmapTableSet();
        }

        // -1 marks each table as absent until readTableDirectory finds its tag.
        for( int index = 0; index < directoryCount; index++ ) {
            getCmapIndexes()[index] = -1;
            getHeadIndexes()[index] = -1;
            getHheaIndexes()[index] = -1;
            getHmtxIndexes()[index] = -1;
            getMaxpIndexes()[index] = -1;
            nameIndexes[index] = -1;
            getOs2Indexes()[index] = -1;
            getPostIndexes()[index] = -1;
            cvtIndexes[index] = -1;
            fpgmIndexes[index] = -1;
            getGlyfIndexes()[index] = -1;
            getLocaIndexes()[index] = -1;
            prepIndexes[index] = -1;
            kernIndexes[index] = -1;
            if( isTtc ) {
                // For collections, both ttcOffsets and the shared tableOffset get this face's
                // directory start; for a single face, tableOffset stays 0.
                ttcOffsets[index] = tableOffset = readInt( offsetBackup + (index * 4) );
            }
            final int readIntAt = readIntAt( tableOffset );
            int version = readIntAt;
            // Only version 0x10000 is parsed. Version 0x4f54544f makes the whole file return
            // false, and any other value throws.
            if( version != 0x10000 ) {
                String error = "invalid ttf version " + version;
                if( getFontPath().length() != 0 ) {
                    error += "  in font " + getFontPath();
                }
                BaseUtils.info( error );
                if( version != 0x4f54544f ) {
                    throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + version );
                }
                return false;
            }
            // The directory header is a 4-byte version, a 2-byte table count and 6 more bytes, so
            // the entries begin 12 bytes after tableOffset.
            offset = tableOffset + 4;
            final int shortAt = readUnsignedShortAt( offset );
            int tableCount = shortAt;
            offset += 8;
            // The directory must be read first so the name and OS/2 reads can find their tables.
            // The weights are reset last so the next face starts fresh.
            readTableDirectory( offset, tableCount, index );
            readNameTable( index );
            readOs2Table( index );
            resetNameWeights();

        }
        // Style flags are read again for each face in initFaces.
        readOs2Style( 0 );
        // The scratch lists are dropped once every face's names have been copied into arrays.
        familyNameList = null;
        fullNameList = null;
        return true;
    }

    /**
     * Liest die Einbettungsberechtigung und die Unicode-Bereiche aus der Tabelle OS/2.
     *
     * @param index Die Schriftart
     * @see #readHeader()
     */
    private void readOs2Table( int index ) {
        int id = os2Indexes[index];
        int offset;
        // A missing OS/2 table throws, which aborts parsing of the whole file.
        if( (id == -1) || ((offset = tableOffsets[index][id]) == -1) ) {
            throw new RuntimeException( "Table OS/2 not found" );
        }
        embeddable[index] = false;
        try {
            fontFile.seek( offset + 8 ); // skip version, xAvgCharWidth, usWeightClass and usWidthClass
            // Reads the 16-bit type flags at byte 8. Only the value 2 means not embeddable; any
            // other value, including 0, counts as embeddable.
            if( fontFile.readShort() != 2 ) { // fsTypeFlags
                embeddable[index] = true;
            }
        } catch( Throwable e ) {
            BaseUtils.info( "can not resolve permission for embedding:" );
            BaseUtils.printStackTrace( e );
        }
        try {
            // Continues from byte 10, the position after the type flags, so the four range words
            // are read from bytes 42 to 57 of the table.
            fontFile.skipBytes( 32 ); // skip subscript, superscript and strikeout metrics, sFamilyClass and panose
            unicodeRanges[index][0] = fontFile.readInt();
            unicodeRanges[index][1] = fontFile.readInt();
            unicodeRanges[index][2] = fontFile.readInt();
            unicodeRanges[index][3] = fontFile.readInt();
        } catch( Throwable e ) {
            BaseUtils.info( "can not read unicode intervals" );
            BaseUtils.printStackTrace( e );
        }
        // Runs and caches the cmap-based embedding check while the file is open; its return value
        // is not needed here.
        loadEmbedding( index );
    }

    /**
     * Listet alle Tabellen und Namen für eine Schriftart auf.
     *
     * @param index Die Schriftart
     * @see #familyNames
     * @see #fullNames
     */
    private void readNameTable( int index ) {
        int tableOffset = getTableOffsets()[index][nameIndexes[index]];
        if( tableOffset == -1 ) {
            BaseUtils.info( "Table name not found" );
            return;
        }
        // Empties the shared scratch lists so names of another face can't leak into this one.
        trimNames( 0 );

        int offset = tableOffset;
        int storageOffset = 0;
        try {
            // The table header is format, record count and storage offset; name records of 12
            // bytes each follow it.
            fontFile.seek( offset + 2 ); // skip format
            int nameCount = fontFile.readUnsignedShort();
            storageOffset = fontFile.readUnsignedShort();
            // Counts outside 1 to 1000 give each array one empty name, so later code that reads
            // position 0 still finds an entry.
            if( (nameCount < 1) || (nameCount > 1000) ) {
                BaseUtils.error( "invalid names number " + nameCount + " in font " + index );
                familyNames[index] = new String[1];
                familyNames[index][0] = ""; // es muss immer mindestens ein Name vorhanden sein
                getFullNames()[index] = new String[1];
                getFullNames()[index][0] = "";
                return;
            }
            long filePointer = 0;
            for( int i = 0; i < nameCount; i++ ) {
                int platformId = fontFile.readUnsignedShort();
                int encodingID = fontFile.readUnsignedShort();
                int languageID = fontFile.readUnsignedShort();
                int nameID = fontFile.readUnsignedShort();
                switch( nameID ) {
                    case 1:// fontfamilie wird benötigt
                    case 4: { // für die übersicht der schiftart
                        int byteLength = fontFile.readUnsignedShort();
                        int stringOffset = fontFile.readUnsignedShort();
                        filePointer = fontFile.getFilePointer();
                        // String offsets are relative to the storage area, which is itself
                        // relative to the table start.
                        stringOffset += (tableOffset + storageOffset);
                        String name = "";
                        // Platforms 0 and 3, and platform 2 with encoding 1, hold UTF-16 text;
                        // every other record is read one byte per character.
                        if( (platformId == 0) || (platformId == 3) || ((platformId == 2) && (encodingID == 1)) ) {
                            name = readUtf16( stringOffset, byteLength );
                        } else {
                            name = readAscii( stringOffset, byteLength );
                        }
                        recordName( platformId, encodingID, languageID, nameID, name, index );
                        // Reading the string moved the file pointer, so it is put back at the next
                        // name record.
                        fontFile.seek( filePointer );
                        break;
                    }
                    default:
                        // Other name IDs skip the length and offset fields, so the pointer lands
                        // on the next record.
                        skip( 2 * 2 ); // skip byte length and string offset
                }
            }
        } catch( Throwable e ) {
            // Errors are logged, and the names gathered so far are still stored below.
            BaseUtils.error( "by reading font names:" );
            BaseUtils.printStackTrace( e );
        }
        addMissingNames();
        // Positions stored by recordName stay valid because addMissingNames only appends to the
        // full-name list.
        familyNames[index] = familyNameList.toArray();
        fullNames[index] = fullNameList.toArray();
        trimNames( 0 );
    }

    /**
     * Fügt alle Namen aus {@code familyNameList} in der fullnameList ein, sofern es noch nicht eingetragen ist.
     */
    private void addMissingNames() {
        // Each family name not found as a substring of any full name is appended to the full
        // names. For example, families "Foo" and "Bar" with full names ["Foo Bold"] append only
        // "Bar".
        int s = familyNameList.size();
        if( s == 0 ) {
            return;
        }
        for( int j = 0; j < s; j++ ) {
            String name = familyNameList.elementAt( j );
            int i = 0;
            while( (i < fullNameList.size()) && (fullNameList.elementAt( i ).indexOf( name ) == -1) ) {
                i++;
            }
            if( i == fullNameList.size() ) {
                addFullName( name );
            }
        }
    }

    /**
     * Truncates both scratch lists to n entries; callers pass 0 to empty them.
     */
    private void trimNames( int n ) {
        familyNameList.setSize( n );
        fullNameList.setSize( n );
    }

    private void addFullName( String name ) {
        fullNameList.addElement( name );
    }

    /**
     * Each 16-byte directory entry holds a 4-byte tag, checksum, offset and length, read with
     * absolute seeks; the first entry starts at the given offset.
     */
    private void readTableDirectory( int offset, int tableCount, int index ) throws UnsupportedOperationException {
        tableOffsets[index] = new int[tableCount];
        tableChecksums[index] = new int[tableCount];
        tableLengths[index] = new int[tableCount];
        tableTags[index] = new String[tableCount];
        for( int i = 0; i < tableCount; i++ ) {
            if( i > 0 ) {
                offset += 16;
            }
            String tableTag = readAscii( offset, 4 );
            tableTags[index][i] = tableTag;
            // Tags are compared case-sensitively as 4-character strings, including the trailing
            // space in "cvt ". If a tag appears twice, the later entry wins.
            if( tableTag.equals( "cmap" ) ) {
                cmapIndexes[index] = i;
            } else if( tableTag.equals( "head" ) ) {
                headIndexes[index] = i;
            } else if( tableTag.equals( "hhea" ) ) {
                hheaIndexes[index] = i;
            } else if( tableTag.equals( "hmtx" ) ) {
                hmtxIndexes[index] = i;
            } else if( tableTag.equals( "maxp" ) ) {
                maxpIndexes[index] = i;
            } else if( tableTag.equals( "name" ) ) {
                nameIndexes[index] = i;
            } else if( tableTag.equals( "OS/2" ) ) {
                os2Indexes[index] = i;
            } else if( tableTag.equals( "post" ) ) {
                postIndexes[index] = i;
            } else if( tableTag.equals( "cvt " ) ) {
                cvtIndexes[index] = i;
            } else if( tableTag.equals( "fpgm" ) ) {
                fpgmIndexes[index] = i;
            } else if( tableTag.equals( "glyf" ) ) {
                glyfIndexes[index] = i;
            } else if( tableTag.equals( "loca" ) ) {
                locaIndexes[index] = i;
            } else if( tableTag.equals( "prep" ) ) {
                prepIndexes[index] = i;
            } else if( tableTag.equals( "kern" ) ) {
                kernIndexes[index] = i;
            } else if( "CFF".equals( tableTag ) ) {
                throw new UnsupportedOperationException( "Embedded fonts with Compact Font Format is not supported " );
            }
            tableChecksums[index][i] = readIntAt( offset + 4 );
            tableOffsets[index][i] = readIntAt( offset + 8 );
            tableLengths[index][i] = readIntAt( offset + 12 );
        }
        // Copies the per-tag positions into one row in a fixed order; entries stay -1 for absent
        // tables.
        tableIndexes[index][0] = cmapIndexes[index];
        tableIndexes[index][1] = cvtIndexes[index];
        tableIndexes[index][2] = fpgmIndexes[index];
        tableIndexes[index][3] = glyfIndexes[index];
        tableIndexes[index][4] = headIndexes[index];
        tableIndexes[index][5] = hheaIndexes[index];
        tableIndexes[index][6] = hmtxIndexes[index];
        tableIndexes[index][7] = locaIndexes[index];
        tableIndexes[index][8] = maxpIndexes[index];
        tableIndexes[index][9] = prepIndexes[index];
        tableIndexes[index][10] = nameIndexes[index];
        tableIndexes[index][11] = postIndexes[index];
        tableIndexes[index][12] = os2Indexes[index];
    }

    /**
     * Seeks and reads a big-endian 32-bit value. Any failure is printed and turned into a
     * RuntimeException with no message, which ends parsing of the file.
     */
    private int readIntAt( int offset ) {
        try {
            fontFile.seek( offset );
            return fontFile.readInt();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    /**
     * Like readIntAt, but reads an unsigned 16-bit value in the range 0 to 65535.
     */
    private int readUnsignedShortAt( int offset ) {
        try {
            fontFile.seek( offset );
            return fontFile.readUnsignedShort();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    /**
     * Reads one big-endian UTF-16 code unit at the given position.
     */
    private char readCharAt( int offset ) {
        try {
            fontFile.seek( offset );
            return fontFile.readChar();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    /**
     * Each byte maps to one character in ISO-8859-1, so a 4-byte tag gives a 4-character string. A
     * short read or any other error becomes a RuntimeException.
     */
    private String readAscii( int offset, int length ) {
        byte[] bytes = new byte[length];
        try {
            fontFile.seek( offset );
            int readBytes = fontFile.read( bytes, 0, length );
            if( readBytes < length ) {
                throw new RuntimeException( "unexpected end of font file" );
            } else {
                return new String( bytes, "ISO-8859-1" );
            }
        } catch( Exception e ) {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    /**
     * Reads length/2 code units with one seek each, so an odd trailing byte is dropped; for
     * example, length 9 gives 4 characters.
     */
    private String readUtf16( int offset, int length ) {
        StringBuilder sb = new StringBuilder();
        int numchars = length / 2;
        for( int i = 0; i < numchars; i++ ) {
            sb.append( readCharAt( offset ) );
            offset += 2; // 2 bytes in UTF-16 font
        }
        return sb.toString();
    }

    /**
     * Decodes a big-endian int from the header buffer, not the file. Masking with 255 stops sign
     * extension; for example, bytes 00 00 01 FF give 511.
     */
    private int readInt( int offset ) {
        return ((buffer[offset] & 255) << 24) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset + 2] & 255) << 8)
                | (buffer[offset + 3] & 255);
    }

    /**
     * Weight used to rank family names: platforms 0 and 1 give 4, platform 3 gives 6 for encoding
     * 0 and 8 for encoding 1, and everything else gives 0.
     */
    private int encodingByteLength( int platformID, int encodingID ) {
        int result = 0;
        switch( platformID ) {
            case 1: {
                result = 4;
            }
            break;
            case 0: {
                result = 4;
            }
            break;
            case 3: {
                if( encodingID == 0 ) {
                    result = 6;
                } else if( encodingID == 1 ) {
                    result = 8;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Blank names are logged and dropped.
     */
    private void recordName( int platformID, int encodingID, int languageID, int nameID, String name, int index ) {
        if( name.trim().length() == 0 ) {
            BaseUtils.error( "true type fonts: name not found" );
            return;
        }
        // 1033 is the Windows language ID for US English; locale matches count only for other IDs.
        boolean englishLangRequired = (languageID == 1033);
        boolean localeLangRequired =
                (!englishLangRequired && (localeIds != null) && localeIds.contains( languageID ));
        int encodingWeight = encodingByteLength( platformID, encodingID );
        StringList nameList = null;
        switch( nameID ) {
            case 1: { // Font Family name
                nameList = familyNameList;
                int pos = nameList.indexOf( name );
                if( pos == -1 ) {
                    pos = nameList.size();
                    nameList.addElement( name );
                }
                // An English record wins the primary choice on equal or higher weight, any other
                // record only on strictly higher weight. For example, a platform 1 record (4)
                // beats the initial -1, a later platform 3 encoding 1 English record (8) replaces
                // it, and a later non-English weight-8 record does not.
                if( ((englishLangRequired && (encodingWeight >= bestPrimaryWeight)) || (encodingWeight > bestPrimaryWeight)) ) {
                    primaryNameIndexes[index] = pos;
                    bestPrimaryWeight = encodingWeight;
                }
                // Among records in the default locale's languages, the latest one whose weight is
                // at least the best so far is kept.
                if( localeLangRequired && (encodingWeight >= bestTypoWeight) ) {
                    typoNameIndexes[index] = pos;
                    bestTypoWeight = encodingWeight;
                }
            }
            break;
            case 4: { // full font name
                nameList = fullNameList;
                // Full names are only collected; no preference among them is recorded.
                if( nameList.indexOf( name ) == -1 ) {
                    nameList.addElement( name );
                }
            }
            break;
            default: {
                // ignore other nameIDs
            }
            break;
        }
    }

    /**
     * Called after each face so one face's weights don't block the choices of the next.
     */
    private void resetNameWeights() {
        bestPrimaryWeight = -1;
        bestTypoWeight = -1;
    }

    /**
     * Read the font style (Bold/Italic) from the table OS2/fsSelection.
     */
    private void readOs2Style( int index ) {
        // An offset of -1 only logs a message and leaves styleFlags unchanged.
        int tableOffset = getTableOffsets()[index][getOs2Indexes()[index]];
        if( tableOffset == -1 ) {
            BaseUtils.info( "Table OS_2 not found" );
            return;
        }
        try {
            // 2 + 60 bytes put the pointer at byte 62 of the table, where the 16-bit selection
            // flags are read.
            fontFile.seek( tableOffset + 2 ); // skip version
            skip( 2 * 30 ); // skip up to fsSelection
            int fsSelection = fontFile.readUnsignedShort();
            boolean fontStyleIsItalic = (fsSelection & (1 << 0)) == (1 << 0);
            boolean fontStyleIsBold = (fsSelection & (1 << 5)) == (1 << 5);
            boolean fontStyleIsRegular = (fsSelection & (1 << 6)) == (1 << 6);
            // For example, flags 0x21 set italic and bold, giving styleFlags 3, while flags 0x41
            // set regular together with italic, so both are cleared and styleFlags stays 0.
            if( fontStyleIsRegular & (fontStyleIsItalic | fontStyleIsBold) ) {
                // Configuring a font style in fsSelection other than REGULAR(bit 6) with bit 0 (italic) or bit 5 (bold)
                // is undefined.
                BaseUtils.warning( "font  is bad defined" );

                fontStyleIsItalic = false;
                fontStyleIsBold = false;
            }
            // In the flags passed to FontFace2, bold is bit value 1 and italic is bit value 2.
            if( fontStyleIsBold ) {
                styleFlags |= 1;
            }
            if( fontStyleIsItalic ) {
                styleFlags |= 2;
            }
        } catch( IOException e ) {
            BaseUtils.error( "can not read font style" );
        }
    }

    /**
     * Ermittelt, ob die Schriftart eingebettet werden kann. Das Ergebnis wird je Index nur einmal ermittelt.
     *
     * @param index Die Nummer der font face
     * @return true wenn die Schriftart eingebettet werden kann, sonst false
     */
    private boolean loadEmbedding( int index ) {
        // The first call for a face computes and stores the result; later calls return it without
        // reading the file.
        if( embeddingChecked[index] ) {
            return embeddingResults[index];
        }
        embeddingChecked[index] = true;
        boolean embeddable = false;
        try {
            int cmapFlags = readCmapFlags( index );
            // only fonts with the OS/2 code page flag (bit value 4) are checked
            switch( cmapFlags ) {
                // Values 5, 6 and 7 each contain bit 4 plus at least one cmap bit, and only then
                // does GlyphSource read the file. Any other value, including 0, leaves the result
                // false.
                case 5:
                    embeddable = GlyphSource.readEmbeddable( this, index, fontFile );
                    break;
                case 6:
                case 7:
                    embeddable = GlyphSource.readEmbeddable( this, index, fontFile );
                    break;
                default:
                    break;
            }
        } catch( Exception e ) {
            // Any failure leaves the face non-embeddable, and that result is cached as well.
            BaseUtils.error( "font reading: " + e.getMessage() );
        }
        embeddingResults[index] = embeddable;
        return embeddable;
    }

    /**
     * Die Methode ermittelt die Position einer Tabelle in der Fontdatei. Wenn die Tabelle nicht gefunden wird oder
     * nicht vorhanden ist, wird eine Exception geworfen.
     *
     * @param index Die Schriftart
     * @param tableName Der Tabellenname
     * @return Die Position für den Beginn der Tabelle.
     * @throws IOException wenn die Tabelle nicht vorhanden ist
     * @throws IllegalArgumentException wenn keine Tabelle cmap oder OS/2 vorhanden ist
     */
    private int getTableOffset( int index, String tableName ) throws IOException, IllegalArgumentException {
        // -2 marks a table name this method doesn't handle; only "cmap" and "OS/2" are supported,
        // and -1 means the face has no such table.
        int tableIndex = -2;
        if( tableName.equals( "cmap" ) ) {
            tableIndex = getCmapIndexes()[index];
        } else if( tableName.equals( "OS/2" ) ) {
            tableIndex = getOs2Indexes()[index];
        }
        if( tableIndex == -2 ) {
            throw new IllegalArgumentException( "invalid table name: " + tableName );
        }
        if( tableIndex == -1 ) {
            throw new IllegalArgumentException( "invalid index of " + tableName );
        }
        if( getTableOffsets()[index][tableIndex] == -1 ) {
            throw new IOException( "Font tabel " + tableName + " not found" );
        } else {
            return getTableOffsets()[index][tableIndex];
        }
    }

    private int readCmapFlags( int index ) throws IOException {
        int result = 0;
        // Builds a bit set from the cmap encoding records: 2 for platform 0 with encoding 0 or 3,
        // 1 for platform 3 with encoding 0, and 4 when either was found and hasOs2EmbeddingFlag
        // agrees. For example, records (3,0) and (0,3) with a true OS/2 check give 7.
        int table_location = getTableOffset( index, "cmap" );
        fontFile.seek( table_location );
        int table_version = fontFile.readUnsignedShort();
        if( table_version != 0 ) {
            BaseUtils.info( "cmap version " + table_version );
        }
        int tables_number = fontFile.readUnsignedShort();
        // Unusual counts are only logged; all records are still read.
        if( (tables_number < 0) || (tables_number > 5) ) {
            BaseUtils.info( "tables_number=" + tables_number );
        }
        for( int i = 0; i < tables_number; i++ ) {
            int platformID = fontFile.readUnsignedShort();
            int encodingID = fontFile.readUnsignedShort();
            // Each encoding record is 8 bytes, and the 4-byte subtable offset is skipped.
            skip( 4 );
            switch( platformID ) {
                case 0: {
                    switch( encodingID ) {
                        case 0: {
                            result |= 2;
                        }
                        break;
                        case 3: {
                            result |= 2;
                        }
                        break;
                    }
                }
                break;
                case 3: {
                    switch( encodingID ) {
                        case 0: {
                            result |= 1;
                        }
                        break;
                    }
                }
                // Other platform IDs are ignored.
                break;
            }
        }
        // Bit 4 is never set on its own, so a result of exactly 4 can't occur.
        if( (result != 0) && hasOs2EmbeddingFlag( index ) ) {
            result |= 4;
        }

        return result;
    }

    private boolean hasOs2EmbeddingFlag( int index ) throws IOException {
        int table_location = getTableOffset( index, "OS/2" );
        fontFile.seek( table_location );
        // After the 2-byte version, skipping 38 + 10 + 28 bytes places the pointer at byte 78 of
        // the table.
        int version = fontFile.readUnsignedShort();
        skip( 38 );
        skip( 10 );
        skip( 28 );
        // A version 0 table returns true without reading further; otherwise the highest bit of the
        // 32-bit value at byte 78 decides.
        if( version > 0 ) {
            int flags = fontFile.readInt();
            return (flags & 0x80000000) != 0;
        }
        return true;
    }

    /**
     * The index counts only faces that were added, which skips directories without a cmap
     * subtable, so it may differ from the directory index.
     */
    FontFace2 getFace( int index ) {
        return faces.get( index );
    }

    /**
     * Turns a short skip at end of file into an IOException, so later reads don't use a wrong
     * position.
     */
    private void skip( int count ) throws IOException {
        int bytes = fontFile.skipBytes( count );
        if( bytes < count ) {
            throw new IOException( "expected longer font file" );
        }
    }

    /**
     * Die Methode liefert die unicodierange anhand des übergebenen index.
     *
     * @param index Die Nummer der font face
     * @return {@link UnicodeRanges}
     */
    UnicodeRanges getUnicodeRanges( int index ) {
        // Wraps the four OS/2 range words of the given face.
        return UnicodeRanges.fromArray( unicodeRanges[index] );
    }

    void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    String getFontPath() {
        return fontPath;
    }

    /**
     * Die Methode liefert die Fonts.
     *
     * @return Die Fonts der True Type Datei
     */
    String[][] getFullNames() {
        return fullNames;
    }

    /**
     * Die Methode liefert die Fontfamily.
     *
     * @return Die Fontfamilie
     */
    String[][] getFamilyNames() {
        return familyNames;
    }

    int[][] getTableIndexes() {
        return tableIndexes;
    }

    int[] getCmapIndexes() {
        return cmapIndexes;
    }

    int[] getHeadIndexes() {
        return headIndexes;
    }

    int[] getHheaIndexes() {
        return hheaIndexes;
    }

    int[] getHmtxIndexes() {
        return hmtxIndexes;
    }

    int[] getMaxpIndexes() {
        return maxpIndexes;
    }

    int[] getOs2Indexes() {
        return os2Indexes;
    }

    int[] getPostIndexes() {
        return postIndexes;
    }

    int[] getGlyfIndexes() {
        return glyfIndexes;
    }

    int[] getLocaIndexes() {
        return locaIndexes;
    }

    int[][] getTableOffsets() {
        return tableOffsets;
    }

    int[][] getTableLengths() {
        return tableLengths;
    }

    int[][] getTableChecksums() {
        return tableChecksums;
    }

    String[][] getTableTags() {
        return tableTags;
    }

    /**
     * Records every encoding record of the face's cmap table in its CmapTableSet. The face counts
     * only if the set yields a subtable; zero records or a read error return false, and initFaces
     * then drops the face.
     */
    private boolean readCmapSubtables( int index ) {
        try {
            int tableLocation = getTableOffsets()[index][getCmapIndexes()[index]];
            fontFile.seek( tableLocation );
            int version = fontFile.readUnsignedShort();
            if( version != 0 ) {
                BaseUtils.info( "cmap version " + version );
            }
            int numberOfTables = fontFile.readUnsignedShort();
            if( numberOfTables == 0 ) {
                BaseUtils.info( "no cmap subtables found" );
                return false;
            }
            for( int i = 0; i < numberOfTables; i++ ) {
                int platformId = fontFile.readUnsignedShort();
                int encodingId = fontFile.readUnsignedShort();
                // The subtable offset is stored as read, relative to the start of the cmap table.
                int offset = fontFile.readInt();
                cmapTables[index].addSubtable( platformId, encodingId, offset );
            }

            return cmapTables[index].getSubtable() != null;
        } catch( IOException e ) {
            BaseUtils.error( e );
            return false;
        }
    }

    /**
     * Returns the best fit cmap table for the given font file.
     *
     * @param index The number of the font face to get the cmap table for, must be between 0 and the number of
     *            fonffaces of that file
     * @return The cmap table
     */
    public XmlWriter getCmapTable( int index ) {
        // Uses only the in-memory set filled during construction, so it doesn't need the closed
        // file.
        return cmapTables[index].getSubtable();
    }
}
