package com.inet.report.pool;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.FontFamily;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Reads the faces of a TrueType font file or a TrueType collection (TTC).
 */
public class FontCollection {

    /** contains the string "ttcf". If matching the first 4 bytes of a file this can be a True types collection */
    private static final byte[] ttcSignature = BaseUtils.toBytes( "ttcf" );

    /** full path name of the font file */
    String fontPath;

    /** the faces read from the file */
    private FontRequest[] fontFaces;

    /** array[face][index] family names of all faces */
    private String[][] familyNames;

    /** array[face][index] full names of all faces */
    String[][] restrictedNames;

    /** Contains all font famliynames in TTF */
    private StringList familyNameList = new StringList();

    /** Contains all style names in TTF */
    private StringList styleNameList = new StringList();

    /**
     * Contains all full names in TTF
     **/
    private StringList fullNameList = new StringList();

    /** Contains all post script names in TTF */
    private StringList postScriptNameList = new StringList();

    /** an array of [face] contains embeddable of a font */
    private boolean[] embeddable;

    /** location in file of the current face */
    private int fontOffset;

    /** offsets of all faces in the TTC */
    private int[] collectionOffsets;

    /** number of font faces in the file */
    private int faceCount = 1;

    /** True, if the fontPath is a TTC */
    private boolean isCollection = false;

    private RandomAccessFile fontFile = null; // aktuelle datei

    private byte[] readBuffer = new byte[1024]; // lesepuffer

    /**
     * The map is indexed as [face][slot] and gives the position in the per-face table arrays, or
     * -1 when the table is missing.
     */
    int[][] tableIndexMap; // Konversionsfeld

    int[] cmapIndex; // Feld der Indices
    int[] headIndex;
    int[] hheaIndex;
    int[] hmtxIndex;
    int[] maxpIndex;
    int[] nameIndex;
    int[] os2Index;
    int[] postIndex;
    int[] cvtIndex;
    int[] fpgmIndex;
    int[] glyfIndex;
    int[] locaIndex;
    int[] prepIndex;
    int[] kernIndex;
    /**
     * The offsets, lengths and checksums are indexed as [face][table], in the order of the table
     * directory.
     */
    int[][] tableOffsets; // feld der table offsets
    int[][] tableLengths;
    int[][] tableChecksums;

    String[][] tableNames;

    private int[] regularNameIndex; // Feld der Indices auf den Fontnamen

    private int bestRegularScore = -1; // The highest score for an English TTF name

    private int[] localNameIndex; // Feld der Indices auf den Schriftartnamen
    // für Default-Sprache.

    private int bestLocalScore = -1; // The highest score for a TTF name in the default language

    /**
     * This is computed once from the default locale when the class loads. Later locale changes are
     * not seen.
     */
    private static IntList localeLanguageIds = LocaleCodes.getLcids( Locale.getDefault() );

    /**
     * The style flags are shared by all faces: bit 1 is bold and bit 2 is italic.
     */
    private int styleFlags;

    /**
     * call the constructor
     * @param fontName the path of the font file
     * @return the faces of the font file
     */
    static FontRequest[] loadFontFaces( String fontName ) {
        return new FontCollection( fontName ).fontFaces;
    }

    /**
     * read a collection of MS-Cype-Fonts, close the file and build the array of FontRequest.
     */
    FontCollection( String fontName ) {
        fontPath = fontName;
        // When readHeader returns false, no face is built and fontFaces stays null, so
        // loadFontFaces returns null.
        if( readHeader() ) {

            buildFaces();
        }
        try {
            fontFile.close();
            fontFile = null;
        } catch( Throwable t ) {
        }
    }

    /**
     * Builds the faces from the data read from the font file.
     */
    private void buildFaces() {
        int off1 = 0;
        for( int i = 0; i < faceCount; i++ ) {
            if( !embeddable[i] ) {
                off1++;
            }
        }
        fontFaces = new FontRequest[faceCount];
        int n = 0;
        for( int i = 0; i < faceCount; i++ ) {
            // restrictedNames[i] stays null when the face had no name table offset, so it is
            // checked before its first name is logged.
            if( !embeddable[i] && restrictedNames != null && restrictedNames.length != 0 && i < restrictedNames.length
                    && restrictedNames[i] != null && restrictedNames[i].length != 0 ) {
                BaseUtils.logInfo( "font " + restrictedNames[i][0] + " is not licensed for embedding" );
            }
            // A value of -1 means no family name was recorded for this face, and index 0 is used
            // instead.
            int nameIndex = (regularNameIndex[i] != -1) ? regularNameIndex[i] : 0;
            String lname = familyNames[i][nameIndex];
            // This stays null when no family name matched a language of the default locale.
            String lname2 = (localNameIndex[i] != -1) ? familyNames[i][localNameIndex[i]] : null;
    
            FontFamily family = new FontFamily( lname2, lname );
            if( embeddable[i] ) {
                family.setEmbedded( true );
            }
    
            styleFlags = 0;
            readOs2Flags( i );
            fontFaces[n] = new FontRequest( family, styleFlags, restrictedNames[i], this, i, familyNames[i] );
            // Only collections have offsets. Each face is limited by the start of the next one, so
            // with offsets {12, 4000, 9000} face 0 ends at 4000, face 1 ends at 9000, and face 2
            // has no limit.
            if( collectionOffsets != null ) {
                fontFaces[n].setTableIndex( collectionOffsets[i] );
                if( i < faceCount - 1 ) {
                    fontFaces[n].setLimit( collectionOffsets[i + 1] );
                }
            }
            // n always equals i here, because every face gets a slot.
            fontFaces[n].setForceEmbed( loadFontDetails( n ) );
            n++;
        }
    }

    /**
     * @return true if we can use the font
     */
    private boolean readHeader() {
        int pos = 0;
        int headerLength = 0;
        try {
            fontFile = new RandomAccessFile( fontPath, "r" ); // oeffnet die datei
            // Only the first 1024 bytes are kept in readBuffer, and TTC directory offsets are
            // later read from this buffer alone. That caps a collection at (1024 - 12) / 4 = 253
            // faces.
            headerLength = fontFile.read( readBuffer, 0, readBuffer.length ); // read as much as possible
            if( headerLength < 32 ) {
                BaseUtils.logError( "font size < 32" );
                return false;
            }
        } catch( Throwable t ) {
            // The cause is only logged, and the thrown exception carries no cause. Closing may
            // fail when the open itself failed, and that error is swallowed.
            BaseUtils.printStackTrace( t );
            try {
                fontFile.close();
            } catch( Throwable t1 ) {
            }
            throw new RuntimeException();
        }
        // A collection is detected only by the ".ttc" extension. A .ttc file without the "ttcf"
        // tag throws an exception. A collection file with another extension is read as a single
        // font and then fails the version check.
        if( fontPath.toLowerCase().endsWith( ".ttc" ) ) {
            isCollection = true;
            if( !PageLayout2.matchTag( readBuffer, 0, ttcSignature, true ) ) {
                throw new RuntimeException( "invalid ttc file name " );
            }
            // The 4-byte tag and the 4-byte version are skipped. The face count sits at byte 8,
            // and the per-face offsets start at byte 12.
            pos = 8;
            faceCount = readHeaderInt( pos );
            pos = pos + 4;
            // The count is checked against the bytes actually buffered so that readHeaderInt never
            // reads past the valid header data. For example, a 40 byte file allows at most (40 -
            // 12) / 4 = 7 faces.
            if( faceCount < 1 || faceCount > (headerLength - pos) / 4 ) {
                throw new RuntimeException( "invalid ttc directory count: " + faceCount );
            }
            collectionOffsets = new int[faceCount];
        }
        int subFileOffset = pos;
        tableOffsets = new int[faceCount][];
        tableLengths = new int[faceCount][];
        tableChecksums = new int[faceCount][];
        tableNames = new String[faceCount][];
        cmapIndex = new int[faceCount];
        headIndex = new int[faceCount];
        hheaIndex = new int[faceCount];
        hmtxIndex = new int[faceCount];
        maxpIndex = new int[faceCount];
        nameIndex = new int[faceCount];
        os2Index = new int[faceCount];
        postIndex = new int[faceCount];
        cvtIndex = new int[faceCount];
        fpgmIndex = new int[faceCount];
        glyfIndex = new int[faceCount];
        locaIndex = new int[faceCount];
        prepIndex = new int[faceCount];
        kernIndex = new int[faceCount];
        tableIndexMap = new int[faceCount][TrueTypeSubset.FULL_TABLE_NAMES.length];
        embeddable = new boolean[faceCount]; // gesamtarray von booleans
        familyNames = new String[faceCount][]; // gesamtarray von strings
        restrictedNames = new String[faceCount][]; // gesamtarray von strings
        regularNameIndex = new int[faceCount];
        // localNameIndex wird mit -1 vorbelegt
        localNameIndex = new int[faceCount];
        for( int i = 0; i < faceCount; i++ ) {
            regularNameIndex[i] = -1;
            localNameIndex[i] = -1;
        }
        for( int subFaceIndex = 0; subFaceIndex < faceCount; subFaceIndex++ ) {
            // This value may need set before anything else is read.
            cmapIndex[subFaceIndex] = -1; // muss vor dem Namenlesen gesetzt sein
            headIndex[subFaceIndex] = -1;
            hheaIndex[subFaceIndex] = -1;
            hmtxIndex[subFaceIndex] = -1;
            maxpIndex[subFaceIndex] = -1;
            nameIndex[subFaceIndex] = -1;
            os2Index[subFaceIndex] = -1;
            postIndex[subFaceIndex] = -1;
            cvtIndex[subFaceIndex] = -1;
            fpgmIndex[subFaceIndex] = -1;
            glyfIndex[subFaceIndex] = -1;
            locaIndex[subFaceIndex] = -1;
            prepIndex[subFaceIndex] = -1;
            kernIndex[subFaceIndex] = -1;
    
            if( isCollection ) {
                // Each face offset is read from the buffer at 12 + 4 * i. fontOffset has to be set
                // before the version read that follows. For a single font it stays 0.
                collectionOffsets[subFaceIndex] = fontOffset = readHeaderInt( subFileOffset + subFaceIndex * 4 );
            }
            pos = fontOffset; // fontOffset must be read before readInt32At()/readUInt16At()/readChar() call
            int ttfVersion = readInt32At( pos );
            // Only the version 0x00010000 is accepted. One bad face in a collection makes the
            // whole file return false, and no face is built.
            if( ttfVersion != 0x00010000 ) {
                String infoStr = "invalid ttf version " + ttfVersion;
                if( fontPath.length() != 0 ) {
                    infoStr += "  in font " + fontPath;
                }
                BaseUtils.logInfo( infoStr );
                return false;
            }
            pos = pos + 4;
            int numTables = readUInt16At( pos );
            // This skips numTables, searchRange, entrySelector and rangeShift (2 + 6 bytes), so
            // the table records start 12 bytes into the face.
            pos = pos + 8;
    
            readTableDirectory( pos, numTables, subFaceIndex );
    
            // isEmbeddable throws when there is no OS/2 table, so such a file loads no face at
            // all.
            embeddable[subFaceIndex] = isEmbeddable( subFaceIndex );
            // Naming table contains the font names
            readNameTable( subFaceIndex );
            // Reset best scores so the next font has a fair chance
            resetBestScores();
        }
    
        // Style flags are read again for each face when the faces are built.
        readOs2Flags( 0 );
    
        // The name lists are needed only while the faces are read. After this point readNameTable
        // would fail on them.
        familyNameList = null;
        styleNameList = null;
        fullNameList = null;
    
        postScriptNameList = null;
        return true; // dieser shcritt ist vorbei, aber nicht geschlossen
    }

    /**
     * Returns the embedding rights of a font.
     * @param subFaceIndex the font number
     * @return true if the font can be embedded.
     * @throws RuntimeException in case the OS/2 table can not be found.
     */
    private boolean isEmbeddable( int subFaceIndex ) {
        int tableIndex = os2Index[subFaceIndex];
        if( tableIndex != -1 ) {
            int tableOffset = tableOffsets[subFaceIndex][tableIndex];
            if( tableOffset != -1 ) {
                try {
                    // The fsType field sits 8 bytes into the OS/2 table. Only a value of exactly 2
                    // counts as not embeddable, and any other value is treated as embeddable.
                    fontFile.seek( tableOffset + 8 );
                    if( fontFile.readShort() == 0x02 ) {
                        return false; // most restrictive for embedding
                    }
                    return true;
                } catch( Throwable t ) {
                    BaseUtils.logInfo( "ca not resolve permission for embedding:" );
                    BaseUtils.printStackTrace( t );
                }
            } else {
                throw new RuntimeException( "Table OS/2 not found" );
            }
        } else {
            throw new RuntimeException( "Table OS/2 not found" );
        }
        // This line is reached only when reading fsType failed.
        return false;
    }

    /**
     * Reads the name table of a font.
     *
     * @param subFaceIndex the font number
     */
    private void readNameTable( int subFaceIndex ) {
        int tableIndex = nameIndex[subFaceIndex];
        int tableOffset = tableOffsets[subFaceIndex][tableIndex];
        // We now step through the name table: all the information about the font
        // names
        if( tableOffset == -1 ) {
            BaseUtils.logInfo( "Table name not found" );
        } else {
            resetNameLists( 0 );
            int k = 0;
            int nameCount = 0;
            try {
                // Skipping 2 bytes passes the format field, so the record count and the string
                // storage offset follow directly.
                fontFile.seek( tableOffset + 2 );
                nameCount = fontFile.readUnsignedShort();
                int storageStart = fontFile.readUnsignedShort();
                // When the count is outside 1..1000, each name list is given one empty name, so
                // later indexing with [0] still works.
                if( nameCount < 1 || nameCount > 1000 ) {
                    BaseUtils.logError( "invalid names number " + nameCount + " in font " + subFaceIndex );
                    familyNames[subFaceIndex] = new String[1];
                    familyNames[subFaceIndex][0] = "";
                    restrictedNames[subFaceIndex] = new String[1];
                    restrictedNames[subFaceIndex][0] = "";
                    return;
                }
                long filePos = 0;
                String name = null;
    
                for( k = 0; k < nameCount; ++k ) {
                    // Get the platform number.
                    int platformID = fontFile.readUnsignedShort();
                    // Get the encoding code number.
                    int platformEncoding = fontFile.readUnsignedShort();
                    // Get the language code.
                    int languageID = fontFile.readUnsignedShort();
                    // Get the Font Name ID number.
                    int nameID = fontFile.readUnsignedShort();
                    switch( nameID ) {
                    // If this key is one of this then we want to extract the
                    // string from this file. Otherwise we skip Content Lenght or
                    // content offset.
                    case 1: //Family Name String
                    case 4: {
                        // Full Name String.
                        int length = fontFile.readUnsignedShort();
                        int offset = fontFile.readUnsignedShort();
                        // The position after this record is remembered because reading the string
                        // seeks elsewhere. The seek back at the end of this case continues with
                        // the next 12-byte record.
                        filePos = fontFile.getFilePointer();
    
                        int pos = tableOffset + storageStart + offset;
                        name = "";
                        // Platforms 0 and 3 and ISO 10646 (2,1) store UTF-16BE text. All other
                        // platforms are read as one byte per character.
                        if( platformID == 0 || platformID == 3 || (platformID == 2 && platformEncoding == 1) ) {
                            name = readUtf16String( pos, length );
                        } else {
                            name = readString( pos, length );
                        }
    
                        recordName( platformID, platformEncoding, languageID, nameID, name, subFaceIndex );
                        fontFile.seek( filePos );
                        break;
                    }
                    case 2: //Font Sub_Family
                    case 6: //PostScriptName String
                        // If this key is one of this then we want to skip its
                        // values Content Length and Content Offset.
                    default:
                        // Skip the next two WORDS.
                        skipFully( 4 );
                        break;
                    }
                }
            } catch( Throwable t ) {
                // A read error stops the loop, but the names recorded so far are still stored for
                // this face.
                BaseUtils.logError( "by reading font names:" );
                BaseUtils.printStackTrace( t );
    
            }
            dropDuplicateNames();
            familyNames[subFaceIndex] = familyNameList.toArray();
            restrictedNames[subFaceIndex] = fullNameList.toArray();
            // The lists are emptied so that the next face starts without names from this one.
            resetNameLists( 0 );
        }
    }

    /**
     * Adds the family variants for every family name that is not part of any full name.
     */
    private void dropDuplicateNames() {
        int fcount = familyNameList.size();
        if( fcount == 0 ) {
            return;
        }
        for( int i = 0; i < fcount; i++ ) {
            String fname = familyNameList.elementAt( i );
            int j = 0;
            // This is a substring test, so the family "Arial" counts as contained in the full name
            // "Arial Bold".
            while( j < fullNameList.size() && fullNameList.elementAt( j ).indexOf( fname ) == -1 ) {
                j++;
            }
            if( j == fullNameList.size() ) {
                addFamilyVariants( fname );
            }
        }
    }

    /**
     * Sets the size of the family name list and the full name list.
     * @param psize the new size
     */
    private void resetNameLists( int psize ) {
        familyNameList.setSize( psize );
        fullNameList.setSize( psize );
    }

    /**
     * Add all combinations of Family + Style(String) to the list of names of the font.
     * @param fontName the font name
     */
    private void addFamilyVariants( String fontName ) {
        // Name is family
        int acount = 0;
        int n = styleNameList.size();
        // n is taken before the loop, so the variant names appended during the loop are not
        // visited again.
        for( int j = 0; j < n; j++ ) {
            String name = styleNameList.elementAt( j );
            if( name == null || name.trim().length() == 0 ) {
                continue;
            } else if( !name.toLowerCase().equals( "regular" ) ) {
                name = fontName + " " + name;
                styleNameList.addElement( name );
                acount++;
            }
        }
        if( acount == 0 ) {
            // A family name that is contained in no full name and has no non-regular style is
            // added as a full name of its own.
            fullNameList.addElement( fontName );
        }
    }

    /**
     * The table directory contains the locations of all of the tables within the file. This function reads the table
     * directory and extracts the location of all of the interesting tables.
     *
     * @param pos position in the file.
     * @param tableCount the number of tables.
     * @param subFaceIndex the font number
     */
    private void readTableDirectory( int pos, int tableCount, int subFaceIndex ) {
        tableOffsets[subFaceIndex] = new int[tableCount];
        tableLengths[subFaceIndex] = new int[tableCount];
        tableChecksums[subFaceIndex] = new int[tableCount];
        tableNames[subFaceIndex] = new String[tableCount];
        for( int k = 0; k < tableCount; ++k ) {
            if( k > 0 ) {
                // Each table record is 16 bytes: tag, checksum, offset, length.
                pos = pos + 16;
            }
            // Tags are compared exactly, including the trailing space of "cvt ".
            String tableName = readString( pos, 4 );
            tableNames[subFaceIndex][k] = tableName;
            if( tableName.equals( "cmap" ) ) {
                cmapIndex[subFaceIndex] = k;
            } else if( tableName.equals( "head" ) ) {
                headIndex[subFaceIndex] = k;
            } else if( tableName.equals( "hhea" ) ) {
                hheaIndex[subFaceIndex] = k;
            } else if( tableName.equals( "hmtx" ) ) {
                hmtxIndex[subFaceIndex] = k;
            } else if( tableName.equals( "maxp" ) ) {
                maxpIndex[subFaceIndex] = k;
            } else if( tableName.equals( "name" ) ) {
                nameIndex[subFaceIndex] = k;
            } else if( tableName.equals( "OS/2" ) ) {
                os2Index[subFaceIndex] = k;
            } else if( tableName.equals( "post" ) ) {
                postIndex[subFaceIndex] = k;
            } else if( tableName.equals( "cvt " ) ) {
                cvtIndex[subFaceIndex] = k;
            } else if( tableName.equals( "fpgm" ) ) {
                fpgmIndex[subFaceIndex] = k;
            } else if( tableName.equals( "glyf" ) ) {
                glyfIndex[subFaceIndex] = k;
            } else if( tableName.equals( "loca" ) ) {
                locaIndex[subFaceIndex] = k;
            } else if( tableName.equals( "prep" ) ) {
                prepIndex[subFaceIndex] = k;
            } else if( tableName.equals( "kern" ) ) {
                kernIndex[subFaceIndex] = k;
            }
            tableChecksums[subFaceIndex][k] = readInt32At( pos + 4 );
            tableOffsets[subFaceIndex][k] = readInt32At( pos + 8 );
            tableLengths[subFaceIndex][k] = readInt32At( pos + 12 );
        }
        // The map gets fixed slots per table. A table that is missing from the directory maps to
        // -1.
        tableIndexMap[subFaceIndex][0] = cmapIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][1] = cvtIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][2] = fpgmIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][3] = glyfIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][4] = headIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][5] = hheaIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][6] = hmtxIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][7] = locaIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][8] = maxpIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][9] = prepIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][10] = nameIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][11] = postIndex[subFaceIndex];
        tableIndexMap[subFaceIndex][12] = os2Index[subFaceIndex];
    }

    /**
     * Reads a 32-bit integer from the file.
     *
     * @param startPos The position in the file to start.
     * @return A 32-bit integer.
     */
    private int readInt32At( int startPos ) {
        try {
            fontFile.seek( startPos );
            // readInt is big-endian, which matches TrueType byte order. Any failure becomes a
            // RuntimeException without a cause.
            return fontFile.readInt();
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException();
        }
    }

    /**
     * Reads a 16-bit unsigned integer from the file.
     *
     * @param startPos The position in the file to start.
     * @return A 16-bit unsigned integer.
     */
    private int readUInt16At( int startPos ) {
        try {
            fontFile.seek( startPos );
            return fontFile.readUnsignedShort();
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException();
        }
    }

    /**
     * Reads a 16-bit character from the file.
     *
     * @param startPos The position in the file to start.
     * @return A 16-bit character.
     */
    private char readCharAt( int startPos ) {
        try {
            fontFile.seek( startPos );
            // readChar reads two bytes big-endian, which matches one UTF-16BE code unit.
            return fontFile.readChar();
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException();
        }
    }

    /**
     * Read an ISO-8859-1 string from the file.
     *
     * @param startPos The start position of the string.
     * @param size The number of bytes of the string.
     * @return The String.
     */
    private String readString( int startPos, int size ) {
        byte[] buf = new byte[size];
        try {
            fontFile.seek( startPos );
            // read the string
            if( fontFile.read( buf, 0, buf.length ) < buf.length ) {
                throw new RuntimeException( "unexpected end of font file" );
            }
            return new String( buf, "ISO-8859-1" );
        } catch( Exception e ) {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    /**
     * Read a UTF-16 string from the file, one character after the other.
     *
     * @param startPos The start position of the string.
     * @param size The number of bytes of the string.
     * @return The String.
     */
    private String readUtf16String( int startPos, int size ) {
        StringBuffer sb = new StringBuffer();
        // An odd byte count drops the last byte, so a length of 7 yields 3 characters.
        int len = size / 2;
        for( int k = 0; k < len; ++k ) {
            sb.append( readCharAt( startPos ) );
            startPos += 2;
        }
        return sb.toString();
    }

    /**
     * Reads a 32-bit integer from the read buffer.
     *
     * @param offset The offset in the buffer to start.
     * @return A 32-bit integer.
     */
    private int readHeaderInt( int offset ) {
        // The value is read big-endian from the buffer. For example, the bytes 00 00 00 02 give 2.
        return ((readBuffer[offset] & 0xff) << 24) | ((readBuffer[offset + 1] & 0xff) << 16)
                | ((readBuffer[offset + 2] & 0xff) << 8) | (readBuffer[offset + 3] & 0xff);
    }

    /**
     * Returns a score indicating how likely the name of this encoding is to be the best representation of a font name .
     * Higher values indicate that this name is more preferred.
     * @param platformID the id of the platform (Microsoft, Machintoch u. s. w.)
     * @param platformEncoding the encoding id
     * @return the score for this font encoding.
     */
    private int nameScore( int platformID, int platformEncoding ) {
        // Scores are Windows Unicode (3,1) 8, Windows symbol (3,0) 6, Unicode and Macintosh 4, and
        // 0 for all others. Every score is at least 0, so the first family name always beats the
        // reset value -1.
        int encodingScore;
        switch( platformID ) {
        case 0:
        case 1:
            encodingScore = 4;
            break;
        case 3: {
            if( platformEncoding == 0 ) {
                encodingScore = 6;
            } else if( platformEncoding == 1 ) {
                encodingScore = 8;
            } else {
                encodingScore = 0;
            }
            break;
        }
        default:
            encodingScore = 0;
            break;
        }
        return encodingScore;
    }

    /**
     * Records a family or full name of a face.
     * @param platformID the platform id
     * @param platformEncoding the encoding id
     * @param languageID the language id
     * @param nameID the name id
     * @param name the name
     * @param subFaceIndex the font number
     */
    private void recordName( int platformID, int platformEncoding, int languageID, int nameID, String name,
            int subFaceIndex ) {
        if( name.trim().length() == 0 ) {
            BaseUtils.logError( "true type fonts: name not found" );
            return;
        }
        boolean isEnglish = (languageID == 0x0409); // Use this local first
        // English names are never taken as the local name, even for an English default locale.
        boolean useLocale = !isEnglish && localeLanguageIds != null && localeLanguageIds.contains( languageID );
        int index = -1;
        int score = nameScore( platformID, platformEncoding );
        switch( nameID ) {
        case 1: { // Family
            // Add the name if it is not yet known
            StringList names = familyNameList;
            // Family names are kept unique, and the index points to the existing entry when a name
            // repeats.
            index = names.indexOf( name );
            if( index == -1 ) {
                names.addElement( name );
                index = names.size() - 1;
            }
            // English wins ties, while other languages need a strictly higher score. For example,
            // Mac English (4) is replaced by Windows German (8), which is in turn replaced by
            // Windows English (8).
            if( (isEnglish && score >= bestRegularScore) || score > bestRegularScore ) {
                regularNameIndex[subFaceIndex] = index;
                bestRegularScore = score;
            }
            // Among local names, a later record with an equal score wins.
            if( useLocale && score >= bestLocalScore ) {
                localNameIndex[subFaceIndex] = index;
                bestLocalScore = score;
            }
            break;
        }

        case 4: { // Full
            StringList names = fullNameList;
            if( names.indexOf( name ) == -1 ) {
                names.addElement( name );
            }
            break;
        }
        default:
            return;
        }
    }

    /**
     * Reset the best scores so the search can begin again.
     */
    private void resetBestScores() {
        // -1 is below every score, so the first name of the next face is always accepted.
        bestRegularScore = -1;
        bestLocalScore = -1;
    }

    /**
     * Sets the style flags of the font from the OS/2 table.
     * @param subFaceIndex the index of the sub face.
     */
    private void readOs2Flags( int subFaceIndex ) {
        int tableIndex = os2Index[subFaceIndex];
        int tableOffset = tableOffsets[subFaceIndex][tableIndex];
        if( tableOffset == -1 ) {
            BaseUtils.logInfo( "Table OS_2 not found" );
            return;
        }
        try {
            fontFile.seek( tableOffset + 2 );
            // 2 + 60 bytes reach fsSelection at offset 62 of OS/2. Bit 0 is italic, bit 5 bold and
            // bit 6 regular.
            skipFully( 60 );

            int fsSelection = fontFile.readUnsignedShort();
            boolean italic = (fsSelection & 1) == 1;
            boolean bold = (fsSelection >> 5 & 1) == 1;
            boolean regular = (fsSelection >> 6 & 1) == 1;
            // The regular bit together with italic or bold is contradictory, so both italic and
            // bold are cleared.
            if( regular && (italic || bold) ) {
                BaseUtils.logWarn( "font  is bad defined" ); //$NON-NLS-1$
                italic = bold = false;
            }
            if( bold ) {
                // Bit 1 of styleFlags marks bold and bit 2 marks italic.
                styleFlags |= 1;
            }
            if( italic ) {
                styleFlags |= 2;
            }
        } catch( java.io.IOException e ) {
            BaseUtils.logError( "can not read font style" );
        }
    }

    /**
     * Reads the font details if the cmap flags of the face allow it.
     * @param subFaceIndex the font number
     * @return the result of reading the font details
     **/
    private boolean loadFontDetails( int subFaceIndex ) {
            boolean result = false;
    
            try {
                int readCmapFontCharset = readCmapFlags( subFaceIndex );
                switch( readCmapFontCharset ) {
                // Only 5 (3,0 + symbol) and 7 (3,0 + 0,0 + symbol) are read in detail. For
                // example, 1 | 4 = 5. Any other combination leaves force-embed false.
                case 5:
                case 7:
                    result = TrueTypeFont.readTrueTypeFont( this, subFaceIndex, fontFile );
                    break;
                default:
                    break;
                }
            } catch( Exception e ) {
                // A missing cmap or OS/2 table ends up here, and the face keeps force-embed false.
                BaseUtils.logError( "font reading: " + e.getMessage() );
            }
        return result;
    }

    /**
     * @param subFaceIndex the font number
     * @param tableName "cmap" or "OS/2"
     * @return the offset to the table
     * @throws RuntimeException if the table is not found
     */
    private int findTableOffset( int subFaceIndex, String tableName ) {
        int tableIndex = -1;
        if( tableName.equals( "cmap" ) ) {
            tableIndex = cmapIndex[subFaceIndex];
        } else if( tableName.equals( "OS/2" ) ) {
            tableIndex = os2Index[subFaceIndex];
        }
        if( tableIndex == -1 ) {
            throw new RuntimeException( "invalid table index of " + tableName );
        }
        if( tableOffsets[subFaceIndex][tableIndex] == -1 ) {
            throw new RuntimeException( "Fonr tabel " + tableName + " not found" );
        }
        return tableOffsets[subFaceIndex][tableIndex];
    }

    /**
     * Read the character set flags from the cmap table: 1 for (3,0), 2 for (0,0) and 4 if the OS/2 symbol bit is set.
     * @throws IOException
     */
    private int readCmapFlags( int subFaceIndex ) throws java.io.IOException {
        int readCmapFontCharset = 0;
        int table_location = findTableOffset( subFaceIndex, "cmap" );
        fontFile.seek( table_location );
        int version = fontFile.readUnsignedShort();
        if( version != 0 ) {
            BaseUtils.logInfo( "cmap version " + version );
        }
        int numTables = fontFile.readUnsignedShort(); // hier wird ein wert fuer tables_number angehaengt
        // A count above 5 is only logged, and all subtables are still scanned.
        if( numTables < 0 || numTables > 5 ) {
            BaseUtils.logInfo( "tables_number=" + numTables );
        }
        for( int k = 0; k < numTables; ++k ) {
            int platId = fontFile.readUnsignedShort(); // 0=Unicode 3=Windows
            int platSpecId = fontFile.readUnsignedShort(); // encoding id
            // This skips the 32-bit subtable offset of the encoding record.
            skipFully( 4 );
            switch( platId ) {
            case 3:
                if( platSpecId == 0 ) {
                    readCmapFontCharset |= 0x01;
                }
                break;
            case 0:
                if( platSpecId == 0 ) {
                    readCmapFontCharset |= 0x02;
                }
                break;
            }
        }
        // The symbol bit is checked only when one of the two encodings was found, so bit 4 never
        // appears alone.
        if( readCmapFontCharset != 0 ) {
            // Check if is symbolic with the OS/2 table
            if( hasSymbolFlag( subFaceIndex ) ) {
                readCmapFontCharset |= 0x04;
            }
        }
        return readCmapFontCharset;
    }

    /**
     * Check if a font has the symbol bit of the code page range in the OS/2 table.
     *
     * @return true if has symbol-flag or the OS/2 table has version 0
     * @throws IOException
     */
    private boolean hasSymbolFlag( int subFaceIndex ) throws java.io.IOException {
        // read the charset from the OS/2 table
        int table_location = findTableOffset( subFaceIndex, "OS/2" );
        fontFile.seek( table_location );
        int version = fontFile.readUnsignedShort(); // OS/2-Tabellenversion
        // 2 + 76 bytes reach ulCodePageRange1 at offset 78, where bit 31 marks a symbol font.
        // Version 0 has no such field and counts as symbol.
        skipFully( 76 );
        if( version > 0 ) {
            return (fontFile.readInt() & 0x80000000) != 0;
        }
        return true;
    }

    /**
     * @return the face at the given index
     */
    FontRequest getFace( int index ) {
        return fontFaces[index];
    }

    /**
     * skip a byte sequence with expected size
     * @throws IOException
     * @param size size of missing byte sequence
     */
    private void skipFully( int size ) throws IOException {
        // skipBytes may skip less at the end of the file, and that is reported as a truncated
        // file.
        if( fontFile.skipBytes( size ) < size ) {
            throw new IOException( "expected longer font file" );
        }
    }
}
