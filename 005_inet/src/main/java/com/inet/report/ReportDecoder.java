/*
 * Decodes a tagged binary report stream into report objects held by a ReportContext2. The
 * constructor calls readNext until the bytes run out, and readObject reads each block's tag and
 * length, unmasks the payload, and dispatches on the 14-bit tag to a reader method. Readers take
 * their child blocks either from the main stream through readNext and readUntil, or from inside
 * their own payload through readFrom, which swaps the data array and position for one read and
 * then restores them. The current* fields pass the object being built from a parent reader to the
 * child readers that fill it, so blocks must arrive in the order the readers expect. After the
 * walk, special fields are initialized, linked database fields and incomplete group fields are
 * removed, and the context is told that decoding is finished.
 */
package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.i18n.ReportMessages;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.util.TypeConverter;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This class implements the decoding of all objects found in the report file.
 * Every block is read with its tag and handled by the tag specific reader. All read objects
 * are written to the report context.
 * The handling of nested object blocks is implemented by saving and restoring the read state.
 */
class ReportDecoder {

  /**
   * Byte array being parsed. readFrom and readDatabaseField point it at a block payload for a
   * while and restore it afterwards, so it does not always hold the whole stream.
   */
  private byte[] data;

  /**
   * offset of current position of parsing in data
   */
  private int position;

  /**
   * context.
   */
  private ReportContext2 context;

  // -------------------------------------------------------------------------
  // For nested read: hold some state
  // -------------------------------------------------------------------------

  /**
   * Current element
   */
  private Element currentElement;
  /**
   * Current section
   */
  private Section currentSection;
  /**
   * Current field
   */
  private Field currentField;
  /**
   * Current Subreport
   */
  private Subreport currentSubreport;

  /**
   * There can be a group of objects, each has a container which needs to be initialized with object read here.
   */
  private Object currentContainer;

  /**
   * Last group read for a chart, used for its specified order.
   */
  private Group currentGroup;

  /**
   * Number of plain summary fields, taken from header[4] of the field counts. resolveField adds it
   * to the index of type 9 references to reach the group summary fields stored after them in
   * context.summaryFields.
   */
  private int summaryFieldCount;

  /**
   * Number of group summary fields, taken from header[7]. They fill indexes summaryFieldCount up
   * to summaryFieldCount + extraSummaryFieldCount - 1, ahead of any summary fields that were
   * already in the context.
   */
  private int extraSummaryFieldCount;

  /**
   * Index of the crosstab group that the next crosstab sort field or group summary link applies
   * to. A crosstab group definition resets it to 0, and readSortField and readGroupSummaryLinks
   * move it forward.
   */
  private int groupIndex = 0;

  /**
   * Crosstab set by readCrossTabRef. The row, column, cell, body and grid line readers work on it.
   * Nothing resets it, so readElementBounds takes its x and y for every later element as well.
   */
  private CrossTab currentCrossTab;

  /**
   * Set by a 14577 format block in readValueFormats. While it is set, readNumberFormat does not
   * apply a number format block that matches the default format. readNumberFormat clears it after
   * every number format block.
   */
  private boolean skipDefaultFormat;

  /**
   * Number of field elements in each crosstab cell, read from a 0x38DB block. readCrossTabCell
   * reads exactly this many FieldElement blocks.
   */
  private int crossTabRowCount;

  /**
   * Constructor reads the complete binary array.
   *
   * @param context
   *          the context to write objects on.
   * @param data
   *          the data to analyse
   * @param offs
   *          the offset where the analysis should start
   */
  ReportDecoder( ReportContext2 context, byte[] data, int offs ) {
    this.context = context;
    this.data = data;
    // Decoding starts at offs, so any bytes before it are never looked at.
    this.position = offs;
    // -------------------------------------------------------------------------
    // Walk the complete stream
    // -------------------------------------------------------------------------
    while( this.position + 4 < this.data.length ) {
      // The loop continues only while at least five bytes remain, because every block header takes
      // four bytes: two tag bytes and two skipped bytes. A shorter tail is ignored.
      readNext();
    }
    // These steps run only after the whole stream is read, because they work on the group fields
    // and the database field list that the field definitions block fills during the walk.
    RDC.initSpecialFields( context.getEngine() );
    removeLinkedDatabaseFields( context );
    removeIncompleteGroupFields( context );
    // The context is told about the end only after both clean-ups have replaced its field list and
    // group field array.
    context.finishDecoding();
  }

  /**
   * Removes all group fields whose group has no header or no footer.
   *
   * @param context
   *          context to clean up
   */
  static void removeIncompleteGroupFields( ReportContext2 context ) {
    // A null array means no field definitions block has set group fields, so there is nothing to
    // check.
    if( context.groupFields == null ) {
      return;
    }
    for( int i = 0; i < context.groupFields.length; i++ ) {
      GroupField gf = context.groupFields[i];
      // A group field is removed when it has no group, or its group lacks a header area or a
      // footer area. For example, a group whose 0x3888 block held only one Area keeps a null
      // footer.
      if( gf.getGroup() == null || gf.getGroup().header == null || gf.getGroup().footer == null ) {
        // When the last remaining field is removed, an empty array replaces the old one and the
        // method returns at once, since no other entries remain to check.
        if( context.groupFields.length == 1 ) {
          context.groupFields = new GroupField[0];
          return;
        }

        // Builds an array one shorter than before by copying the i entries ahead of the removed
        // one, then the entries after it. Example: with length 4 and i = 1, index 0 is copied
        // first, then indexes 2 and 3 move to 1 and 2.
        GroupField[] temp = new GroupField[context.groupFields.length - 1];
        System.arraycopy( context.groupFields, 0, temp, 0, i );
        System.arraycopy( context.groupFields, i + 1, temp, i, temp.length - i );
        context.groupFields = temp;
        // Counts i back so that the next pass checks the entry that has just moved into slot i.
        i--;
      }
    }
  }

  /**
   * Replaces the database field list with a list that only holds the fields without a linked field.
   *
   * @param context
   *          context to analyze
   */
  static void removeLinkedDatabaseFields( ReportContext2 context ) {
    // Builds a new list in the same order that drops every field with linkedField set.
    // resolveField already returns the linked field in place of such a field, so references still
    // reach a field.
    DatabaseFieldList fieldlist = new DatabaseFieldList();
    for( int i = 0; i < context.getDatabaseFieldList().size(); i++ ) {
      DatabaseField dbf = context.getDatabaseFieldList().get( i );
      if( dbf.linkedField == null ) {
        fieldlist.add( dbf );
      }
    }
    context.setDatabaseFieldList( fieldlist );
  }

  /**
   * Reads one block and writes all objects to the context.
   *
   * @return Object if one was found or null
   */
  Object readNext() {
    // Reads one block from the current position. Callers cast the result to the type they expect
    // at that point of the stream, so a block in an unexpected place fails at the cast.
    return readObject( null );
  }

  /**
   * Extracts an object block at the current position.
   *
   * @param returnTag
   *          null or an array to fill with the read tag
   * @return Object found or null
   */
  private Object readObject( int[] returnTag ) {

    // Stays null for closing tags and for tags the switch does not list. Such a block is still
    // consumed, because its length has already been read.
    Object value = null;
    // -----------------------------------------------------
    // Read the tag
    // -----------------------------------------------------
    byte tagHigh = data[position++]; // 2 bit size coding + 6 bit HI tagid
    byte tagLow = data[position++]; // 8 bit LO tagid, also the key of the block content
    // The two bytes after the tag are skipped and never used.
    position += 2;

    // -----------------------------------------------------
    // Read the object's block size
    // -----------------------------------------------------
    int size;
    // The top two bits of tagHigh choose how the payload length is stored: 0x40 means one unsigned
    // byte, 0x80 a big-endian unsigned short, 0xC0 a big-endian int, and 0x00 no length and an
    // empty payload. Example: tagHigh 0x78 masks to 0x40, so a single length byte follows.
    switch( tagHigh & 0xC0 ) {
      case 0x40:
        size = data[position++] & 0xff;
        break;
      case 0x80:
        size = readShort( data, position ) & 0xffff;
        position += 2;
        break;
      case 0xC0:
        size = readInt( data, position );
        position += 4;
        break;
      case 0x00:
        size = 0;
        break;
      default:
        throw new RuntimeException( "Unknown Block Coding:" + tagHigh + " " + tagLow );
    }

    // The payload is copied out and each byte is XORed with tagLow. After this call position
    // points at the next block header.
    byte[] block = readBlock( size, tagLow );
    // The tag id joins the low six bits of tagHigh with tagLow. Example: tagHigh 0x78 and tagLow
    // 0x73 give (0x38 << 8) + 0x73 = 0x3873, which the switch reads as a database field.
    int tag = ( ( tagHigh & 0x3f ) << 8 ) + ( tagLow & 0xff );

    // readUntil and the reader loops pass a one-element array to learn which tag was just read, so
    // that they can stop at closing tags that carry no value.
    if( returnTag != null ) {
      returnTag[0] = tag;
    }

    // Most object tags here have a closing tag one higher, such as 0x3864 and 0x3865. A closing
    // tag yields null, and the reader that opened the object finds it through readUntil or its own
    // loop.
    switch( tag ) {
      case 0x3801:
        // If the payload asks for it, the configured default paper size is applied, and the nested
        // blocks are then read and dispatched up to the closing tag 0x3802.
        applyDefaultPaperSize( block );
        readUntil( 0x3802 );
        break;
      case 0x3802:
        break;
      case 0x3803:
        // Reads and dispatches every nested block up to and including the closing tag 0x3804.
        readUntil( tag + 1 );
        break;
      case 0x3804:
        break;
      case 0x3805:
        applyDefaultPaperSize( block );
        readUntil( 0x3806 );
        break;
      case 0x3806:
        break;

      case 0x3807: // page definition
        value = readPaperSize( block );
        break;

      case 0x3808:
        // The unmasked payload is returned as it is; the enclosing reader casts it to byte[] and
        // parses it at fixed offsets.
        value = block;
        break;

      case 0x3809: // picture crop
        value = applyPictureCrop( block );
        break;

      case 0x3829: // sort field
        value = readSortField( block );
        break;

      case 0x3864: // report title
        value = readTitleHeader( block );
        break;
      case 0x3865:
        break;

      case 0x3866: // report options
        value = readReportOptions( block );
        break;
      case 0x3867:
        break;

      case 0x3868:
        value = readPreamble( block );
        break;
      case 0x3869:
        break;

      case 0x386A:
        value = readGroupNames( block );
        break;
      case 0x386C: // labels
        value = readLabels( block );
        break;

      case 0x386E: // field counts
        // Returns a nine-entry counts array; readSummaryCounts and readGroupCounts fill entries 1
        // and 2 of the array they receive from a nested block.
        value = readIntArray( block );
        break;

      case 0x386F: // field definitions
        value = readDatabaseFields( block );
        break;
      case 0x3870:
        break;

      case 0x3871:
        value = readStringValue( block );
        break;

      case 0x3872:
        value = readValueRef( block );
        break;

      case 0x3873: // database field
        value = readDatabaseField( block );
        break;

      case 0x3876:
        value = block;
        break;

      case 0x3877: // formula field
        value = readFormulaField( block );
        break;

      case 0x3878: // special field
        value = readSpecialField( block );
        break;

      case 0x3879: // group field
        value = readGroupField( block );
        break;

      case 0x387A: // prompt field
        value = readPromptField( block );
        break;

      case 0x387B:
        // The wrapper readers return the first object nested in the payload, and readDefaultObject
        // also skips a trailing string.
        value = readDefaultObject( block );
        break;

      case 0x387C:
        value = readWrapped( block );
        break;

      case 0x387D:
        value = readWrappedAlt( block );
        break;

      case 0x387E:
        value = block;
        break;

      case 0x387F:
      // Both tags are decoded the same way as summary fields.
      case 0x3880: // summary field
        value = readSummaryField( block );
        break;

      case 0x3881: // SQL field
        value = readSqlField( block );
        break;

      case 0x3882: // Report Header/Footer
        // The third argument becomes the Group's area type: 27 for report header and footer, 24
        // for page header and footer, 33 for the detail, and 30 for a real group.
        value = readGroup( block, tag, 27 );
        break;
      case 0x3883:
        break;
      case 0x3884: // Page Header/Footer
        value = readGroup( block, tag, 24 );
        break;
      case 0x3885:
        break;
      case 0x3886: // Section for each Record
        value = readGroup( block, tag, 33 );
        break;
      case 0x3887:
        break;
      case 0x3888: // Group
        value = readGroup( block, tag, 30 );
        break;
      case 0x3889:
        break;
      case 0x388A: // area definition
        value = readArea( block );
        break;
      case 0x388B:
        break;

      case 0x388C:
        value = block;
        break;

      case 0x388D:
        // Each section tag passes the area type given to the new Section; readSection then reads
        // elements until the tag one higher.
        value = readSection( block, tag, 28 );
        break;
      case 0x388E:
        break;

      case 0x388F:
        value = readSection( block, tag, 29 );
        break;
      case 0x3890:
        break;

      case 0x3891:
        value = readSection( block, tag, 25 );
        break;
      case 0x3892:
        break;

      case 0x3893:
        value = readSection( block, tag, 26 );
        break;
      case 0x3894:
        break;

      case 0x3895:
        value = readSection( block, tag, 34 );
        break;
      case 0x3896:
        break;

      case 0x3897:
        value = readSection( block, tag, 31 );
        break;
      case 0x3898:
        break;

      case 0x3899:
        value = readSection( block, tag, 32 );
        break;
      case 0x389A:
        break;

      case 0x389B:
        value = readHeaderInts( block );
        break;
      case 0x389C: // summary counts
        value = readSummaryCounts( block );
        break;
      case 0x389D: // group counts
        value = readGroupCounts( block );
        break;
      case 0x389E: // element size
        value = readSize( block );
        break;

      case 0x389F: // field element
        value = readFieldElement( block );
        break;
      case 0x38A0:
        break;

      case 0x38A1:
        value = readElementRef( block );
        break;
      case 0x38A2:
        break;

      case 0x38A3: // Subreport
        value = readSubreport( block );
        break;
      case 0x38A4:
        break;

      case 0x38A5: // Text
        value = readText( block );
        break;
      case 0x38A6:
        break;

      case 0x38A7: // Multiparagraph
        value = readTextBlock( block );
        break;
      case 0x38A8:
        break;

      case 0x38A9:
        value = block;
        break;
      case 0x38AA: // Line
        value = readLine( block, tag );
        break;
      case 0x38AB:
        break;

      case 0x38AC: // Box
        value = readLine( block, tag );
        break;
      case 0x38AD:
        break;

      case 0x38AE:
        // The payload holds one nested block, which is decoded and returned, so 0x38AE and 0x38B3
        // only add a wrapper layer.
        value = readFrom( block, 0, null );
        break;

      case 0x38AF: // Picture
        value = readPicture( block );
        break;
      case 0x38B0:
        break;

      case 0x38B1: // DB Picture
        value = readDatabasePicture( block );
        break;
      case 0x38B2:
        break;

      case 0x38B3:
        value = readFrom( block, 0, null );
        break;

      case 0x38B4:
        value = readCrossTabObject( block );
        break;
      case 0x38B5:
        break;

      case 0x38B6:
        // Map blocks are not decoded: skipUntil steps over every block up to and including 0x38B7
        // without dispatching them, so nothing inside reaches the context.
        if( BaseUtils.isWarning() ) {
          BaseUtils.warning( "Map is not supported" );
        }
        skipUntil( 0x38B7 );
        break;
      case 0x38B7:
        break;

      case 0x38B8: // CrossTab definition
        value = readCrossTabDef( block );
        break;

      case 0x38B9: // CrossTab reference
        value = readCrossTabRef( block );
        break;

      case 0x38BA:
        break;

      case 0x38BD:
        value = setPictureNumber( block );
        break;

      case 0x38BE: // position
        value = readLinePosition( block );
        break;

      case 0x38C0: // paragraph
        value = readParagraph( block );
        break;
      case 0x38C1:
        break;

      case 0x38C2: // text part
        value = readTextPart( block );
        break;
      case 0x38C3:
        break;

      case 0x38C4: // field part
        value = readFieldPart( block );
        break;
      case 0x38C5:
        break;

      case 0x38CB:
        value = readElementBounds( block );
        break;
      case 0x38CC:
        value = readSkipped( block );
        break;
      case 0x38CD:
        value = readSkipped2( block );
        break;
      case 0x38CE:
        value = readCrossTabColumn( block );
        break;
      case 0x38CF:
        break;
      case 0x38D0:
        value = readWrappedAndSync( block );
        break;
      case 0x38D2:
        value = readCrossTabRow( block );
        break;
      case 0x38D3:
        break;
      case 0x38D4:
        value = readColumnInfo( block );
        break;
      case 0x38D5:
        break;
      case 0x38D6:
        value = readCrossTabBody( block );
        break;
      case 0x38D7:
        value = readCrossTabCell( block );
        break;
      case 0x38D8:
        break;
      case 0x38DB:
        value = readCrossTabRowCount( block );
        break;
      case 0x38DC:
        break;
      case 0x38DD: // Trailer
        value = readTrailer( block );
        break;
      case 0x38DE:
        break;

      case 0x38E1:
        value = readStringArray( block );
        break;
      case 0x38E2:
        break;

      case 0x38E3: // FormatNames
        value = readFormatNames( block );
        break;

      case 0x38E4:
        value = readSpecifiedOrderNames( block );
        break;

      case 0x38E5: // group definition
        value = readGroupDefinition( block );
        break;
      case 0x38E6:
        break;

      case 0x38E7: // SpecifiedOrder
        value = readSpecifiedOrder( block );
        break;
      case 0x38E8:
        break;

      case 0x38E9: // stringPair
        value = readStringPair( block );
        break;
      case 0x38EA: // value formats
        // The payload of this block is not used; readValueFormats reads the following format
        // blocks from the stream until tag 14571 (0x38EB).
        value = readValueFormats();
        break;
      case 0x38EB:
        break;

      case 0x38EC:
        value = block;
        break;

      case 0x38ED: // line Style
        value = readLineStyle( block );
        break;

      case 0x38EE:
      case 0x38EF:
      case 0x38F0:
      case 0x38F1:
      case 0x38F2:
      case 0x38F3:
      case 0x38F4:
      case 0x38F5:
      case 0x38F6:
      case 0x38F7:
      case 0x38F8:
      case 0x38F9:
      case 0x38FA:
      case 0x38FB:
      case 0x38FC:
        // The format sub-blocks 0x38EE to 0x38FC are returned raw, so that readValueFormats can
        // read each one by its tag.
        value = block;
        break;

      case 0x38FD:
        value = readFormatInfo( block );
        break;

      case 0x38FE:
      case 0x38FF:
      case 0x3900:
        value = block;
        break;

      case 0x3901:
        value = readFontElement( block );
        break;

      case 0x3902:
        break;
      case 0x3903:
        value = block;
        break;

      case 0x3904:
        value = readSubreportLinks( block );
        break;

      case 0x3905:
        break;
      case 0x3906:
        value = readSubreportLink( block );
        break;

      case 0x390B:
        break;
      case 0x390E:
        break;
      case 0x391F:
        value = readCrossTabHeader( block );
        break;
      case 0x3920:
        break;
      case 0x3921:
        value = readReportInfo( block );
        break;
      case 0x3922:
        break;
      case 0x3926:
        value = readCrossTabSummaries( block );
        break;
      case 0x3927:
        break;

      case 0x393F:
        value = readGroupSummaryLinks( block );
        break;
      case 0x3942:
        value = readSkippedString( block );
        break;
      case 0x3943:
        value = readCounter( block );
        break;
      case 0x3945:
        value = readGridLine( block );
        break;
      case 0x3946:
        value = readSpecialized( block );
        break;
      case 0x3947:
        break;
      case 0x394D:
        value = readStringArray( block );
        break;
    }

    // The value goes back to readNext or to the reader loop that asked for this block.
    return value;
  }

  /**
   * Skips all blocks without reading them up to and including the specified tag.
   *
   * @param id
   *          tag id to move to
   */
  private void skipUntil( int id ) {
    byte tagHigh;
    byte tagLow;
    int blocKen;
    // Same header and length coding as readObject, but position jumps over each payload without
    // decoding it. The 0x00 coding has no case here, so only the four header bytes are passed
    // over.
    do {
      tagHigh = data[position++];
      tagLow = data[position++];
      position += 2;

      switch( tagHigh & 0xC0 ) {
        case 0x40:
          blocKen = data[position] & 0xff;
          position += blocKen + 1;
          break;
        case 0x80:
          blocKen = readShort( data, position ) & 0xffff;
          position += blocKen + 2;
          break;
        case 0xC0:
          blocKen = readInt( data, position );
          position += blocKen + 4;
          break;
      }
    }
    while( ( ( ( tagHigh & 0x3f ) << 8 ) + ( tagLow & 0xff ) ) != id );
  }

  /**
   * Reads all objects up to and including the specified tag.
   *
   * @param id
   *          tag id to move to
   */
  private void readUntil( int id ) {
    // The block with the given id is read and dispatched as well, so position ends just after it.
    // Every block before it also goes through readObject, with all its effects on the context and
    // the current* fields. If the id never appears, reading runs past the end of the array and
    // throws ArrayIndexOutOfBoundsException.
    int[] tag = new int[1];

    do {
      readObject( tag );

    }
    while( tag[0] != id );
  }

  private byte[] readBlock( int size, byte tagLow ) {
    // A size of 0 gives an empty array. Example: a stored byte 0x12 with tagLow 0x73 becomes 0x61.
    byte[] block = new byte[size];
    for( int z = 0; z < size; z++ ) {
      block[z] = ( byte )( data[position++] ^ tagLow );
    }
    return block;
  }

  /**
   * Read object at specified offset.
   *
   * @param data
   *          byte array with data
   * @param offset
   *          int offset to start
   *
   * @return Object
   */
  private Object readAtOffset( byte[] data, int offset ) {
    // Same as readFrom without an end offset, for callers that only need the nested object.
    return readFrom( data, offset, null );
  }

  /**
   * Read object from specified data at specified offset and return offset after object.
   *
   * @param data
   *          byte array with data
   * @param offset
   *          int offset to start
   * @param endOffset
   *          null or an array which receives the offset after the object
   * @return object
   */
  private Object readFrom( byte[] data, int offset, int[] endOffset ) {
    // save current state
    byte[] org = this.data;
    // Saves the outer array and position so that the one block read from the given array cannot
    // move the main stream. Readers inside that block that call readNext read from the given
    // array, not the main stream.
    int currentPosition = this.position;

    this.data = data;
    position = offset;

    // Exactly one block is read at offset; whatever follows it in the array is left for the
    // caller.
    Object obj = readObject( null );

    this.data = org;
    // The end offset is recorded before position is restored; afterwards it would hold the outer
    // stream position. Callers parse the rest of their payload from this offset.
    if( endOffset != null ) {
      endOffset[0] = position;
    }
    position = currentPosition;
    return obj;
  }

  private Object readTitleHeader( byte[] block ) {
    int[] pos = new int[1];
    // The report kind is a short at payload offset 0; the title-printed and page-footer flags are
    // fixed values, not read from the block.
    context.getReportProperties().setReportKind( readShortAt( block, pos ) );
    context.getReportProperties().setTitlePrinted( false );
    context.getReportProperties().hidePageFooterInsideReportHeader = true;
    // One byte between the kind and the flags is skipped, and two bytes after the flags.
    pos[0] += 1;
    context.getReportProperties().setReportFlags( readShortAt( block, pos ) );
    pos[0] += 2;

    // skip the text in the main report
    if( context.subreportLevel == 0 ) {
      // In the main report only the length prefix is read, and the title bytes are skipped by that
      // length; in a subreport the same string becomes the summary title.
      pos[0] += readIntAt( block, pos );
    } else { // or write as summary
      context.getSummaryInfo().setReportTitle( readString( block, pos ) );
    }

    // Reads the remaining nested blocks of the title header up to its closing tag 0x3865.
    readUntil( 0x3865 );
    return null;
  }

  /**
   * Read the information from the reportOptions block.
   *
   * @param block
   *          binary data array holding the record
   * @return null
   */
  private Object readReportOptions( byte[] block ) {
    // The payload has fixed offsets: the multi-column flag at byte 0, four big-endian int margins
    // at 3, 7, 11 and 15, big-endian short counts at 37, 39 and 41, and the suppress-if-no-rows
    // byte at 46. Everything else is read from the blocks that follow in the stream, in a fixed
    // order.
    try {
      context.getReportProperties().formatWithMultipleColumns = block[0] != 0;
      int marginLeft = readInt( block, 3 );
      int marginRight = readInt( block, 7 );
      int marginTop = readInt( block, 11 );
      int marginBottom = readInt( block, 15 );
      context.getReportProperties().setSuppressIfNoRows( block[46] != 0 );

      // A negative margin means the margin is not set. The main report then uses 360, and a
      // subreport takes the main report's margin. Example: left -1 gives 360 in the main report,
      // and 720 in a subreport whose main report has a left margin of 720.
      if( context.subreportLevel == 0 ) {
        context.getReportProperties().setMarginLeft( marginLeft < 0 ? 360 : marginLeft );
        context.getReportProperties().setMarginRight( marginRight < 0 ? 360 : marginRight );
        context.getReportProperties().setMarginTop( marginTop < 0 ? 360 : marginTop );
        context.getReportProperties().setMarginBottom( marginBottom < 0 ? 360 : marginBottom );
      } else {
        ReportProperties props = context.getMainContext().getReportProperties();
        context.getReportProperties().setMarginLeft( marginLeft < 0 ? props.getMarginLeft() : marginLeft );
        context.getReportProperties().setMarginRight( marginRight < 0 ? props.getMarginRight() : marginRight );
        context.getReportProperties().setMarginTop( marginTop < 0 ? props.getMarginTop() : marginTop );
        context.getReportProperties().setMarginBottom( marginBottom < 0 ? props.getMarginBottom() : marginBottom );
      }

      if( context.subreportLevel == 0 ) {
        // At this point the main report reads and discards one block more than a subreport does.
        readNext();
      }

      // read the Selection Formula
      readUntil( 0x386F );
      // readUntil has just passed the 0x386F field definitions block, which fills the field
      // arrays. One more block is discarded, and the next one must be the record selection
      // formula.
      readNext();
      FormulaField selfield = (FormulaField)readNext();
      String value = selfield.getFormula();
      // Keeps the record selection formula's value type; it is copied onto the group selection
      // formula further down.
      int bsyntax = selfield.valueType;

      // A formula that is empty or only whitespace is stored as null.
      if( value != null ) {
        value = value.trim();
        if( value.length() == 0 ) {
          value = null;
        }
      }
      selfield.setFormula( value );
      // An extra selection formula from the context is merged in. If the read formula counts as
      // empty under FormulaField.isEmpty, the extra formula is used alone when the read one is
      // null, and is added after a newline otherwise. If it is not empty, or isEmpty throws, the
      // two are joined with AND. Example: "{a} > 1" and "{b} = 2" give "{a} > 1\nAND\n{b} = 2".
      if( context.getAdditionalSelectionFormula() != null ) {
        try {
          // The syntax flag compares against 1002, the value readFormulaField sets when the stored
          // syntax byte is 1.
          if( FormulaField.isEmpty( selfield.getFormula(), selfield.getSyntax() == 1002, context.getEngine() ) ) {
            if( selfield.getFormula() == null ) {
              selfield.setFormula( context.getAdditionalSelectionFormula().getFormula() );
            } else {
              selfield.setFormula( selfield.getFormula() + '\n' + context.getAdditionalSelectionFormula().getFormula() );
            }
          } else {
            selfield.setFormula( selfield.getFormula() + "\nAND\n" + context.getAdditionalSelectionFormula().getFormula() );
          }
        } catch( ReportException e ) {
          selfield.setFormula( selfield.getFormula() + "\nAND\n" + context.getAdditionalSelectionFormula().getFormula() );
        }
      }
      // The record selection formula always gets this fixed name before it is stored.
      selfield.name = "Record_Selection";
      context.setRecordSelectionFormula( selfield );

      // read the Group Formula
      selfield = (FormulaField)readNext();
      // The block after the record selection formula is the group selection formula; blank text
      // becomes null in the same way.
      value = selfield.getFormula();
      if( value != null ) {
        value = value.trim();
        if( value.length() == 0 ) {
          value = null;
        }
      }
      selfield.setFormula( value );
      // The group formula takes the record selection formula's value type, not its own.
      selfield.valueType = bsyntax;
      context.setGroupSelectionFormula( selfield );

      // read sortfields
      int count = 0;
      // Sort fields already in the context are kept after the newly read ones. Example: 2 read
      // plus 1 existing give an array of 3, with the new ones at 0 and 1 and the old one at 2.
      if( context.sortFields != null ) {
        count = context.sortFields.length;
      }
      int len = readShort( block, 37 );
      SortField[] sfs = new SortField[len + count];
      for( int i = 0; i < len; i++ ) {
        sfs[i] = (SortField)readObject( null );
      }
      if( count > 0 ) {
        System.arraycopy( context.sortFields, 0, sfs, len, count );
      }
      context.sortFields = sfs;

      // read the group sort fields, they are assigned after the groups are read
      len = readShort( block, 39 );
      // Group sort fields stay local; they are attached to groups further down, after the groups
      // and summary fields are in place.
      sfs = new SortField[len];
      for( int i = 0; i < len; i++ ) {
        sfs[i] = (SortField)readObject( null );
      }

      // now read the group data
      len = readShort( block, 41 );
      // The group count is the short at offset 41, and each group arrives as one block that
      // readGroup turns into a Group.
      context.setGroups( new Group[len] );
      for( int i = 0; i < context.getGroups().length; i++ ) {
        Group g = (Group)readObject( null );
        context.getGroups()[i] = g;
      }

      // Reads the remaining blocks up to the options closing tag 0x3867; after that initAreas runs
      // before the sections are collected.
      readUntil( 0x3867 );
      // Sections are collected in print order: report header, page header, group headers from
      // first to last, detail, group footers from last to first, report footer, page footer. Line
      // and box elements store their end section as an index into this list.
      final ArrayList<Section> sections = new ArrayList<Section>();

      int i = 0;

      context.initAreas();

      // collect all sections in their print order
      if( context.reportHeader != null ) {
        Section[] temp = context.reportHeader.sections;
        i = 0;
        while( i < temp.length ) {
          sections.add( temp[i++] );
        }
      }

      if( context.pageHeader != null ) {
        Section[] temp = context.pageHeader.sections;
        i = 0;
        while( i < temp.length ) {
          sections.add( temp[i++] );
        }
      }

      // the group headers
      for( i = 0; i < context.getGroups().length; i++ ) {
        Group g = context.getGroups()[i];
        // Only groups of area type 30, the ones read from 0x3888 blocks, add header and footer
        // sections.
        if( g.getAreaType() == 30 ) {
          if( g.header != null ) {
            Section[] temp = g.header.sections;
            int e = 0;
            while( e < temp.length ) {
              sections.add( temp[e++] );
            }
          }
        }
      }
      // the detail
      if( context.detail != null ) {
        Section[] temp = context.detail.sections;
        i = 0;
        while( i < temp.length ) {
          sections.add( temp[i++] );
        }
      }

      // the group footers from end to start
      for( i = context.getGroups().length - 1; i >= 0; i-- ) {
        Group g = context.getGroups()[i];
        if( g.getAreaType() == 30 ) {
          if( g.footer != null ) {
            Section[] temp = g.footer.sections;
            int e = 0;

            while( e < temp.length ) {
              sections.add( temp[e++] );
            }
          }
        }
      }
      // the report footer
      if( context.reportFooter != null ) {
        Section[] temp = context.reportFooter.sections;
        i = 0;
        while( i < temp.length ) {
          sections.add( temp[i++] );
        }
      }

      // the page footer
      if( context.pageFooter != null ) {
        Section[] temp = context.pageFooter.sections;
        i = 0;
        while( i < temp.length ) {
          sections.add( temp[i++] );
        }
      }

      // set end section of lines and boxes
      for( i = 0; i < sections.size(); i++ ) {
        // For lines (type 37) and boxes (type 38), endSectionIndex is looked up in the collected
        // list. -99 marks a line that readLine made horizontal, and such a line gets no end
        // section.
        Element[] elements = ( (Section)sections.get( i ) ).getElements();
        for( int j = 0; j < elements.length; j++ ) {
          Element element = elements[j];
          switch( element.type ) {
            case 37:
            case 38:
              if( element.endSectionIndex != -99 ) {
                ( (AbstractLineElement)element ).setEndSection( ( (Section)sections.get( element.endSectionIndex ) ) );
              }
              break;
          }
        }
      }

      // replace the table fields of the summary fields with database fields
      for( i = 0; i < summaryFieldCount + extraSummaryFieldCount; i++ ) {
        SummaryField field = context.summaryFields[i];
        if( field.getField() instanceof TableField ) {
          TableField sf = (TableField)field.getField();
          try {
            field.setField( context.getOrCreateDatabaseField( false, mapFieldType( sf.fieldType ), sf.getName() ) );
            field.createName();
          } catch( ReportException e ) {
            BaseUtils.warning( e );
          }
        }
      }

      // Properties are applied only after the field references above have been resolved.
      PropertiesApplier.applyProperties( this.context );

      // take the names of the sorted fields
      for( i = 0; i < context.sortFields.length; i++ ) {
        // Each sort field takes the name of the field it sorts on, when that field is known.
        SortField sortField = context.sortFields[i];
        Field field = sortField.getField();
        if( field != null ) {
          sortField.name = field.name;
        }
      }

      // set summary fields to groups
      for( i = 0; i < sfs.length; i++ ) {
        // Each group sort field points at a summary field, whose group is switched to sort type 4
        // with a BySummaryOrder. A new order gets type 51 and direction 1 for subtype 0, otherwise
        // 2; an existing order gets type 53 for direction 1, otherwise 52. Example: subtype 0 on a
        // group without an order gives type 51 with direction 1.
        SortField sf = sfs[i];
        SummaryField sumfield = (SummaryField)sf.getField();
        Group group = sumfield.getGroup();

        BySummaryOrder bySummaryOrder = group.bySummaryOrder;
        int order = sf.subtype == 0 ? 1 : 2;
        group.setSortType( 4 );
        if( bySummaryOrder == null ) {
          bySummaryOrder = new BySummaryOrder();
          group.setBySummaryOrder( bySummaryOrder );
          bySummaryOrder.setSortType( 51 );
          bySummaryOrder.setSortDirection( order );
        } else {
          if( order == 1 ) {
            bySummaryOrder.setSortType( 53 );
          } else {
            bySummaryOrder.setSortType( 52 );
          }
        }
        if( sumfield != null ) {
          bySummaryOrder.addSummaryField( sumfield );
        }
      }

      // remove the summary fields of crosstabs
      List<SummaryField> fieldList = new ArrayList<SummaryField>();
      // Summary fields that readCrossTabCell tied to a crosstab are dropped from the report list;
      // the rest keep their order.
      for( i = 0; i < context.summaryFields.length; i++ ) {
        SummaryField field = context.summaryFields[i];
        if( field.crossTab == null ) {
          fieldList.add( field );
        }
      }
      context.summaryFields = fieldList.toArray( new SummaryField[fieldList.size()] );
      return null;
    } catch( ReportException e ) {
      // The ReportException is rethrown unchecked with its cause, so it leaves the constructor as
      // a RuntimeException.
      throw (RuntimeException)new RuntimeException( e.getMessage() ).initCause( e );
    }
  }

  private Object readPaperSize( byte[] block ) {
    // Width and height are big-endian shorts at payload offsets 4 and 6. If setPaperSize rejects
    // them, the message is logged at info level and decoding goes on.
    int width = readShort( block, 4 );
    int height = readShort( block, 6 );
    try {
      context.getReportProperties().setPaperSize( width, height );
    } catch( ReportException e ) {
      BaseUtils.info( e.getMessage() );
    }
    return null;
  }

  private void applyDefaultPaperSize( byte[] data ) {
    // The configured default applies only when the payload's first short is 0. Orientation is
    // passed as the first argument and size as the second.
    if( data.length >= 2 && readShort( data, 0 ) == 0 ) {
      try {
        int defaultPaperSize = (Integer)ReportProperties.defaultPaperSize.get();
        int defaultPaperOrientation = (Integer)ReportProperties.defaultPaperOrientation.get();
        try {
          context.getReportProperties().setPaperSize( defaultPaperOrientation, defaultPaperSize );
        } catch( ReportException e ) {
          BaseUtils.info( e.getMessage() );
        }
      } catch( Exception e ) {
        // If reading the settings fails, setPaperSize(1, 1) is used instead, and the error and its
        // stack trace are logged.
        try {
          context.getReportProperties().setPaperSize( 1, 1 );
        } catch( ReportException re ) {
          BaseUtils.info( re.getMessage() );
        }
        BaseUtils.info( "printer properties in Examplesoft Designer configuration misconfigured:" + e );
        BaseUtils.printStackTrace( e );
      }
    }
  }

  private Object readDatabaseFields( byte[] block ) {
    // DbFields, Formula, SpecialField, Summary, groups
    int[] header = (int[])readAtOffset( block, 0 );

    // The first nested block is a counts array with one entry per field kind: 1 database, 2
    // formula, 3 special, 4 summary, 5 group, 6 prompt, 7 group summary, 8 SQL. The field blocks
    // follow in the main stream in that order, except that group summary fields come after the
    // prompt fields.
    DatabaseField field;
    int datafieldCount = 0;
    if( context.getDatabaseFieldList() != null ) {
      datafieldCount = context.getDatabaseFieldList().size();
    }
    int cnt = header[1];
    // The new list is sized for the fields read here plus those already in the context, which may
    // be added at the end below.
    DatabaseFieldList list = new DatabaseFieldList( cnt + datafieldCount );
    for( int i = 0; i < cnt; i++ ) {
      field = (DatabaseField)readNext();
      list.add( field );
      String tableName = field.name;
      // When the first table source is named "Query" and a field name does not start with
      // "Query.", the table part before the first dot becomes "Query". Example: "Orders.Amount"
      // becomes "Query.Amount". Any exception, such as a missing datasource or a name without a
      // dot, is caught and the name kept.
      if( !tableName.startsWith( "Query." ) && context.getDatabaseTables().getTableCount() > 0 ) {
        try {
          if( context.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getAlias().equals( "Query" ) ) {
            tableName = field.name = "Query" + tableName.substring( tableName.indexOf( '.' ), tableName.length() );
          }
        } catch( Exception ex ) {
        }
      }

      if( tableName != null ) {
        // The text before the first dot names the table source. If no such source exists, one is
        // found or created in the first datasource, or in a new datasource when there is none.
        if( tableName.indexOf( '.' ) != -1 ) {
          tableName = tableName.substring( 0, tableName.indexOf( '.' ) );
        }
        TableSource table = null;
        try {
          table = context.getDatabaseTables().getTablesource( tableName );
        } catch( ReportException e ) {
          try {
            DatabaseTables tables = context.getDatabaseTables();
            Datasource ds;
            if( tables.getDatasourceCount() > 0 ) {
              ds = tables.getDatasource( 0 );
            } else {
              ds = tables.createDatasource( null, null, null, null, null, null );
            }
            table = ds.findOrCreateTableSource( tableName, tableName );
          } catch( ReportException e1 ) {
            BaseUtils.printStackTrace( e1 );
          }
        }
        // A field whose column name the table already has replaces the old entry; otherwise it is
        // added.
        if( table.getDatabaseField( field.columnName ) == null ? true : false ) {
          table.addDatabaseField( field );
        } else {
          table.replaceDatabaseField( field );
        }
      }
    }
    // If any fields were read, fields already in the context whose names are not in the new list
    // are added at its end, and the list replaces the context's list. With zero fields read, the
    // old list stays.
    if( list.size() > 0 ) {
      for( int i = 0; i < context.getDatabaseFieldList().size(); i++ ) {
        DatabaseField dbf = context.getDatabaseFieldList().get( i );
        int value = list.indexOf( dbf.getName() );
        if( value == -1 ) {
          list.add( dbf );
        }
      }
      context.setDatabaseFieldList( list );
    }

    // Formula fields
    cnt = header[2];
    // Formula, special and group field arrays are replaced, while summary and SQL arrays keep
    // their earlier entries after the new ones.
    context.formulaFields = new FormulaField[cnt];
    FormulaField formulaField;
    for( int i = 0; i < cnt; i++ ) {
      formulaField = (FormulaField)readNext();
      context.formulaFields[i] = formulaField;
    }

    // Special fields
    cnt = header[3];
    context.specialFields = new SpecialField[cnt];
    SpecialField specialField;
    for( int i = 0; i < cnt; i++ ) {
      specialField = (SpecialField)readNext();
      context.specialFields[i] = specialField;
    }

    // Summary fields
    cnt = 0;
    if( context.summaryFields != null ) {
      cnt = context.summaryFields.length;
    }
    // Layout of the new summary array: indexes 0 up to the summary count are read now, the next
    // extraSummaryFieldCount slots stay null until the group summary loop below, and earlier
    // entries follow. Example: 3 summaries, 2 group summaries and 1 old entry give length 6, with
    // the old entry at 5.
    summaryFieldCount = header[4];
    extraSummaryFieldCount = header[7];
    int len = summaryFieldCount + extraSummaryFieldCount + cnt;
    SummaryField[] summaryfields = new SummaryField[len];
    for( int i = 0; i < summaryFieldCount; i++ ) {
      SummaryField summaryField = (SummaryField)readNext();
      summaryfields[i] = summaryField;
    }
    if( cnt > 0 ) {
      System.arraycopy( context.summaryFields, 0, summaryfields, summaryFieldCount + extraSummaryFieldCount, cnt );
    }
    context.summaryFields = summaryfields;

    // group fields
    cnt = header[5];
    context.groupFields = new GroupField[cnt];
    GroupField groupField;
    for( int i = 0; i < cnt; i++ ) {
      groupField = (GroupField)readNext();
      context.groupFields[i] = groupField;
    }

    // prompt fields
    cnt = header[6];
    // A new prompt field keeps its stored-procedure parameter name only if the earlier prompt
    // array had a field with the same non-null name; it then also takes that field's tableSource.
    // Otherwise both are cleared.
    PromptField[] origPromptFields = context.getPromptFields();
    context.setPromptFields( new PromptField[cnt] );
    PromptField promptField;
    for( int i = 0; i < cnt; i++ ) {
      promptField = (PromptField)readNext();
      context.getPromptFields()[i] = promptField;
      if( origPromptFields != null ) {
        boolean found = false;
        for( int j = 0; j < origPromptFields.length; j++ ) {
          if( origPromptFields[j].sprocParameterName != null && origPromptFields[j].sprocParameterName.equals( promptField.sprocParameterName ) ) {

            found = true;
            promptField.tableSource = origPromptFields[j].tableSource;
            break;
          }
        }
        if( !found ) {
          promptField.sprocParameterName = null;
          promptField.tableSource = null;
        }
      } else {
        promptField.sprocParameterName = null;
        promptField.tableSource = null;
      }
    }

    // group summary fields
    for( int i = summaryFieldCount; i < summaryFieldCount + extraSummaryFieldCount; i++ ) {
      // Group summary fields fill the slots left null after the plain summary fields.
      SummaryField summaryField = (SummaryField)readNext();
      context.summaryFields[i] = summaryField;
    }

    // sql fields
    cnt = 0;
    if( context.sqlFields != null ) {
      cnt = context.sqlFields.length;
    }
    // SQL fields follow the same scheme as summary fields: new ones first, earlier ones copied
    // after them.
    len = header[8];
    SQLField[] sqlFields = new SQLField[len + cnt];
    for( int i = 0; i < len; i++ ) {
      SQLField sqlField = (SQLField)readNext();
      sqlFields[i] = sqlField;
    }
    if( cnt > 0 ) {
      System.arraycopy( context.sqlFields, 0, sqlFields, len, cnt );
    }
    context.sqlFields = sqlFields;

    // Reads the remaining blocks up to the closing tag 0x3870.
    readUntil( 0x3870 );
    return null;
  }

  /**
   * Read the field counts as array.
   */
  private Object readIntArray( byte[] data ) {
    // Reads nine signed big-endian shorts from the start of the payload; entry i comes from bytes
    // 2i and 2i + 1.
    int[] ret = new int[9];
    for( int i = 0; i < ret.length; i++ ) {
      int id = readShort( data, i * 2 );
      ret[i] = id;
    }
    return ret;
  }

  /**
   * Returns the reference to a field.
   *
   * @param types
   *          Type of the field classes
   * @param index
   *          ID of the Field to access
   * @param context
   *          context with all the object infos
   * @param sumFieldCount
   *          number of summary fields, only used for group summary fields
   * @return Field or null
   */
  private static Field resolveField( int types, int index, ReportContext2 context, int sumFieldCount ) {
    // A negative index, stored as 0xFFFF, means no field is referenced, so null is returned.
    if( index < 0 ) {
      return null;
    }
    // The type byte selects the array: 0 database list, 1 formula, 2 summary, 3 special, 4 group,
    // 5 prompt, 9 group summary, 10 SQL; any other type gives null. The arrays must already be
    // filled, so references resolve only after the field definitions block has been read.
    switch( types ) {
      case 0:
        // A database field that has a linked field is replaced by that linked field.
        DatabaseField field = context.getDatabaseFieldList().get( index );
        if( field.linkedField != null ) {
          return field.linkedField;
        }
        return field;
      case 1:
        return context.formulaFields[index];
      case 2:
        return context.summaryFields[index];
      case 3:
        return context.specialFields[index];
      case 4:
        return context.groupFields[index];
      case 5:
        return context.getPromptFields()[index];
      case 9: // for group summary fields
        // Group summary indexes count from the first group summary slot. Example: index 1 with 3
        // plain summary fields returns summaryFields[4].
        return context.summaryFields[index + sumFieldCount];
      case 10:
        return context.sqlFields[index];
    }
    return null;
  }

  /**
   * A reference is a length-prefixed name, one type byte and a signed big-endian short index;
   * endOffset is moved past all three. Only type and index are used to find the field; the name is
   * read just to move the offset.
   */
  private Field readFieldRef( byte[] block, int[] endOffset ) {
    // Name of field
    readString( block, endOffset );
    // Field type
    int ftype = block[endOffset[0]++];
    // Example: bytes 0xFF 0xFF give -1, which resolveField turns into null.
    int index = readShortAt( block, endOffset );
    return resolveField( ftype, index, context, summaryFieldCount );
  }

  private TableField readTableField( byte[] block, int[] endOffset ) {
    // Name of field
    String name = readString( block, endOffset );
    // Field type
    TableField tablefield = new TableField();
    tablefield.fieldType = block[endOffset[0]++];
    tablefield.setName( name );
    readShortAt( block, endOffset );
    return tablefield;
  }

  private Field readFormulaField( byte[] block ) {
    FormulaField field = new FormulaField( context );
    // currentField is set before the nested blocks are read, because the string value block inside
    // them assigns its value type to currentField.
    currentField = field;

    int[] ret = new int[1];
    // The payload wraps a raw block. Inside it come a name block, an argument count, the arguments
    // (each a string, one byte and a short, all skipped), the formula text and a type byte.
    byte[] dataFormula = (byte[])readFrom( block, 0, ret );
    field.name = (String)readFrom( dataFormula, 0, ret );
    int len = readShortAt( dataFormula, ret );
    // skip the argument definitions
    for( int i = 0; i < len; i++ ) {
      readString( dataFormula, ret );
      ret[0] += 1;
      readShortAt( dataFormula, ret );
    }

    field.setFormulaTextRaw( readString( dataFormula, ret ) );
    byte fieldType = dataFormula[ret[0]];

    // Type bytes below 3 are kept and larger ones become 3; example: 5 becomes 3.
    if( fieldType < 3 ) {
      field.formulaType = fieldType;
    } else {
      field.formulaType = 3;
    }
    // The syntax byte sits 16 bytes after the type byte. A value of 1 gives 1002; any other value,
    // or a block too short to hold it, gives 1001.
    int i = ret[0] + 16;
    if( dataFormula.length > i ) {
      field.setSyntax( dataFormula[i] == 1 ? 1002 : 1001 );
    } else {
      field.setSyntax( 1001 );
    }
    return field;
  }

  private DatabaseField readDatabaseField( byte[] block ) {
    DatabaseField field = new DatabaseField( context );
    currentField = field;

    int[] bposa = new int[1];
    // The payload is swapped in by hand instead of through readFrom, so that position stays usable
    // for parsing the name inline after the nested read. Both are restored below before either
    // return.
    byte[] oldData = data;
    int oldPosition = position;
    data = block;
    position = 0;
    // The first nested block is the column name. It is a string value block, so it also sets the
    // value type on currentField.
    field.columnName = (String)readNext();
    String f;
    // The name's byte length is a short two bytes past the current position, and the text starts
    // four bytes past it. The length includes one trailing byte, so len - 1 bytes are decoded.
    int len = readShort( block, position + 2 );
    position += 4;
    // If the text starts with a control byte (below 32), those bytes are skipped and the text ends
    // at the next control byte in the original range. Example: bytes 0x01 'A' 'B' 0x00 with len 4
    // move past 0x01, stop at 0x00, and set len to 3, which decodes "AB".
    if( block[position] < 32 ) {
      int bposb = position + len;
      // skip leading control characters
      while( position < bposb && block[position] < 32 ) {
        position++;
      }
      len = bposb - position;
      for( bposa[0] = position; bposa[0] < position + len; bposa[0]++ ) {
        if( block[bposa[0]] < 32 ) {
          break;
        }
      }
      len = bposa[0] - position + 1;
    }

    try {
      // Decodes as Cp1252 first; any failure falls back to the platform default charset.
      f = new String( block, position, len - 1, "Cp1252" );
    } catch( Throwable ex ) {
      f = new String( block, position, len - 1 );
    }
    try {
      // If setName throws, the name is assigned to the field directly instead.
      field.setName( f );
    } catch( Exception e ) {
      field.name = f;
    }
    data = oldData;
    position = oldPosition;
    // With a single table source that has SQL text, the field is returned as read; otherwise it
    // goes through resolveDatabaseField, which also returns it unchanged.
    if( context.getDatabaseTables().getDatasourceCount() > 0 ) {
      Datasource ds = context.getDatabaseTables().getDatasource( 0 );
      if( ds.getTableSourceCount() == 1 ) {
        TableSource tr = ds.getTableSource( 0 );
        if( tr.getSql() != null && tr.getSql().length() > 0 ) {
          // we are in case of pure sql!
          return field;
        }
      }
    }
    return resolveDatabaseField( context.getDatabaseTables(), field );
  }

  static DatabaseField resolveDatabaseField( DatabaseTables dbTables, DatabaseField field ) {
    // Returns the given field unchanged; the tables argument is not read.
    return field;
  }

  /**
   * Read the value of a value reference.
   *
   * @param data
   *          memory block for decoding
   * @return Object found or null
   */
  private Object readValueRef( byte[] data ) {
    // The payload holds exactly one nested block, and its object is returned.
    return readAtOffset( data, 0 );
  }

  /**
   * Reads a string and sets the value type of the current field.
   *
   * @param data
   *          memory block for decoding
   * @return the string
   */
  private Object readStringValue( byte[] data ) {
    // Layout: an int length, that many UTF-8 bytes, and a type short read at offset sc + 3, which
    // TypeConverter maps onto currentField. Example: sc = 5 puts the text at 4..8 and reads the
    // short from bytes 8 and 9. The reader that opened the field must already have set
    // currentField.
    int sc = readInt( data, 0 );
    String cStr = decodeUtf8( data, 4, sc );
    currentField.valueType = TypeConverter.mapValueType( readShort( data, sc + 3 ) );
    return cStr;
  }

  private Field readSpecialField( byte[] block ) {
    int[] ret = new int[1];
    SpecialField field = new SpecialField( context );
    currentField = field;
    // The nested name block is read only for its effect on currentField's value type; the name
    // itself is not kept. The subtype is the last payload byte.
    readFrom( block, 0, ret );
    field.subtype = block[block.length - 1];
    return field;
  }

  private Field readGroupField( byte[] block ) {
    GroupField field = new GroupField( context );
    currentField = field;
    int[] ret = new int[1];
    readFrom( block, 0, ret );
    // The group number is the byte right after the nested name block; one byte is skipped before
    // the group option byte.
    field.groupNumber = block[ret[0]];
    field.setGroupOption( block[ret[0] + 2] );
    return field;
  }

  private Object readPromptField( byte[] block ) {
    PromptField field = new PromptField( context );
    currentField = field;
    int[] ret = new int[1];
    field.name = (String)readFrom( block, 0, ret );
    // After the nested name come the prompt id and the prompt text. Then 2 bytes and one more
    // string are skipped, 3 bytes more, and then the value type byte is read.
    int id = readShortAt( block, ret );
    field.promptId = new Integer( id );
    field.promptText = readString( block, ret );
    ret[0] += 2;
    readString( block, ret );
    ret[0] += 3;
    field.valueType = TypeConverter.mapValueType( block[ret[0]] );
    ret[0]++;
    // The default value count is followed by entries, each with a short size. Types 6 and 7 decode
    // a double divided by 100, 8 a nonzero short, 9 a date, 10 a time, 11 a string and 15 a
    // timestamp; other types skip size bytes and log. Example: a stored 1234.0 with type 6 gives
    // 12.34.
    int count = readShortAt( block, ret );
    if( count > 0 ) {
      Object[] values = new Object[count];
      for( int i = 0; i < count; i++ ) {
        int size = readShortAt( block, ret );
        switch( field.valueType ) {
          case 6:
            values[i] = new Double( Double.longBitsToDouble( readLong( block, ret ) ) / 100.0 );
            break;
          case 7:
            values[i] = new Double( Double.longBitsToDouble( readLong( block, ret ) ) / 100.0 );
            break;
          case 8:
            values[i] = readShortAt( block, ret ) != 0;
            break;
          case 9:
            values[i] = readDate( block, ret );
            break;
          case 10:
            values[i] = readTime( block, ret );
            break;
          case 11:
            values[i] = readString( block, ret );
            break;
          case 15:
            values[i] = readTimestamp( block, ret );
            break;
          default:
            ret[0] += size;
            BaseUtils.info( ReportMessages.getMessage( "UnknownDatatype", new Integer( field.valueType ), new Integer( size ) ) );
            break;
        }
      }
      // If any DefaultValue rejects its value, all default values are dropped and the error is
      // logged.
      try {
        DefaultValue[] defaultValues = new DefaultValue[values.length];
        for( int i = 0; i < defaultValues.length; i++ ) {
          defaultValues[i] = new DefaultValue( values[i], null, field.getValueType() );
        }
        field.setDefaultValues( defaultValues );
      } catch( IllegalArgumentException e ) {
        BaseUtils.error( "Default values had to be ignored" );
        BaseUtils.printStackTrace( e );
      }
    }
    // The range flag is followed by two doubles, an unused string, and pairs of dates, times and
    // timestamps. All of them are read whether or not a range is set, so the offset always lands
    // on the same place.
    field.range = readShortAt( block, ret ) == 1;
    Double firstNumber = new Double( Double.longBitsToDouble( readLong( block, ret ) ) );
    Double secondNumber = new Double( Double.longBitsToDouble( readLong( block, ret ) ) );
    readString( block, ret );
    Date firstDate = readDate( block, ret );
    Date secondDate = readDate( block, ret );
    Time firstTime = readTime( block, ret );
    Time secondTime = readTime( block, ret );
    Timestamp firstTimestamp = readTimestamp( block, ret );
    Timestamp secondTimestamp = readTimestamp( block, ret );
    // For types 6, 7 and 11 the range starts at the second number and ends at the first; dates,
    // times and timestamps use the first as start. Other types get no range.
    if( field.range ) {
      switch( field.valueType ) {
        case 6:
        case 7:
        case 11:
          field.rangeStart = secondNumber;
          field.rangeEnd = firstNumber;
          break;
        case 9:
          field.rangeStart = firstDate;
          field.rangeEnd = secondDate;
          break;
        case 10:
          field.rangeStart = firstTime;
          field.rangeEnd = secondTime;
          break;
        case 15:
          field.rangeStart = firstTimestamp;
          field.rangeEnd = secondTimestamp;
          break;
      }
    }
    // After skipping 3 bytes, a series of shorts follows: editable unless the value is 1, then
    // multiple values, two discrete-type flags, length limit, maximum length and sort direction.
    // When both discrete flags are 1, the later one wins and discreteType is 1.
    ret[0] += 3;
    field.setEditable( readShortAt( block, ret ) != 1 );
    field.allowMultipleValues = readShortAt( block, ret ) == 1;
    if( readShortAt( block, ret ) == 1 ) {
      field.discreteType = 0;
    }
    if( readShortAt( block, ret ) == 1 ) {
      field.discreteType = 1;
    }
    field.lengthLimited = readShortAt( block, ret ) == 1;
    field.maxLength = readShortAt( block, ret );
    field.sortAscending = readShortAt( block, ret ) == 1;
    field.sprocParameterName = readString( block, ret );
    // The tail is read only when bytes remain: a flag that sets discreteType 2, a description-only
    // byte, and one description string per default value. With a count of 0 the descriptions array
    // is empty.
    if( block.length > ret[0] ) {
      if( readShortAt( block, ret ) == 1 ) {
        field.discreteType = 2;
      }
      ret[0] += 2;
      field.descriptionOnly = block[ret[0]] == 1;
      ret[0] += 4;
      String[] descriptions = new String[count];
      for( int i = 0; i < count; i++ ) {
        descriptions[i] = readString( block, ret );
      }
      field.setPromptValueDescriptions( descriptions );
    }
    try {
      // Prompt fields are initialized only in subreports, or when the PROMPT_FIELD_INIT setting is
      // true; a ReportException is logged and the field is still returned.
      if( context.subreportLevel > 0 || (Boolean)ParserSettings.PROMPT_FIELD_INIT.get() ) {
        field.initialize();
      }
    } catch( ReportException e ) {
      BaseUtils.error( e );
    }
    return field;
  }

  private Object readSortField( byte[] block ) {
    SortField field = new SortField( context );
    currentField = field;
    int[] ret = new int[1];
    field.setField( readFieldRef( block, ret ) );
    field.subtype = block[ret[0]];
    // Subtype 0 gives direction 1 and any other value gives direction 2.
    int direction = field.subtype == 0 ? 1 : 2;
    // Inside a crosstab, the sort field also updates the group at groupIndex. That group must
    // already have a BySummaryOrder, which receives the direction; if its N is above 0, the type
    // becomes 52 for direction 2 or 53 for direction 1. groupIndex then moves to the next group.
    if( currentContainer != null && currentContainer instanceof CrossTabBase ) {
      Group group = ( (CrossTabBase)currentContainer ).getGroup( groupIndex );
      BySummaryOrder bySummaryOrder = group.bySummaryOrder;
      bySummaryOrder.setSortDirection( direction );
      if( bySummaryOrder.getN() > 0 ) {
        if( bySummaryOrder.getSortDirection() == 2 ) {
          bySummaryOrder.setSortType( 52 );
        } else if( bySummaryOrder.getSortDirection() == 1 ) {
          bySummaryOrder.setSortType( 53 );
        }
      }
      group.setBySummaryOrder( bySummaryOrder );
      ( (CrossTabBase)currentContainer ).setGroup( group, groupIndex );
      groupIndex++;
    }
    return field;
  }

  private Object readHeaderInts( byte[] block ) {
    int[] counts = new int[3];
    // Only the first entry is set, from the first short divided by 256; example: 0x0500 gives 5.
    // The other two entries start at zero.
    counts[0] = readShort( block, 0 ) / 256;
    return counts;
  }

  private Object readSummaryCounts( byte[] block ) {
    int[] ret = new int[1];
    // The payload starts with a nested counts block, and the short after it becomes entry 1 of
    // that same array.
    int[] counts = (int[])readFrom( block, 0, ret );
    counts[1] = readShortAt( block, ret );
    return counts;
  }

  private Object readGroupCounts( byte[] block ) {
    int[] ret = new int[1];
    // Same as readSummaryCounts, but the short after the nested block becomes entry 2.
    int[] counts = (int[])readFrom( block, 0, ret );
    counts[2] = readShortAt( block, ret );
    return counts;
  }

  private Object readSummaryField( byte[] block ) {
    SummaryField field = new SummaryField( context );
    currentField = field;

    int[] offset = new int[1];
    // The payload holds a nested raw block with name, operation and field data, followed by two
    // parameter descriptors, each a kind byte and then a value.
    byte[] data = (byte[])readFrom( block, 0, offset );
    byte type1 = block[offset[0]++];
    // Kind 1 reads a short id when fewer than 4 bytes remain, and otherwise a field reference made
    // into a unique formula. Kind 2 always reads an id, and kind 3 always reads a reference. Any
    // other kind reads no value.
    switch( type1 ) {
      case 1:
        if( ( block.length - offset[0] ) < 4 ) {
          field.firstParameterId = readShortAt( block, offset );
        } else {
          field.firstParameterFormula = FormulaField.makeUniqueFormulaField( readFieldRef( block, offset ) );
        }
        break;

      case 2:
        field.firstParameterId = readShortAt( block, offset );
        break;

      case 3:
        field.firstParameterFormula = FormulaField.makeUniqueFormulaField( readFieldRef( block, offset ) );
        break;
    }
    byte type2 = block[offset[0]++];
    // Both kinds are packed into one int, the first in the high byte. Example: kinds 1 and 2 give
    // 0x0102 = 258.
    field.parameterKinds = ( type1 << 8 ) | type2;

    switch( type2 ) {
      case 1:
        if( ( block.length - offset[0] ) < 4 ) {
          field.secondParameterId = readShortAt( block, offset );
        } else {
          field.secondParameterFormula = FormulaField.makeUniqueFormulaField( readFieldRef( block, offset ) );
        }
        break;

      case 2:
        field.secondParameterId = readShortAt( block, offset );
        break;

      case 3:
        field.secondParameterFormula = FormulaField.makeUniqueFormulaField( readFieldRef( block, offset ) );
        break;
    }

    // Name of field
    field.name = (String)readFrom( data, 0, offset );

    // Update the list
    if( context.summaryFields == null ) {
      // Summary fields are added to the context list as they are read, before readDatabaseFields
      // builds its new array.
      context.summaryFields = new SummaryField[1];
      context.summaryFields[0] = field;
    } else {
      Fields.appendField( context.summaryFields, field );
    }

    // An empty or missing name is generated by createName.
    if( field.name == null || field.name.length() == 0 ) {
      field.createName();
    }

    field.subtype = readShortAt( data, offset ) >> 8;
    field.operation = readShortAt( data, offset );
    field.setField( readTableField( data, offset ) );
    field.referenceField = readFieldRef( data, offset );
    // The percent flag is read from the byte after the reference if there is one. Then, for any
    // data longer than 4 bytes, the byte at length - 4 overrides it.
    if( offset[0] < data.length ) {
      field.setShowPercentVal( data[offset[0]] == 1 );
    }
    if( data.length - 4 > 0 ) {
      field.setShowPercentVal( data[data.length - 4] == 1 );
    }
    return field;
  }

  private Field readSqlField( byte[] block ) {
    SQLField field = new SQLField( context );
    currentField = field;

    int[] ret = new int[1];
    // A name block is followed by the SQL expression string, which is trimmed when present.
    field.name = (String)readFrom( block, 0, ret );

    field.sqlExpression = readString( block, ret );
    if( field.sqlExpression != null ) {
      field.sqlExpression = field.sqlExpression.trim();
    }

    return field;
  }

  /**
   * Read all properties of groups with header and footer area.
   *
   * @param block
   *          bytearray with group info block payload.
   * @param tag
   *          tag of the group block
   * @param areatype
   *          area type of the group
   * @return Group-Object
   */
  private Object readGroup( byte[] block, int tag, int areatype ) {
    int[] endOffset = new int[1];
    Group group = new Group( context );
    // The group becomes the current container, so that the group definition and specified order
    // blocks nested inside apply to it.
    currentContainer = group;
    group.setAreaType( areatype );

    // read header and footer area
    boolean b = true;
    // Blocks are read until the closing tag one higher than the opening tag. The first Area
    // becomes the header and any later Area the footer, so the last one wins. Other values are
    // dropped, but their effects on the context remain.
    do {
      Object obj = readObject( endOffset );
      if( obj instanceof Area ) {
        if( b ) {
          group.header = (Area)obj;
        } else {
          group.footer = (Area)obj;
        }
        b = false;
      }
    }
    while( endOffset[0] != tag + 1 );

    // Report and page groups store both areas in the context, and the detail group stores only its
    // header.
    switch( tag ) {
      case 0x3882:
        context.reportHeader = group.header;
        context.reportFooter = group.footer;
        break;
      case 0x3884:
        context.pageHeader = group.header;
        context.pageFooter = group.footer;
        break;
      case 0x3886:
        context.detail = group.header;
        break;
      case 0x3888:
        // For a real group the payload holds a repeat-header short at 0 and a keep-together short
        // at 2, which gives -1 when nonzero and 0 otherwise, plus an indentation short at 6 when
        // the payload is longer than 4 bytes.
        int r = readShort( block, 0 );
        group.repeatGroupHeader = r != 0;
        int k = 0;
        if( readShort( block, 2 ) != 0 ) {
          k = -1;
        }
        group.setKeepTogether( k );
        if( block.length > 4 ) {
          group.indentation = readShort( block, 6 );
        }
        break;
    }
    return group;
  }

  /**
   * Read the group definition with the field reference for grouping.
   *
   * @param block
   *          bytearray with group definition block payload.
   * @return null
   */
  private Object readGroupDefinition( byte[] block ) {
    int[] endOffset = new int[1];
    Field tfield;

    if( currentContainer instanceof Group ) {
      Group group = (Group)currentContainer;
      // For a plain group, a missing grouping field logs a warning only for area type 30, and the
      // method returns before its readUntil, so the blocks up to 0x38E6 are left for the enclosing
      // loop.
      group.setField( readFieldRef( block, endOffset ) );
      if( group.getField() == null ) {
        if( group.getAreaType() == 30 ) {
          context.addWarning( ReportExceptionFactory.createReportException( ReportErrorCode.Parser_Misc_Warning, "Group without grupping field." ) );
        }
        return null;
      }
      // After the reference come the section byte, the sort type byte, one skipped byte, a string,
      // two shorts and an "other" name. For sort type 3 the string becomes the specified order's
      // other name.
      group.setSectionWillBePrinted( block[endOffset[0]] );

      group.getField().setGroup( group );
      endOffset[0]++;
      group.setSortType( block[endOffset[0]] );
      endOffset[0] += 2;
      String separators = readString( block, endOffset );
      if( group.getSort() == 3 ) {
        if( group.specifiedOrder == null ) {
          group.specifiedOrder = new SpecifiedOrder();
        }
        group.specifiedOrder.setOtherName( separators );
      }

      int spreadOverRows = readShortAt( block, endOffset );
      int nGroups = readShortAt( block, endOffset );
      boolean others = nGroups != 0;

      String otherName = readString( block, endOffset );
      // A positive spread count creates a BySummaryOrder with that N. The other name defaults to
      // "Other" when empty, and a nonzero group count turns "other" on.
      if( spreadOverRows > 0 ) {
        group.setBySummaryOrder( new BySummaryOrder() );
        if( otherName == null || otherName.length() == 0 ) {
          otherName = "Other";
        }
        group.bySummaryOrder.setOtherName( otherName );
        if( spreadOverRows < 0 ) {
          spreadOverRows = 0;
        }
        group.bySummaryOrder.setN( spreadOverRows );
        group.bySummaryOrder.setOther( others ? 1 : 0 );
      }
      // The group name field is tied to the grouping field and its group, and takes the grouping
      // field's value type.
      group.groupNameField = (GroupField)readFieldRef( block, endOffset );
      if( group.groupNameField != null ) {
        group.groupNameField.setField( group.getField() );
        group.groupNameField.setGroup( group );
        group.groupNameField.valueType = group.getField().valueType;
      }
      // One reference is read and dropped, then 12 bytes are skipped. The tail with group name
      // formula, hierarchy flag, parent field and customization byte is read only when bytes
      // remain.
      readFieldRef( block, endOffset );
      endOffset[0] += 12;
      if( block.length > endOffset[0] ) {
        group.setGroupNameFormula( (FormulaField)readFieldRef( block, endOffset ) );
        group.hierarchicalGrouping = readShortAt( block, endOffset ) != 0;
        group.parentField = readFieldRef( block, endOffset );
        readFieldRef( block, endOffset );
        group.customizeGroupNameField = block[block.length - 1];
      }
    } else if( currentContainer instanceof CrossTabBase ) {
      // In a crosstab, the field is added to the crosstab. For a non-summary field the matching
      // group is set up like a plain group and remembered as currentGroup, which
      // readSpecifiedOrder uses, and groupIndex is reset to 0.
      CrossTabBase ctbg = (CrossTabBase)currentContainer;
      Field field = readFieldRef( block, endOffset );
      ctbg.addField( field );

      if( !( field instanceof SummaryField ) ) {
        Group group = ctbg.findGroup( field );
        groupIndex = 0;
        if( group != null ) {
          if( group.isDate() ) {
            // The section byte is applied only to date groups, but the offset moves past it in
            // every case.
            group.setSectionWillBePrinted( block[endOffset[0]] );
          }
          endOffset[0]++;
          group.setSortType( block[endOffset[0]] );
          endOffset[0] += 2;
          String separators = readString( block, endOffset );
          if( group.getSort() == 3 ) {
            if( group.specifiedOrder == null ) {
              group.specifiedOrder = new SpecifiedOrder();
            }
            group.specifiedOrder.setOtherName( separators );
          }
          currentGroup = group;
          int spreadOverRows = readShortAt( block, endOffset );
          int nGroups = readShortAt( block, endOffset );
          boolean others = nGroups != 0;
          String otherName = readString( block, endOffset );
          if( spreadOverRows > 0 ) {
            group.setBySummaryOrder( new BySummaryOrder() );
            if( otherName == null || otherName.length() == 0 ) {
              otherName = "Other";
            }
            group.bySummaryOrder.setOtherName( otherName );
            if( spreadOverRows < 0 ) {
              spreadOverRows = 0;
            }
            group.bySummaryOrder.setN( spreadOverRows );
            group.bySummaryOrder.setOther( others ? 1 : 0 );
          }
        }
      }
      readFieldRef( block, endOffset );
      readFieldRef( block, endOffset );

    } else { // must be a CrossTab element
      // Otherwise the container is a crosstab row element (type 51) or column element (type 52).
      // The suppress flags are first read at fixed distances from the end, length - 30 and length
      // - 34, and then overwritten by the bytes read from the front further down.
      tfield = readFieldRef( block, endOffset );
      if( tfield != null ) {
        ( (Element)currentContainer ).setField( tfield );
      }
      Group group = null;
      switch( ( (Element)currentContainer ).type ) {
        case 51:
          ( (CrossTabRowElement)currentContainer ).setSuppressGroupLabel( block[block.length - 30] == 1 );
          ( (CrossTabRowElement)currentContainer ).setSuppressTotal( block[block.length - 34] == 1 );
          group = ( (CrossTabRowElement)currentContainer ).getGroup();
          break;
        case 52:
          ( (CrossTabColumnElement)currentContainer ).setSuppressGroupLabel( block[block.length - 30] == 1 );
          ( (CrossTabColumnElement)currentContainer ).setSuppressTotal( block[block.length - 34] == 1 );
          group = ( (CrossTabColumnElement)currentContainer ).getGroup();
          break;
      }
      // If the element has no group, a new Group is created; it reaches the element only through
      // its field's setGroup.
      if( group == null ) {
        group = new Group( context );
      }

      if( ( (Element)currentContainer ).getField() != null ) {
        ( (Element)currentContainer ).getField().setGroup( group );
      }

      group.setSectionWillBePrinted( block[endOffset[0]] );

      endOffset[0]++;
      group.setSortType( block[endOffset[0]] );
      endOffset[0] += 2;
      // Two strings and four bytes are skipped, then the group name field and one more reference
      // are read.
      readString( block, endOffset );

      endOffset[0] += 4;
      readString( block, endOffset );
      group.groupNameField = (GroupField)readFieldRef( block, endOffset );
      if( ( (Element)currentContainer ).boundField != null ) {
        group.groupNameField.setField( ( (Element)currentContainer ).boundField );
      }
      readFieldRef( block, endOffset );

      // Skips five bytes to the suppress-total byte, then four more to the suppress-group-label
      // byte, then three more.
      endOffset[0] += 5;

      if( ( (Element)currentContainer ).type == 52 ) {
        ( (CrossTabColumnElement)currentContainer ).setSuppressTotal( block[endOffset[0]] == 1 );
      }
      if( ( (Element)currentContainer ).type == 51 ) {
        ( (CrossTabRowElement)currentContainer ).setSuppressTotal( block[endOffset[0]] == 1 );
      }
      endOffset[0] += 4;

      if( ( (Element)currentContainer ).type == 52 ) {
        ( (CrossTabColumnElement)currentContainer ).setSuppressGroupLabel( block[endOffset[0]] == 1 );
      }
      if( ( (Element)currentContainer ).type == 51 ) {
        ( (CrossTabRowElement)currentContainer ).setSuppressGroupLabel( block[endOffset[0]] == 1 );
      }

      endOffset[0] += 3;

      // The group name formula is read only when the last payload byte is above 0 and bytes
      // remain.
      if( block[block.length - 1] > 0 ) {
        if( block.length > endOffset[0] ) {
          group.setGroupNameFormula( (FormulaField)readFieldRef( block, endOffset ) );
          group.customizeGroupNameField = block[block.length - 1];
        }
      }
    }
    // Reads the remaining blocks up to the closing tag 0x38E6.
    readUntil( 0x38E6 );
    return null;
  }

  /**
   * Read all properties of an area and its sections.
   *
   * @param block
   *          bytearray with area block payload.
   * @return the area
   */
  private Object readArea( byte[] block ) {
    int[] offset = new int[1];

    // read the Section references
    int sectionCount = readInt( block, 2 );
    // The section count is the int at payload offset 2. The next block is dropped, and the one
    // after it is the layout data block; its first nested block holds the fixed flags, and
    // returnVal points past it to the formula references.
    readNext();

    int[] returnVal = new int[1];
    // data block for layout values
    byte[] data = (byte[])readNext();
    byte[] dbSource = (byte[])readFrom( data, 0, returnVal );

    Section[] sections = new Section[sectionCount];
    // Area type and special section are the high bytes of the shorts at 0 and 2. Example: 0x1C00 /
    // 256 = 28. TypeConverter maps them to an area type.
    int areatype = readShort( dbSource, 0 ) / 256;
    int specialSection = readShort( dbSource, 2 ) / 256;
    readShort( dbSource, 4 );

    Area area = new Area( TypeConverter.toAreaType( areatype, specialSection ), context );
    area.sections = sections;
    // A zero short means visible and shows on repeat; the later flags are true when nonzero.
    boolean visible = readShort( dbSource, 6 ) == 0;
    boolean showRepeat = readShort( dbSource, 8 ) == 0;
    area.applyVisibility( visible, showRepeat );
    area.applyDrillDownVisibility( visible, showRepeat );
    area.setNewPageBefore( readShort( dbSource, 10 ) != 0 );
    area.setNewPageAfter( readShort( dbSource, 12 ) != 0 );

    area.keepTogether = ( readShort( dbSource, 14 ) != 0 );
    area.setResetPageNumber( readShort( dbSource, 18 ) != 0 );
    area.setAtBottomOfPage( readShort( dbSource, 20 ) != 0 );

    area.setBackColor( readInt( dbSource, 24 ) );

    // The formula references follow in a fixed order, and the unused ones are read only to move
    // the offset. The section properties are applied after the suppress formula is set. The last
    // reference is read only if bytes remain.
    area.suppressFormula = (FormulaField)readFieldRef( data, returnVal );
    readFieldRef( data, returnVal );
    PropertiesApplier.applySectionProperties( area, context.getEngine() );
    area.setNewPageBeforeFormula( (FormulaField)readFieldRef( data, returnVal ) );
    area.setNewPageAfterFormula( (FormulaField)readFieldRef( data, returnVal ) );
    area.keepTogetherFormula = (FormulaField)readFieldRef( data, returnVal );
    readFieldRef( data, returnVal );
    area.setResetPageNumberFormula( (FormulaField)readFieldRef( data, returnVal ) );
    area.setAtBottomOfPageFormula( (FormulaField)readFieldRef( data, returnVal ) );
    readFieldRef( data, returnVal );
    area.backColorFormula = (FormulaField)readFieldRef( data, returnVal );
    if( data.length > returnVal[0] ) {
      readFieldRef( data, returnVal );
    }

    // read the sections
    int count = 0;
    // Sections are read until the area closing tag 0x388B and stored in the order they arrive, in
    // an array sized by the section count.
    do {
      Object nextObj = readObject( offset );
      if( nextObj instanceof Section ) {
        sections[count++] = (Section)nextObj;
      }
    }
    while( offset[0] != 0x388B ); // Area end

    if( area.sections.length == 1 ) {
      // With exactly one section, suppress-on-drilldown becomes the AND of area and section, since
      // !(!a | !s) equals a & s, and new page before and after become the OR of both. Example:
      // area true and section false give false.
      area.setSuppressOnDrillDown( !( !area.isSuppressOnDrillDown() | !sections[0].isSuppressOnDrillDown() ) );
      area.setNewPageBefore( area.isNewPageBefore() | sections[0].isNewPageBefore() );
      area.setNewPageAfter( area.isNewPageAfter() | sections[0].isNewPageAfter() );
    }
    return area;
  }

  /**
   * Read all properties of a single section.
   *
   * @param block
   *          bytearray with section block payload.
   * @return the section
   */
  private Object readSection( byte[] block, int tag, int areaType ) {
    // The new section also becomes currentSection, so that the element readers that follow attach
    // their elements to it.
    Section section = currentSection = new Section( areaType, context );
    int[] offset = new int[1];

    byte[] data = (byte[])readAtOffset( block, 0 );
    // Inside a subreport whose last read subreport element is not on demand, a section gets the
    // full paper width; otherwise it gets paper width minus both margins. Example: 12240 - 720 -
    // 720 = 10800.
    if( context.subreportLevel != 0 && currentSubreport != null && !currentSubreport.onDemand ) {
      section.width = context.getReportProperties().getPaperWidth();
    } else {
      section.width = context.getReportProperties().getPaperWidth()
          - context.getReportProperties().getMarginLeft() - context.getReportProperties().getMarginRight();
    }
    // The height is the int at offset 0 of the first nested block of the payload.
    section.height = readInt( data, 0 );

    // The section's closing tag is one higher than its opening tag.
    tag = tag + 1;

    // One block is dropped; the next is the data block, whose first nested block holds flag bytes
    // at even offsets 6 to 22 and the back color int at 23.
    readNext();

    byte[] dbs = (byte[])readNext();

    // read the formulas from the data block
    int[] returnVal = new int[1];
    byte[] dbsource = (byte[])readFrom( dbs, 0, returnVal );

    boolean visible = ( dbsource[6] == 0 );
    boolean showRepeat = ( dbsource[8] == 0 );

    section.applyVisibility( visible, showRepeat );
    section.applyDrillDownVisibility( visible, showRepeat );

    section.setNewPageBefore( dbsource[10] != 0 );
    section.setNewPageAfter( dbsource[12] != 0 );
    section.keepTogether = ( dbsource[14] != 0 );
    section.setSuppressIfBlank( dbsource[16] != 0 );
    section.setResetPageNumber( dbsource[18] != 0 );
    section.setAtBottomOfPage( dbsource[20] != 0 );
    section.setUnderlayFollow( dbsource[22] != 0 );
    section.setBackColor( readInt( dbsource, 23 ) );

    // Formula references follow as in readArea, with unused ones read only to move the offset, and
    // one optional reference at the end.
    section.suppressFormula = (FormulaField)readFieldRef( dbs, returnVal );
    PropertiesApplier.applySectionProperties( section, context.getEngine() );

    readFieldRef( dbs, returnVal );

    section.setNewPageBeforeFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.setNewPageAfterFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.keepTogetherFormula = (FormulaField)readFieldRef( dbs, returnVal );
    section.setSuppressIfBlankFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.setResetPageNumberFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.setAtBottomOfPageFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.setUnderlayFollowFormula( (FormulaField)readFieldRef( dbs, returnVal ) );
    section.backColorFormula = (FormulaField)readFieldRef( dbs, returnVal );
    if( dbs.length > returnVal[0] ) {
      readFieldRef( dbs, returnVal );
    }

    // read the elements in the section
    do {
      // Elements are added until the closing tag, and values that are not elements are dropped.
      Object nextObj = readObject( offset );
      if( nextObj instanceof Element ) {
        section.addElement( (Element)nextObj );
      }
    }
    while( offset[0] != tag );

    return section;
  }

  private Object readFieldElement( byte[] block ) {
    FieldElement element = new FieldElement( context, currentSection );
    // The field element becomes the current element, so that the format blocks up to 0x38A0 apply
    // to it.
    currentElement = element;

    // Marked as having a number format, so readNumberFormat leaves it alone when a format block
    // matches the default format.
    element.numberFormatSet = true;
    int[] ret = new int[1];
    readFrom( block, 0, ret );
    element.boundField = readFieldRef( block, ret );
    // When this element was read through readFrom, data is the wrapping payload and is used up at
    // this point, so the element returns at once and the enclosing reader reads what follows from
    // the outer stream.
    if( data.length == position ) {
      return element;
    }
    readUntil( 0x38A0 );
    return element;
  }

  private Object readSubreport( byte[] block ) {
    Subreport subReport = new Subreport( context, currentSection, false );
    currentElement = subReport;

    int[] ret = new int[1];
    readFrom( block, 0, ret );
    // The subreport id is the int right after the nested block, and the on-demand short sits 6
    // bytes further; 8 bytes are then skipped before the two label formulas.
    subReport.subreportId = readInt( block, ret[0] );
    subReport.onDemand = readShort( block, ret[0] + 6 ) == 1;
    ret[0] += 8;

    subReport.onDemandLinkLabelFormula = (FormulaField)readFieldRef( block, ret );
    subReport.onDemandTabLabelFormula = (FormulaField)readFieldRef( block, ret );
    readUntil( 0x38A4 );
    // currentSubreport is set only after readUntil, so blocks read inside this element still see
    // the previously read subreport.
    currentSubreport = subReport;
    return subReport;
  }

  private Object readSubreportLinks( byte[] block ) {
    // The nested raw block starts with the link count. Each link is then read from the stream, and
    // the array is attached to currentElement, which must be the Subreport.
    byte[] dsr = (byte[])readAtOffset( block, 0 );
    SubreportLink[] lnks = new SubreportLink[readShort( dsr, 0 )];
    Subreport subreport = (Subreport)currentElement;
    subreport.subreportLinks = lnks;
    for( int i = 0; i < lnks.length; i++ ) {
      lnks[i] = (SubreportLink)readNext();
    }

    readUntil( 0x3905 );
    return lnks;
  }

  private Object readSkippedString( byte[] block ) {
    // A length-prefixed string is read from the payload and dropped.
    readString( block, new int[1] );
    return null;
  }

  /**
   * Parse a subreport link.
   * @param block
   *          byte array to parse
   * @return SubreportLink
   */
  private SubreportLink readSubreportLink( byte[] block ) {
    SubreportLink ret = new SubreportLink( (Subreport)currentElement );
    int[] offset = { 0 };

    // An address flag short and a field reference come first. When exactly 5 bytes remain, one
    // byte is skipped and the link type and link index are the shorts at length - 4 and length -
    // 2; otherwise the type is 0 and the index null.
    int adrFlag2 = readShortAt( block, offset );
    Field field = readFieldRef( block, offset );
    Integer order = null;
    int type = 0;
    if( block.length - offset[0] == 5 ) {
      offset[0] = block.length - 4;
      type = readShortAt( block, offset );
      order = new Integer( readShortAt( block, offset ) );
    }
    // An exception from any setter is logged, and the link is returned with the values set so far.
    try {
      ret.setAddressFlag( adrFlag2 );
      ret.setMainField( field, false );
      ret.setLinkIndex( order );
      ret.setLinkType( mapLinkType( type ) );
    } catch( Exception no_err ) {
      BaseUtils.printStackTrace( no_err );
    }
    return ret;
  }

  /**
   * Map the link type of the report file to the internal type.
   * @param decoderType Type in given report
   * @return internal type or -1
   */
  private int mapLinkType( int decoderType ) {
    int t;
    // Example: file type 9 maps to 11, and a type with no case, such as 3, maps to -1.
    switch( decoderType ) {
      case 0:
        t = 14;
        break;
      case 1:
        t = 13;
        break;
      case 2:
        t = 12;
        break;
      case 4:
        t = 16;
        break;
      case 9:
        t = 11;
        break;
      case 10:
        t = 17;
        break;
      default:
        t = -1;
        break;
    }
    return t;
  }

  /**
   * read the text element and the paragraphs.
   */
  private Object readText( byte[] block ) {
    int[] ret = new int[1];
    Text text;
    // The text becomes the current element before its nested block is read, so that the format
    // blocks apply to it.
    currentElement = text = new Text( context, currentSection );
    readFrom( block, 0, ret );
    // Six bytes after the nested block are skipped, then the reading order and paragraph count
    // shorts follow; the count only sizes the array here.
    ret[0] += 6;
    text.readingOrder = readShortAt( block, ret );
    text.paragraphs = new Paragraph[readShortAt( block, ret )];
    // When the text was read through readFrom, as in readTextBlock, the payload is used up at this
    // point, and the paragraphs are read later by the enclosing reader from the outer stream.
    if( data.length == position ) {
      return text;
    }
    readParagraphs( text );
    readUntil( 0x38A6 );
    return text;
  }

  private Object readTextBlock( byte[] block ) {
    // The payload wraps a Text block; reading it sets currentElement to that Text, and its
    // paragraphs then come from the main stream.
    Text text = (Text)readAtOffset( block, 0 );
    readParagraphs( text );
    readUntil( 0x38A8 );

    return text;
  }

  /**
   * Read all Paragraphs of one text.
   *
   * @param text
   *          Text to be handled
   */
  private void readParagraphs( Text text ) {
    // Three blocks are read and dropped. The loop then reads one paragraph per array slot, sized
    // earlier from the stored count.
    readNext();
    readNext();
    int tableRows = text.paragraphs.length;
    readNext();
    for( int i = 0; i < tableRows; i++ ) {
      Paragraph paragraph = text.paragraphs[i] = (Paragraph)readNext();
      // check for html text
      for( int l = 0; l < paragraph.fontElements.length; l++ ) {
        // A font element of type 60 in any paragraph marks the whole text as containing HTML.
        if( paragraph.fontElements[l].type == 60 ) {
          text.containsHtml = true;
          break;
        }
      }
    }
  }

  /**
   * The paragraph is an element belonging only to a text.
   *
   * @param block
   *          byte array for the paragraph block
   *
   * @return the paragraph element to add to the text element
   */
  private Object readParagraph( byte[] block ) {
    // The Text is saved and the new paragraph becomes the current element, so that the text and
    // field parts read next can use it as their parent. The Text is restored at the end, so the
    // next paragraph gets it back as parent.
    Element ele = currentElement;
    Paragraph newElement;
    currentElement = newElement = new Paragraph( (Text)currentElement );
    newElement.section = currentSection;
    // Read the paragraph attributes
    newElement.setLeftIndent( readInt( block, 0 ) );
    newElement.setRightIndent( readInt( block, 4 ) );
    newElement.setFirstLineIndent( readInt( block, 8 ) );
    newElement.alignment = readShort( block, 11 );
    int count = readShort( block, 13 );
    // skip the tab stops
    for( int i = 0; i < count; i++ ) {
      readNext();
    }
    // Number of FontElements
    count = readShort( block, 15 );
    newElement.fontElements = new AbstractFontElement[count];
    for( int i = 0; i < count; i++ ) {
      // Each font element is the next block, a text part or a field part, each returning an
      // AbstractFontElement.
      newElement.fontElements[i] = (AbstractFontElement)readNext();
    }
    // The line spacing mode byte at 17 chooses absolute spacing from the short at 20 when it is 1,
    // and relative spacing from the short at 18 otherwise; each is read only if the payload is
    // long enough.
    if( block.length > 17 ) {
      if( block[17] == 1 ) {
        if( block.length > 20 ) {
          newElement.setLineSpacingAbsolute( readShort( block, 20 ) );
        }
      } else {
        if( block.length > 18 ) {
          newElement.setLineSpacingRelative( readShort( block, 18 ) );
        }
      }
    }
    readUntil( 0x38C1 );
    currentElement = ele;
    return newElement;
  }

  private Object readTextPart( byte[] block ) {
    Element oldElement = currentElement;
    Element element;
    element = new TextPart( (Paragraph)currentElement, context );
    currentElement = element;

    // The nested blocks are read before the text is decoded, because the font block among them
    // sets the charset on this part that the decoding uses.
    readUntil( 0x38C3 );
    // The text length is the int at payload offset 0, and the bytes start at offset 4.
    element.textValue = decodeTextEncoded( block, 4, readInt( block, 0 ), currentElement.charset );

    currentElement = oldElement;
    return element;
  }

  private Object readFieldPart( byte[] block ) {
    Element oldElement = currentElement;
    FieldPart element;
    element = new FieldPart( (Paragraph)currentElement, context );
    currentElement = element;

    int[] ret = { 0 };
    element.numberFormatSet = true;
    // The payload begins with the bound field reference. numberFormatSet is set first so that a
    // default number format block does not override this part.
    element.boundField = readFieldRef( block, ret );
    readUntil( 0x38C5 );
    currentElement = oldElement;
    return element;
  }

  private Object readLine( byte[] block, int tag ) {
    int[] offset = new int[1];
    AbstractLineElement line;
    // Tag 0x38AC makes a Box and any other tag a Line. Both become the current element, so the
    // position, size and style blocks apply to them.
    if( tag == 0x38AC ) {
      currentElement = line = new Box( context, currentSection );
    } else {
      currentElement = line = new Line( context, currentSection );
    }

    byte[] rect = (byte[])readAtOffset( block, 0 );
    // The first nested block of rect is read before the end data: the end section index short, x2
    // and y2 as compact shorts, and the extend-to-bottom flag.
    readFrom( rect, 0, offset );
    line.endSectionIndex = readShortAt( rect, offset );
    line.setX2( readCompactShort( rect, offset ) );
    line.setY2( readCompactShort( rect, offset ) );
    line.setExtendToBottomOfSectionWhenPrinting( readShortAt( rect, offset ) == 1 );

    readAtOffset( rect, 0 );

    int[] ret4 = { 0 };
    int tagEnd = tag + 1;
    // The rest of the element's blocks are read until the closing tag one higher.
    do {
      readObject( ret4 );
    }
    while( ret4[0] != tagEnd );

    // A line (type 37) whose end differs in x and also differs in y, or has negative height, is
    // made horizontal: y2 is set to y, height to 0, and endSectionIndex to -99. Example: x 0, y 0,
    // x2 100, y2 50 gives y2 = 0.
    if( line.type == 37 && ( line.x != line.getX2() && ( line.y != line.getY2() || line.height < 0 ) ) ) {
      line.setY2( line.y );
      line.height = 0;
      line.endSectionIndex = -99;
    }
    return line;
  }

  /**
   * Picture from file
   * @param block the block of the picture
   * @return Picture
   */
  private Object readPicture( byte[] block ) {
    // The picture becomes the current element so that the crop and picture number blocks that
    // follow apply to it.
    Picture newElement = (Picture)( currentElement = new Picture( context, currentSection ) );
    readAtOffset( block, 0 );
    readUntil( 0x38B0 );

    return newElement;
  }

  private Object applyPictureCrop( byte[] block ) {
    // Only Picture and DatabasePicture elements are changed. The crop values are shorts at 0 to 6,
    // replaced by ints at 16 to 28 when the payload is longer than 16 bytes. The scale ints at 8
    // and 12 are divided by 10 and then by 100; example: 1000 gives 100.0 and then 1.0.
    if( currentElement instanceof Picture || currentElement instanceof DatabasePicture ) {
      int left = readShort( block, 0 );
      int top = readShort( block, 2 );
      int right = readShort( block, 4 );
      int bottom = readShort( block, 6 );
      if( block.length > 16 ) {
        left = readInt( block, 16 );
        top = readInt( block, 20 );
        right = readInt( block, 24 );
        bottom = readInt( block, 28 );
      }
      double wf = readInt( block, 8 ) / 10.0;
      double hf = readInt( block, 12 ) / 10.0;

      ( (AbstractPictureElement)currentElement ).setLeftCropping( left );
      ( (AbstractPictureElement)currentElement ).setTopCropping( top );
      ( (AbstractPictureElement)currentElement ).setRightCropping( right );
      ( (AbstractPictureElement)currentElement ).setBottomCropping( bottom );
      ( (AbstractPictureElement)currentElement ).setWidthScalingFactor( wf / 100.0 );
      ( (AbstractPictureElement)currentElement ).setHeightScalingFactor( hf / 100.0 );
    }
    return null;
  }

  /**
   * Set the image number of the picture element
   * @param data bytearray with picture block payload.
   * @return null
   */
  private Object setPictureNumber( byte[] data ) {
    ( (Picture)currentElement ).imageNumber = readShort( data, 2 );
    return null;
  }

  /**
   * Picture from field
   * @param block the block of the picture
   * @return Picture
   */
  private Object readDatabasePicture( byte[] block ) {
    // The picture becomes the current element, and its bound field reference follows the nested
    // block.
    Element newElement = currentElement = new DatabasePicture( context, currentSection );

    int[] ret = new int[1];
    readFrom( block, 0, ret );
    newElement.boundField = readFieldRef( block, ret );
    readUntil( 0x38B2 );
    return newElement;
  }

  /**
   * Read the common formats of the elements
   * @param block bytearray with the block payload.
   * @return null
   */
  private Object readFormatInfo( byte[] block ) {
    int[] ret = new int[1];
    // The payload has a nested raw flag block, followed by formula references in a fixed order;
    // unused ones are read only to move the offset.
    byte[] formula = (byte[])readFrom( block, 0, ret );
    currentElement.suppressFormula = (FormulaField)readFieldRef( block, ret );
    currentElement.alignmentFormula = (FormulaField)readFieldRef( block, ret );
    readFieldRef( block, ret );
    currentElement.keepTogetherFormula = (FormulaField)readFieldRef( block, ret );
    currentElement.canGrowFormula = (FormulaField)readFieldRef( block, ret );
    currentElement.closeBorderFormula = (FormulaField)readFieldRef( block, ret );
    currentElement.toolTipTextFormula = (FormulaField)readFieldRef( block, ret );
    currentElement.hyperlinkFormula = (FormulaField)readFieldRef( block, ret );
    if( block.length > ret[0] ) {
      readFieldRef( block, ret );
    }

    // A zero short at 0 means visible. Alignment is byte 2, and keep-together, can-grow and
    // close-border are shorts at 4, 6 and 8.
    currentElement.visible = readShort( formula, 0 ) == 0;
    currentElement.alignment = formula[2];
    currentElement.keepTogether = readShort( formula, 4 ) != 0;
    currentElement.canGrow = readShort( formula, 6 ) != 0;
    currentElement.closeBorder = readShort( formula, 8 ) != 0;

    // Strings in the flag block start at 10: the first is dropped, and the hyperlink URL is read
    // only for elements with hyperlink properties.
    ret[0] = 10;
    readString( formula, ret );
    if( currentElement instanceof HyperlinkProperties ) {
      currentElement.setHyperlinkUrl( readString( formula, ret ) );
    }
    if( formula.length > ret[0] ) {
      // When bytes remain, a rotation short follows, applied only to elements with text
      // properties.
      int rotation = readShortAt( formula, ret );
      if( currentElement instanceof TextProperties ) {
        ( (TextProperties)currentElement ).setTextRotation( rotation );
      }
    }
    return null;
  }

  private Object readCrossTabObject( byte[] block ) {
    CrossTabBase ctb = (CrossTabBase)( currentElement = new CrossTabBase( currentSection, context.getEngine() ) );

    // The chart is registered in the context before its nested blocks are read.
    context.registerElement( (CrossTabBase)ctb );
    readFrom( block, 0, null );
    Object oldContainer = currentContainer;
    // While the blocks up to 0x38B5 are read, the chart is the current container, so group
    // definitions, sort fields and summary links inside attach to its groups. The earlier
    // container is restored afterwards.
    currentContainer = ctb;
    readUntil( 0x38B5 );
    currentContainer = oldContainer;

    return ctb;
  }

  /**
   * Maps the field type of the report file to the internal type.
   *
   * @param type
   *          the field type of the report file
   * @return the internal type.
   */
  private int mapFieldType( int type ) {
    // Example: types 2 and 9 both map to 11, and any type without a case maps to 0.
    switch( type ) {
      case 0:
        return 14;
      case 1:
        return 13;
      case 2:
        return 11;
      case 3:
        return 10;
      case 4:
        return 12;
      case 5:
        return 16;
      case 9:
        return 11;
      case 10:
        return 17;
      default:
        return 0;
    }
  }

  /**
   * Read the summary definitions.
   */
  private Object readCrossTabSummaries( byte[] block ) {
    int fieldCount = readInt( block, 0 );
    CrossTabBase ctb = (CrossTabBase)currentElement;

    ctb.setDataLayout( 44 );
    ctb.setSummaryFields( new SummaryField[fieldCount] );

    for( int i = 0; i < fieldCount; i++ ) {
      SummaryField sf = ctb.getSummaryFields()[i] = (SummaryField)readObject( null );
      TableField tf = (TableField)sf.getField();

      try {
        sf.setField( context.getOrCreateDatabaseField( false, mapFieldType( tf.fieldType ), tf.getName() ) );
      } catch( ReportException e1 ) {
        BaseUtils.warning( e1 );
      }
      // The display type is picked in this order: last byte 1 gives 0, else byte 9 equal to 1
      // gives 1, else byte 7 equal to 1 gives 2, else 0. The value is the same for every field.
      int displaytype = 0;
      if( block[block.length - 1] == 1 ) {
        displaytype = 0;
      } else if( block[9] == 1 ) {
        displaytype = 1;
      } else if( block[7] == 1 ) {
        displaytype = 2;
      }
      ctb.setSummaryDisplayType( displaytype );

      // The per-field flag sits at 17 + 4i, so field 2 checks byte 25; when set, that field's
      // subtype becomes 20.
      if( block.length > 17 && block[17 + 4 * i] == 1 ) {
        sf.subtype = 20;
      }
      ctb.getSummaryFields()[i].setSummaryFieldType( 3 );
    }
    readUntil( 0x3927 );
    return ctb.getSummaryFields();
  }

  private Object readCrossTabHeader( byte[] block ) {
    CrossTabBase ctb = (CrossTabBase)currentElement;

    ctb.setDataLayout( 43 );

    int[] ret = new int[1];
    ret[0] = 6;
    // The string at offset 6 is read and dropped, then offset 6 is read again as a field
    // reference, so both start on the same bytes.
    readString( block, ret ).trim();
    ret[0] = 6;
    ctb.addField( readFieldRef( block, ret ) );

    // Three bytes after the reference are skipped, and a value of 2 in the next byte turns on
    // "show other".
    ret[0] += 3;
    ctb.setShowOther( block[ret[0]] == 2 );
    readUntil( 0x3920 );
    return null;
  }

  private Object readReportInfo( byte[] block ) {
    CrossTabBase ctb = (CrossTabBase)currentElement;
    int[] ret4 = { 2 };
    boolean elekOle = false;
    byte chartType;
    // When bytes 1 and 2 hold these two marker values, byte 0 picks a chart style from the table
    // below; otherwise the first short is the style itself.
    if( block[1] == -125 && block[2] == -24 ) {
      elekOle = true;
      chartType = block[0];
      switch( chartType ) {
        case 0:
          ctb.setChartStyle( 0, false );
          break;
        case 1:
          ctb.setChartStyle( 266, false );
          break;
        case 2:
          ctb.setChartStyle( 532, false );
          break;
        case 3:
          ctb.setChartStyle( 798, false );
          break;
        case 4:
          ctb.setChartStyle( 1064, false );
          break;
        case 5:
          ctb.setChartStyle( 1330, false );
          break;
        case 6:
          ctb.setChartStyle( 1596, false );
          break;
        case 7:
          ctb.setChartStyle( 1862, false );
          break;
        case 8:
          ctb.setChartStyle( 2129, false );
          break;
        case 9:
          ctb.setChartStyle( 2394, false );
          break;
        case 10:
          ctb.setChartStyle( 2660, false );
          break;
        case 50:
          ctb.setChartStyle( 266, false );
          break;
      }
      // Inside the marker branch byte 1 is -125, whose top bit is set, so the strings start at
      // offset 3 there and at 2 otherwise.
      if( ( block[1] & 0x80 ) > 0 ) {
        ret4[0] += 1;
      }
    } else {
      chartType = block[0];
      ctb.setChartStyle( readShort( block, 0 ), false );
    }

    // Strings in a fixed order: title, subtitle, footnote, two skipped, group title, data title,
    // one skipped, five title texts keyed by id, one skipped, one more title text, and one
    // skipped.
    ctb.setTitle( readString( block, ret4 ) );
    ctb.setSubtitle( readString( block, ret4 ) );
    ctb.setFootnote( readString( block, ret4 ) );
    readString( block, ret4 );
    readString( block, ret4 );
    ctb.setGroupTitle( readString( block, ret4 ) );
    ctb.setDataTitle( readString( block, ret4 ) );
    readString( block, ret4 );
    ctb.setTitleText( readString( block, ret4 ), 389 );
    ctb.setTitleText( readString( block, ret4 ), 390 );
    ctb.setTitleText( readString( block, ret4 ), 391 );
    ctb.setTitleText( readString( block, ret4 ), 394 );
    ctb.setTitleText( readString( block, ret4 ), 395 );
    readString( block, ret4 );
    ctb.setTitleText( readString( block, ret4 ), 393 );
    readString( block, ret4 );

    ret4[0] += 1;
    ctb.setShowLegend( block[ret4[0]++] != 0 );

    ctb.setLegendPosition( block[ret4[0]++] );
    // For a report whose getCcWidth() is 8 and that is not in CC format, the legend position is
    // remapped: 0 to 3, 1 to 4, 2 to 1, anything else to 0.
    if( context.getReportProperties().getCcWidth() == 8 && !context.getReportProperties().isCCFormat() ) {
      switch( ctb.getLegendPosition() ) {
        case 0:
          ctb.setLegendPosition( 3 );
          break;
        case 1:
          ctb.setLegendPosition( 4 );
          break;
        case 2:
          ctb.setLegendPosition( 1 );
          break;
        default:
          ctb.setLegendPosition( 0 );
          break;
      }
    }

    ret4[0] += 1;
    ctb.setAutoArrange( block[ret4[0]++] == 0 );
    ret4[0] += 1;

    // Chart types 3 and 4 have two extra bytes here, and types 5 and 6 have one extra byte further
    // down.
    if( chartType == 3 || chartType == 4 ) {
      ret4[0] += 1;
      ret4[0] += 1;
    }

    ctb.setDataPointStyle( block[ret4[0]++] );
    ctb.setMarkerSize( false, block[ret4[0]++] );
    ctb.setShowLabels( block[ret4[0]++] != 0 );
    ret4[0] += 1;
    ctb.setShowValues( block[ret4[0]++] != 0 );
    ret4[0] += 1;
    // The minimum and maximum come from eight bytes each, turned into doubles with
    // Double.longBitsToDouble.
    ctb.setMinValue( Double.longBitsToDouble( readLong( block, ret4 ) ) );
    ctb.setMaxValue( Double.longBitsToDouble( readLong( block, ret4 ) ) );
    ret4[0] += 32;
    ctb.setNumberFormatIndex( false, block[ret4[0]++] );
    ret4[0] += 2;
    ctb.setAutoRange( block[ret4[0]++] != 0 );
    ret4[0] += 2;
    ctb.setShowGridlines( block[ret4[0]++] != 0 );
    ret4[0] += 5;
    ctb.setBarSize( block[ret4[0]++] );
    ret4[0] += 8;
    ctb.setUseDepth( block[ret4[0]++] != 0 );
    ctb.setViewAngle( false, block[ret4[0]++] );
    ctb.setGapWidth( false, block[ret4[0]++] );
    if( chartType == 5 || chartType == 6 ) {
      ret4[0] += 1;
    }
    ret4[0] += 26;

    // Blocks with the marker end here; for the others two more strings are skipped, followed by
    // the optional grid, pie size and repeat data.
    if( elekOle ) {
      return null;
    }

    readString( block, ret4 );
    readString( block, ret4 );

    ret4[0] += 73;
    // The grid flags are read at fixed distances from the offset only when it is still inside the
    // payload, and so are pie size and repeat-on-each-row, which comes from length - 5.
    if( ret4[0] < block.length ) {
      ctb.setShowMajorGridX( block[ret4[0]] == 1 );
      ctb.setShowMinorGridX( block[ret4[0] + 2] == 1 );
      ctb.setShowMajorGridY( block[ret4[0] + 4] == 1 );
      ctb.setShowMinorGridY( block[ret4[0] + 10] == 1 );
      ctb.setShowMajorGridZ( block[ret4[0] + 12] == 1 );
    }
    ret4[0] += 17;

    if( ret4[0] < block.length ) {
      ctb.setPieSize( false, block[ret4[0]++] );
      ret4[0] += 4;

      if( ret4[0] < block.length ) {
        ret4[0] += 1;
        ctb.setRepeatOnEachRow( block[block.length - 5] == 1 );
      }
    }
    return null;
  }

  /**
   * Set the summary fields of a group summary order.
   *
   * @param block
   *          data source for read data counts.
   *
   * @return null
   */
  private Object readGroupSummaryLinks( byte[] block ) {
    int[] offset = new int[1];
    offset[0] = 0;
    // Only a nonzero count inside a crosstab changes anything. The group at groupIndex gets sort
    // type 4 and a BySummaryOrder, new with type 51 and N 0 when it has none. Each summary index
    // within the crosstab's array adds that summary field and sets its group.
    int count = readShortAt( block, offset );
    if( count != 0 && currentContainer != null && currentContainer instanceof CrossTabBase ) {
      CrossTabBase ctab = (CrossTabBase)currentContainer;
      Group group = ctab.getGroup( groupIndex );
      if( group != null ) {
        group.setSortType( 4 );
        BySummaryOrder bso = group.bySummaryOrder;
        if( bso == null ) {
          bso = new BySummaryOrder();
          bso.setSortType( 51 );
          bso.setN( 0 );
        }
        for( int i = 0; i < count; i++ ) {
          int summaryIndex = readShortAt( block, offset );
          if( ctab.getSummaryFields() != null && summaryIndex < ctab.getSummaryFields().length ) {
            SummaryField field = ctab.getSummaryFields()[summaryIndex];
            field.setGroup( group );
            if( field != null ) {
              bso.addSummaryField( field );
            }
          }
        }
        group.setBySummaryOrder( bso );
        ctab.setGroup( group, groupIndex );
        // After a successful link groupIndex is not moved forward; in every other case it moves to
        // the next group.
        return null;
      }
      groupIndex++;
      return null;
    }
    groupIndex++;
    return null;
  }

  private Object readFontElement( byte[] block ) {
    int[] offset = { 0 };

    byte[] temp = (byte[])readFrom( block, 0, offset );
    // currentElement must be a font element, set by readTextPart or readFieldPart. The nested raw
    // block holds the color int at 0; the color formula follows, and the other font formulas are
    // read only when bytes remain.
    AbstractFontElement element = (AbstractFontElement)currentElement;
    element.fontColor = readInt( temp, 0 );
    element.fontColorFormula = (FormulaField)readFieldRef( block, offset );
    if( block.length > offset[0] ) {
      element.fontNameFormula = (FormulaField)readFieldRef( block, offset );
      element.fontSizeFormula = (FormulaField)readFieldRef( block, offset );
      element.fontStyleFormula = (FormulaField)readFieldRef( block, offset );
      element.strikeoutFormula = (FormulaField)readFieldRef( block, offset );
      element.underlineFormula = (FormulaField)readFieldRef( block, offset );
    }
    // the font definition follows
    temp = (byte[])readNext();
    int[] offset1 = { 0 };

    // The font definition block starts with an int name length and the UTF-8 name bytes.
    int nameSize = readInt( temp, offset1[0] );
    offset1[0] += 4;
    element.fontName = decodeUtf8( temp, offset1[0], nameSize );
    offset1[0] += nameSize;
    int temp2 = temp[offset1[0]++] | temp[offset1[0]++];
    // When the top bit of the next byte is set, that byte is skipped. The charset is then bits 8
    // to 15 of temp2, which takes the following byte shifted left by 8.
    if( ( temp[offset1[0]] & 128 ) > 0 ) {
      offset1[0]++;
    }
    temp2 |= temp[offset1[0]++] << 8;
    // The font size is the unsigned short times 20; example: 10 gives 200.
    element.fontSize = ( readShort( temp, offset1[0] ) & 65535 ) * 20;
    offset1[0] += 2;
    offset1[0] += 1;
    element.italic = temp[offset1[0]++] != 0;
    offset1[0] += 1;
    element.underline = temp[offset1[0]++] != 0;
    offset1[0] += 1;
    element.strikeout = temp[offset1[0]++] != 0;
    // Bold when the weight short divided by 700 is nonzero; example: 700 is bold and 400 is not.
    element.bold = ( readShort( temp, offset1[0] ) / 700 ) != 0;
    offset1[0] += 2;
    element.charset = ( temp2 & 0xff00 ) >> 8;

    // The block after the font definition is read and dropped.
    readNext();

    return null;
  }

  private Object readValueFormats() {
    int[] offset1 = { 0 };

    int[] offset0 = { 0 };

    int[] offSet = { 0 };

    byte[] data = null;
    AbstractValueElement element = (AbstractValueElement)currentElement;
    boolean usePercent = false;

    // Format blocks are read from the main stream until tag 14571. Each raw block's first nested
    // block becomes data, and offset0 points past it to the formula references. A block with no
    // payload leaves data from the previous block.
    do {
      byte[] bsrc = (byte[])readObject( offset1 );
      if( bsrc != null ) {
        data = (byte[])readFrom( bsrc, 0, offset0 );
      }

      switch( offset1[0] ) {
        case 14575: // boolean format
          // Boolean format: the output type is byte 0, and the nested block is read again to reset
          // offset0 before the formula reference.
          element.setBooleanFormatOutputType( data[0] );
          readFrom( bsrc, 0, offset0 );
          element.setBooleanFormatOutputTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          break;
        case 14577:
          // Two shorts set can-grow and the system default format flag. The flag is kept in
          // usePercent for later date blocks in the same run, numberFormatSet is cleared, and
          // skipDefaultFormat is set for the next number format.
          element.canGrow = readShort( data, 0 ) != 0;
          usePercent = readShort( data, 2 ) != 0;
          element.setUseSystemDefaultFormat( usePercent );
          element.useSystemDefaultFormula = (FormulaField)readFieldRef( bsrc, offset0 );
          element.numberFormatSet = false;
          skipDefaultFormat = true;
          break;

        case 14579: // date format
          // an empty format is ignored
          if( data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 ) {
            break;
          }
          element.setDateOrder( data[0] );
          element.setYearType( data[1] );
          element.setMonthType( data[2] );
          element.setDayType( data[3] );
          element.setDayOfWeekType( data[4] );
          // The date format type is applied only when an earlier 14577 block in the same run
          // turned usePercent on.
          if( usePercent ) {
            element.setDateFormatType( data[5] );
          }
          element.setDateEraType( data[6] );
          element.setDateCalendarType( data[7] );
          offSet[0] = 8;
          element.setDatePrefixSeparator( readString( data, offSet ) );
          element.setDateFirstSeparator( readString( data, offSet ) );
          element.setDateSecondSeparator( readString( data, offSet ) );
          element.setDateSuffixSeparator( readString( data, offSet ) );
          element.setDayOfWeekSeparator( readString( data, offSet ) );
          // After the separator strings, more than 3 remaining bytes mean 2 bytes are skipped
          // before the position byte, and more than 1 means an enclosure byte follows it. Example:
          // 4 remaining skip 2, then read position and enclosure.
          int remaining = data.length - offSet[0];
          if( remaining > 3 ) {
            offSet[0] += 2;
          }
          element.setDayOfWeekPosition( data[offSet[0]++] );
          if( remaining > 1 ) {
            element.setDayOfWeekEnclosure( data[offSet[0]] );
          }

          element.setDateOrderFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setYearTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setMonthTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDayTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDayOfWeekTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateFormatTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateEraTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateCalendarTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDatePrefixSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateFirstSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateSecondSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateSuffixSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDayOfWeekSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDayOfWeekPositionFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          if( bsrc.length > offset0[0] ) {
            element.setDayOfWeekEnclosureFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          }
          break;
        case 14581: // date time format
          readFrom( bsrc, 0, offset0 );
          element.setDateTimeOrderFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateTimeSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setDateTimeOrder( data[0] );
          // The date-time separator is UTF-8 text with its int length at 1 and its bytes from 5.
          element.setDateTimeSeparator( decodeUtf8( data, 5, readInt( data, 1 ) ) );
          break;
        case 14583: // time format
          // The time settings are bytes 0 to 4, and the four strings start at offset 5.
          element.setTimeBase( data[0] );
          element.setAmPmOrder( data[1] );
          element.setHourType( data[2] );
          element.setMinuteType( data[3] );
          element.setSecondType( data[4] );

          offSet[0] = 5;
          element.setAmString( readString( data, offSet ) );
          element.setPmString( readString( data, offSet ) );
          element.setHourMinuteSeparator( readString( data, offSet ) );
          element.setMinuteSecondSeparator( readString( data, offSet ) );

          element.setTimeBaseFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setAmPmOrderFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setHourTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setMinuteTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setSecondTypeFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setHourMinuteSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setMinuteSecondSeparatorFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setAmStringFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          element.setPmStringFormula( (FormulaField)readFieldRef( bsrc, offset0 ) );
          break;
        case 14585: // number format
          readNumberFormat( data, bsrc, offset0, offSet );
          break;
        case 14587: // paragraph format
          // Indent ints at 1, 5 and 9 set first-line, left and right indent, for elements with
          // paragraph properties only.
          int indentFiled1 = readInt( data, 1 );
          int indentFiled2 = readInt( data, 5 );
          int indentFiled3 = readInt( data, 9 );
          if( element instanceof ParagraphProperties ) {
            ( (ParagraphProperties)element ).setFirstLineIndent( indentFiled1 );
            ( (ParagraphProperties)element ).setLeftIndent( indentFiled2 );
            ( (ParagraphProperties)element ).setRightIndent( indentFiled3 );
          }
          element.readingOrder = readShort( data, 13 );

          // Byte 15 is the text interpretation. Byte 16 chooses absolute spacing from the short at
          // 19 when it is 1, and relative spacing from the short at 17 otherwise.
          if( data.length > 15 ) {
            element.textInterpretation = data[15];
            if( data.length > 16 ) {
              if( data[16] == 1 ) {
                int absPos = readShort( data, 19 );
                if( element instanceof ParagraphProperties ) {
                  ( (ParagraphProperties)element ).setLineSpacingAbsolute( absPos );
                }
              } else {
                int relPos = readShort( data, 17 );
                if( element instanceof ParagraphProperties ) {
                  ( (ParagraphProperties)element ).setLineSpacingRelative( relPos );
                }
              }
            }
          }

          // Five references are read only to move the offset; the text interpretation formula
          // follows when bytes remain.
          readFieldRef( bsrc, offset0 );
          readFieldRef( bsrc, offset0 );
          readFieldRef( bsrc, offset0 );
          readFieldRef( bsrc, offset0 );
          readFieldRef( bsrc, offset0 );

          if( bsrc.length > offset0[0] ) {
            element.textInterpretationFormula = (FormulaField)readFieldRef( bsrc, offset0 );
          }
          break;
      }
    }
    while( offset1[0] != 14571 );

    return null;
  }

  /**
   * Read the position of the current element.
   * @param block
   *            bytearray to hold data
   * @return null
   */
  private Object readLinePosition( byte[] block ) {
    int[] offset = new int[1];
    // x and y are compact shorts and can exceed 32767.
    currentElement.x = readCompactShort( block, offset );
    currentElement.y = readCompactShort( block, offset );
    return null;
  }

  /**
   * Read the size of the current element.
   * @param block
   *          bytearray to hold data
   * @return null
   */
  private Object readSize( byte[] block ) {
    // Width and height are big-endian ints at payload offsets 0 and 4.
    currentElement.width = readInt( block, 0 );
    currentElement.height = readInt( block, 4 );
    return null;
  }

  static final boolean isSpecialLine( Line e ) {
    // True for a vertical line: zero width with nonzero height, or equal x values with different y
    // values. Since && binds tighter than ||, each side is tested on its own. Example: x = x2 =
    // 100, y 0, y2 500 gives true.
    return e.getWidth() == 0 && e.height != 0 || e.x - e.getX2() == 0 && e.y - e.getY2() != 0;
  }

  /**
   * This function reads the line and border definition.
   **/
  private Object readLineStyle( byte[] formula ) {
    int[] offset = new int[1];

    // The first nested block holds the style bytes and colors; the formula references follow it in
    // the payload.
    byte[] data = (byte[])readFrom( formula, 0, offset );

    // A vertical line takes its style from byte 0 and any other line from byte 2. Style 0 becomes
    // style 1 and suppresses the line. A box uses byte 2, and other elements take their four
    // border styles from bytes 0 to 3.
    if( currentElement.type == 37 ) {
      Line ele = (Line)currentElement;
      byte val;
      if( isSpecialLine( ele ) ) {
        val = data[0];
      } else {
        val = data[2];
      }
      if( val == 0 ) {
        // no style stored
        val = 1;
        ele.setSuppress( true );
      }
      ele.setLineStyle( val );
    } else if( currentElement.type == 38 ) {
      ( (Box)currentElement ).setLineStyle( data[2] );
    } else {
      currentElement.leftLineStyle = data[0];
      currentElement.rightLineStyle = data[1];
      currentElement.topLineStyle = data[2];
      currentElement.bottomLineStyle = data[3];
    }

    // Flags are shorts at 4, 6 and 8, the fore and back colors are ints at 10 and 14, and the
    // border flags a short at 20. Corner sizes at 26 and 28 are read only when present.
    currentElement.tightHorizontal = ( readShort( data, 4 ) ) != 0;
    currentElement.dropShadow = ( readShort( data, 6 ) ) != 0;
    currentElement.closeBorderOnPageBreak = ( readShort( data, 8 ) ) != 0;

    currentElement.foreColor = readInt( data, 10 );

    currentElement.setBackColor( readInt( data, 14 ) );

    currentElement.borderFlags = readShort( data, 20 );
    if( data.length > 26 ) {
      currentElement.cornerEllipseHeight = readShort( data, 26 );
    }
    if( data.length > 28 ) {
      currentElement.cornerEllipseWidth = readShort( data, 28 );
    }
    // Formula references in a fixed order; unused ones are read only to move the offset.
    currentElement.leftLineStyleFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.rightLineStyleFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.topLineStyleFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.bottomLineStyleFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.tightHorizontalFormula = (FormulaField)readFieldRef( formula, offset );
    readFieldRef( formula, offset );

    currentElement.dropShadowFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.foreColorFormula = (FormulaField)readFieldRef( formula, offset );
    currentElement.backColorFormula = (FormulaField)readFieldRef( formula, offset );
    readFieldRef( formula, offset );
    readFieldRef( formula, offset );
    return null;
  }

  // -------------------------------------------------------------------------
  // Helper functions
  // -------------------------------------------------------------------------

  private int readShort( byte[] data, int offset ) {
    // Big-endian signed short: the high byte keeps its sign and the low byte is masked. Example:
    // 0xFF 0xFE gives -2 and 0x01 0x02 gives 258. Callers mask with 0xffff when they need it
    // unsigned.
    int value = ( ( data[offset + 1] & 0xFF ) + ( ( data[offset] ) << 8 ) );
    return value;
  }

  private int readShortAt( byte[] data, int[] offset ) {
    // Same decoding as readShort, then the shared offset moves by 2.
    int value = ( ( data[offset[0] + 1] & 0xFF ) + ( ( data[offset[0]] ) << 8 ) );
    offset[0] += 2;
    return value;
  }

  private int readInt( byte[] data, int offset ) {
    // Big-endian int. Example: 00 00 01 00 gives 256.
    int value = ( ( data[offset + 3] & 0xFF ) + ( ( data[offset + 2] & 0xFF ) << 8 ) + ( ( data[offset + 1] & 0xFF ) << 16 ) + ( ( data[offset] << 24 ) ) );
    return value;
  }

  private int readIntAt( byte[] data, int[] offset ) {
    // Same decoding as readInt, then the shared offset moves by 4.
    int value = ( ( data[offset[0] + 3] & 0xFF ) + ( ( data[offset[0] + 2] & 0xFF ) << 8 ) + ( ( data[offset[0] + 1] & 0xFF ) << 16 ) + ( ( data[offset[0]] << 24 ) ) );
    offset[0] += 4;
    return value;
  }

  /**
   * Reads a short value. If the high bit is set, the value is extended with the following 2 bytes.
   *
   * @param data
   *          is the byte array
   * @param offset
   *          of the short
   * @return the value
   */
  int readCompactShort( byte[] data, int[] offset ) {
    // A negative first short means its high bit is set: the low 15 bits become the upper half, and
    // the next short, unsigned, the lower half. Example: 0x8001 then 0x0002 gives 0x00010002 =
    // 65538. Otherwise the short alone is returned, from 0 to 32767.
    int value = readShortAt( data, offset );
    if( value < 0 ) {
      int tmp = value & 32767;
      tmp = tmp << 16;
      tmp += readShortAt( data, offset ) & 0xFFFF;
      value = tmp;
    }
    return value;
  }

  /**
   * Reads a big endian long value.
   */
  private long readLong( byte[] data, int[] offset ) {
    long high;
    // The eight bytes are read as a high and a low 32-bit part, combined as low + (high << 32),
    // and the offset moves by 8.
    high = ( ( (long)data[offset[0] + 3] & 0xFF ) + ( ( (long)data[offset[0] + 2] & 0xFF ) << 8 ) + ( ( (long)data[offset[0] + 1] & 0xFF ) << 16 ) + ( ( (long)data[offset[0]] << 24 ) ) );
    long low = ( ( (long)data[offset[0] + 7] & 0xFF ) + ( ( (long)data[offset[0] + 6] & 0xFF ) << 8 ) + ( ( (long)data[offset[0] + 5] & 0xFF ) << 16 ) + ( ( (long)data[offset[0] + 4] << 24 ) ) );
    offset[0] += 8;
    long value = low + ( high << 32 );
    return value;
  }

  private String readString( byte[] data, int[] offset ) {
    // An int length prefix followed by UTF-8 bytes; the offset moves by 4 plus the length. A
    // length of 0 returns null.
    int size = readIntAt( data, offset );
    String str = decodeUtf8( data, offset[0], size );
    offset[0] += size;
    return str;

  }

  private String decodeTextEncoded( byte[] data, int offs, int size, int type ) {
    // A size of 0 gives null, and one trailing zero byte is dropped. Decoding uses
    // currentElement's charset; on failure it falls back to the platform default and logs the
    // error.
    if( size == 0 ) {
      return null;
    }
    if( data[offs + size - 1] == 0 ) {
      size--;
    }
    String value;
    try {
      value = TextDecoder.decode( data, offs, size, currentElement.charset );
    } catch( Throwable t ) {
      value = new String( data, offs, size );
      BaseUtils.printStackTrace( t );
    }
    return value;
  }

  /**
   * decode a string from stream block
   *
   * @param data
   *          byte array holding the stream.
   * @param offs
   *          current position in stream
   * @param size
   *          size of the string
   * @return String a new String or null
   */
  private String decodeUtf8( byte[] data, int offs, int size ) {
    // A size of 0 gives null, and one trailing zero byte is dropped. Example: 'A' 'B' 0 with size
    // 3 gives "AB".
    if( size == 0 ) {
      return null;
    }
    if( data[offs + size - 1] == 0 ) {
      size--;
    }
    String value;
    try {
      value = new String( data, offs, size, "UTF8" );
    } catch( Throwable t ) {
      // If UTF-8 decoding fails, the platform default charset is used instead.
      value = new String( data, offs, size );
    }
    return value;
  }

  /**
   * Convert a julian date to a java.sql.Date.
   *
   * @param data
   *          is the byte array
   * @param offset
   *          of the julian date
   * @return Date value
   */
  private java.sql.Date readDate( byte[] data, int[] offset ) {
    long julian = readIntAt( data, offset );
    Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
    // julian day 2440587 is the start of 1970
    long time = ( julian - 2440587L );
    // The day number is turned into milliseconds since the epoch and read as a GMT calendar.
    // Example: 2440588 gives 1970-01-02. The date is then built from its year, month and day
    // fields.
    time *= 86400000L; // milliseconds per day
    c.setTime( new java.util.Date( time ) );
    return new java.sql.Date( c.get( Calendar.YEAR ) - 1900, c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ) );
  }

  /**
   * Make a java.sql.Time of the number of seconds from midnight
   *
   * @param data
   *          is the byte array
   * @param offset
   *          of the value
   * @return Time value
   */
  private java.sql.Time readTime( byte[] data, int[] offset ) {
    long seconds = readIntAt( data, offset );
    Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
    // Seconds are read as time since the epoch in GMT, so only the time of day is kept. Example:
    // 3661 gives 01:01:01, and 86400 gives 00:00:00.
    long time = ( seconds * 1000 );
    c.setTime( new java.util.Date( time ) );
    return new java.sql.Time( c.get( Calendar.HOUR_OF_DAY ),
        c.get( Calendar.MINUTE ),
        c.get( Calendar.SECOND ) );
  }

  /**
   * Make a java.sql.Timestamp of a date followed by a time
   *
   * @param data
   *          is the byte array
   * @param offset
   *          of the value
   * @return Timestamp value
   */
  private java.sql.Timestamp readTimestamp( byte[] data, int[] offset ) {
    // A date and then a time are read from eight bytes in a row and combined with zero
    // nanoseconds.
    java.sql.Date date = readDate( data, offset );
    java.sql.Time time = readTime( data, offset );
    return new java.sql.Timestamp( date.getYear(), date.getMonth(), date.getDate(),
        time.getHours(), time.getMinutes(), time.getSeconds(), 0 );
  }

  /**
   * Read crosstab reference
   * @param block bytearray to read
   * @return CrossTab
   */
  private Object readCrossTabRef( byte[] block ) {
    int[] offset = { 0 };

    // The nested block is the crosstab definition. It becomes currentCrossTab and the current
    // element before the row, column and cell blocks that follow are read.
    CrossTab currentCT = currentCrossTab = (CrossTab)readFrom( block, 0, offset );
    currentElement = currentCT;

    readNext();
    readNext();
    readNext();
    readNext();
    readNext();
    readUntil( 0x38BA );

    // The grand-total suppress flags are shorts right after the nested block. initCells runs last,
    // after every crosstab block up to 0x38BA has been read.
    currentCrossTab.getRows().getGrandTotal().setSuppressTotal( readShort( block, offset[0] ) != 0 );
    currentCrossTab.getColumns().getGrandTotal().setSuppressTotal( readShort( block, offset[0] + 2 ) != 0 );

    currentCT.initCells();

    return currentCT;
  }

  /**
   * Decode crosstab definition.
   *
   * @param block
   *          bytearray to read
   * @return CrossTab
   */
  private Object readCrossTabDef( byte[] block ) {
    CrossTab ctab;
    currentElement = ctab = new CrossTab( context, currentSection );

    int[] offset = new int[1];

    readFrom( block, 0, offset );
    CrossTabOptions options = ctab.getOptions();
    // Show-grid is the short right after the nested block. After 16 skipped bytes come x and y,
    // and then the row label and suppress-empty bytes at fixed distances.
    options.setShowGrid( readShort( block, offset[0] ) != 0 );
    offset[0] += 16;

    ctab.x = readShortAt( block, offset );
    ctab.y = readShortAt( block, offset );
    offset[0] += 4;
    options.setRepeatRowLabels( block[offset[0]] == 1 );

    offset[0] += 2;
    CrossTabHeaderList cols = ctab.getColumns();
    cols.setSuppressEmptyLines( block[offset[0]] == 1 );

    offset[0] += 2;
    CrossTabHeaderList rows = ctab.getRows();
    rows.setSuppressEmptyLines( block[offset[0]] == 1 );

    offset[0] += 1;
    // Three shorts are read and dropped. Totals-on-start needs at least 4 bytes left, and the
    // label indent at least 5 more.
    readShortAt( block, offset );
    readShortAt( block, offset );
    readShortAt( block, offset );
    if( block.length >= offset[0] + 4 ) {
      rows.setTotalOnStart( readShortAt( block, offset ) != 0 );
      cols.setTotalOnStart( readShortAt( block, offset ) != 0 );
    }
    if( block.length >= offset[0] + 5 ) {
      rows.setIndentLabel( readShortAt( block, offset ) != 0 );
      rows.setIndentLabelSize( readIntAt( block, offset ) );
    }
    return ctab;
  }

  /**
   * Read a crosstab column.
   * @param block bytearray for data
   * @return the column element
   */
  private Object readCrossTabColumn( byte[] block ) {
    // The column element is the header of the last column entry, created by earlier blocks. It
    // becomes both current element and container, and the container is restored after 0x38CF.
    CrossTabColumnElement ctc = (CrossTabColumnElement)currentCrossTab.getColumns().getLastEntry().getHeaderElement();

    currentElement = ctc;

    Object oldContainer = currentContainer;
    currentContainer = ctc;

    readAtOffset( block, 0 );

    // Three blocks are dropped. The next one is a Text label (type 35), or a FieldElement (type
    // 36) followed by a Text.
    readNext();
    readNext();
    readNext();

    Element element = (Element)readNext();

    if( element.type == 35 ) {
      ctc.addText( (Text)element );

    } else if( element.type == 36 ) {
      ctc.addFieldElement( (FieldElement)element );
      // When the column's field has a group, the field element's field shares that group, and the
      // group's field is set to the column's field.
      if( ctc.getField().getGroup() != null ) {
        element.getField().setGroup( ctc.getField().getGroup() );
        element.getField().getGroup().setField( ctc.getField() );
      }
      ctc.addText( (Text)readNext() );
    }
    readUntil( 0x38CF );
    currentContainer = oldContainer;
    return ctc;
  }

  private Object readSkipped( byte[] block ) {
    // The nested block is read for its effects, and its value is dropped.
    readFrom( block, 0, null );
    return null;
  }

  /**
   * Read a crosstab row.
   *
   * @param block
   *          holding a row definition
   * @return the row element
   */
  private Object readCrossTabRow( byte[] block ) {
    // Works like readCrossTabColumn on the last row entry, and also marks the row as having a
    // number format.
    CrossTabRowElement ctr = (CrossTabRowElement)currentCrossTab.getRows().getLastEntry().getHeaderElement();
    ctr.numberFormatSet = true;

    currentElement = ctr;
    Object oldContainer = currentContainer;
    currentContainer = ctr;

    readAtOffset( block, 0 );

    readNext();
    readNext();
    readNext();

    Element element = (Element)readNext();

    if( element.type == 35 ) {
      ctr.addText( (Text)element );

    } else if( element.type == 36 ) {
      ctr.addFieldElement( (FieldElement)element );
      if( ctr.getField().getGroup() != null ) {
        element.getField().setGroup( ctr.getField().getGroup() );
        element.getField().getGroup().setField( ctr.getField() );
      }
      ctr.addText( (Text)readNext() );
    }
    readUntil( 0x38D3 );
    currentContainer = oldContainer;
    return ctr;
  }

  private Object readSkipped2( byte[] block ) {
    // The nested block is read for its effects, and its value is dropped.
    readFrom( block, 0, null );
    return null;
  }

  /**
   * Read the cell template with the field elements of the summaries.
   *
   * @param block
   *          bytearray with data
   * @return the cell element
   */
  private Object readCrossTabCell( byte[] block ) {
    // The nested block returns the cell template, which becomes the current element. One block is
    // dropped, then crossTabRowCount field elements are read and attached to the cell.
    CrossTabCellElement ctCellTemplate = (CrossTabCellElement)readAtOffset( block, 0 );
    currentElement = ctCellTemplate;

    readNext();

    int rowCount = this.crossTabRowCount;
    for( int i = 0; i < rowCount; i++ ) {
      FieldElement field = (FieldElement)readNext();
      field.container = ctCellTemplate;
      ctCellTemplate.addFieldElement( field );
    }

    // set reference to current crosstab
    SummaryField sumField = (SummaryField)ctCellTemplate.getFieldElement( 0 ).getField();
    sumField.crossTab = currentCrossTab;

    readUntil( 0x38D8 );
    return ctCellTemplate;
  }

  /**
   * Read the crosstab body with the cell sizes.
   *
   * @param block
   *          block to read
   * @return the cell element
   */
  private Object readCrossTabBody( byte[] block ) {
    CrossTabCellElement element;
    // The body updates the first cell: width short at 2, height at 6, and four margin shorts at 8
    // to 14.
    currentElement = element = currentCrossTab.getBody().getCells().getFirstCell();
    element.setCellWidth( readShort( block, 2 ) );
    element.setCellHeight( readShort( block, 6 ) );
    element.setMargins( new int[]{readShort( block, 8 ), readShort( block, 10 ), readShort( block, 12 ), readShort( block, 14 )} );
    readShort( block, 16 );
    readShort( block, 18 );

    return element;
  }

  /**
   * Read the count of the field elements in a cell.
   *
   * @param block
   *          Block to read
   * @return null
   */
  private Object readCrossTabRowCount( byte[] block ) {
    CrossTabCellElement cell = (CrossTabCellElement)currentElement;
    readShort( block, 2 );
    readShort( block, 6 );
    // Only the short at 8 is kept, as the number of field elements per cell for readCrossTabCell.
    crossTabRowCount = readShort( block, 8 );
    return null;
  }

  private Object readElementBounds( byte[] block ) {
    // Back color is the int at 0, and four shorts follow at 4, 6, 8 and 10.
    currentElement.setBackColor( readInt( block, 0 ) );

    int p1 = readShort( block, 4 );
    int p2 = readShort( block, 6 );
    int delta_1 = readShort( block, 8 );
    int delta_2 = readShort( block, 10 );
    int p1sum = currentElement.x;
    int p2sum = currentElement.y;
    // Once a crosstab has been read, its x and y replace the element's own as the base values.
    if( currentCrossTab != null ) {
      p1sum = currentCrossTab.x;
      p2sum = currentCrossTab.y;
    }
    // A row element (type 51) gets x, delta_2, delta_1 minus x, and p2; any other element is
    // treated as a column element. Example: crosstab x 100 and delta_1 400 give 300 as the third
    // row value.
    if( currentElement.type == 51 ) {
      ( (CrossTabRowElement)currentElement ).setSummaryIndexes( new int[]{p1sum, delta_2, delta_1 - p1sum, p2} );
    } else {
      ( (CrossTabColumnElement)currentElement ).setSummaryIndexes( new int[]{delta_1, p2sum, p1, delta_2 - p2sum} );
    }

    String xxxx = "";
    // The display name is the string at 27 when the payload is longer than 32 bytes, and an empty
    // string otherwise.
    if( block.length > 32 ) {
      int[] ret2 = new int[1];
      ret2[0] = 27;
      xxxx = readString( block, ret2 );
    }
    currentElement.displayName = xxxx;
    return null;
  }

  // -------------------------------------------------------------------------
  // Report tail objects
  // -------------------------------------------------------------------------

  /**
   * Read the label definition of the report
   * @param block
   *          Bytearray
   * @return null
   */
  private Object readLabels( byte[] block ) {
    int[] offset = new int[1];
    // Name and type are length-prefixed UTF-8 strings. When both are empty, the name becomes
    // "User-Defined Label".
    int nSize = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().labelName = decodeUtf8( block, offset[0], nSize );
    offset[0] += nSize;

    nSize = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().labelType = decodeUtf8( block, offset[0], nSize );
    if( ( context.getReportProperties().labelName == null || context.getReportProperties().labelName.length() == 0 ) && ( context.getReportProperties().labelType == null || context.getReportProperties().labelType.length() == 0 ) ) {
      context.getReportProperties().labelName = "User-Defined Label";
    }
    offset[0] += nSize;
    // Width, height and the horizontal and vertical gaps are ints in a row. A zero short then
    // means across-then-down, and the next byte sets multi-column groups.
    context.getReportProperties().labelWidth = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().labelHeight = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().labelHorizontal = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().labelVertical = readInt( block, offset[0] );
    offset[0] += 4;
    context.getReportProperties().acrossThenDown = false;
    if( readShort( block, offset[0] ) == 0 ) {
      context.getReportProperties().acrossThenDown = true;
    }
    offset[0] += 2;

    context.getReportProperties().formatGroupsWithMultipleColumns = block[offset[0]] != 0;

    return null;
  }

  private Object readPreamble( byte[] block ) {
    // One block is read and dropped, then everything up to the closing tag 0x3869.
    readNext();
    readUntil( 0x3869 );
    return null;
  }

  private Object readGroupNames( byte[] block ) {
    int[] offset = new int[1];
    // Five strings and two 4-byte gaps are read only to move the offset; nothing is stored.
    readString( block, offset );
    offset[0] += 4;

    readString( block, offset );
    readString( block, offset );
    readString( block, offset );
    offset[0] += 4;
    readString( block, offset );
    return null;
  }

  private Object readDefaultObject( byte[] data ) {
    int[] ret = new int[1];
    // The nested object is returned, and the string after it is read and dropped.
    Object field = readFrom( data, 0, ret );
    readString( data, ret );
    return field;
  }

  private Object readWrapped( byte[] block ) {
    // Returns the single object nested in the payload.
    return readFrom( block, 0, new int[1] );
  }

  private Object readWrappedAlt( byte[] block ) {
    return readFrom( block, 0, new int[1] );
  }

  private Object readWrappedAndSync( byte[] block ) {
    return readFrom( block, 0, new int[1] );
  }

  private Object readColumnInfo( byte[] block ) {
    // The nested object is returned after the blocks up to 0x38D5 have been read.
    Object field = readFrom( block, 0, new int[1] );
    readUntil( 0x38D5 );
    return field;
  }

  private Object readElementRef( byte[] block ) {
    // The payload holds the element, and the blocks up to 0x38A2 are then read.
    Element element = (Element)readAtOffset( block, 0 );
    readUntil( 0x38A2 );
    return element;
  }

  private Object readTrailer( byte[] block ) {
    int[] offset = new int[1];

    // A string, one byte and a short are read and dropped, then the blocks up to 0x38DE.
    readString( block, offset );
    offset[0] += 1;
    readShortAt( block, offset );
    readUntil( 0x38DE );
    return null;
  }

  private Object readStringArray( byte[] t ) {
    // Used for both 0x38E1 and 0x394D, and in both cases reads up to 0x38E2.
    readString( t, new int[1] );
    readNext();
    readUntil( 0x38E2 );
    return null;

  }

  private Object readFormatNames( byte[] t ) {
    int[] ret = new int[1];

    // The count short is followed by that many length-prefixed strings, each with one trailing
    // byte.
    int count = readShortAt( t, ret );
    String[] format = new String[count];
    for( int i = 0; i < count; i++ ) {
      format[i] = readString( t, ret );
      // skip unknownByte
      ret[0] += 1;
    }
    return format;
  }

  private Object readSpecifiedOrderNames( byte[] t ) {
    int[] ret = new int[1];

    // Two strings with 5 bytes between them are read and dropped.
    readString( t, ret );
    ret[0] += 5;
    readString( t, ret );
    return null;
  }

  private Object readCounter( byte[] block ) {
    int[] temp = new int[1];
    temp[0] = 0;
    // A single short is read and dropped.
    readShortAt( block, temp );
    return null;
  }

  /**
   * Read the cross tab grid style and its grid line color.
   *
   * @param data data block for parser
   * @return null
   */
  private Object readGridLine( byte[] data ) {
    CrossTabGridLineFormat gridLine = new CrossTabGridLineFormat();
    int[] ret1 = new int[1];
    // Reading starts at offset 2. The width is at least 10 (example: 5 becomes 10); a style byte
    // and a color int follow.
    ret1[0] = 2;
    gridLine.width = Math.max( readShortAt( data, ret1 ), 10 );
    gridLine.style = data[ret1[0]];
    ret1[0] += 1;
    gridLine.color = readIntAt( data, ret1 );

    int suppressResult = readShortAt( data, ret1 );
    // Any suppress value other than 1 sets the style to 0. The format is stored only when a
    // crosstab has been read.
    if( suppressResult != 1 ) {
      gridLine.style = 0;
    }
    if( currentCrossTab != null ) {
      currentCrossTab.setGridLineFormat( gridLine );
    }
    return null;
  }

  private Object readSpecialized( byte[] block ) {
    int[] ret;
    ret = new int[1];
    // The nested object is returned; the ints after it are skipped, and the blocks up to 0x3947
    // are read.
    Object llField = readFrom( block, 0, ret );
    ret[0] += 1;
    readIntAt( block, ret );
    readIntAt( block, ret );
    ret[0] += 6;
    readIntAt( block, ret );
    readUntil( 0x3947 );
    return llField;
  }

  /**
   * Read the specified order information of the group definition.
   */
  private Object readSpecifiedOrder( byte[] certainOrder ) {
    int[] ret = new int[1];
    SpecifiedOrder so = null;
    // An existing SpecifiedOrder is reused: from the group container, or from currentGroup inside
    // a crosstab. Otherwise a new one is made.
    if( currentContainer instanceof Group ) {
      if( ( (Group)currentContainer ).specifiedOrder != null ) {
        so = ( (Group)currentContainer ).specifiedOrder;
      }
    } else if( currentContainer instanceof CrossTabBase ) {
      if( currentGroup != null && currentGroup.specifiedOrder != null ) {
        so = currentGroup.specifiedOrder;
      }
    }
    if( so == null ) {
      so = new SpecifiedOrder();
    }
    so.setReportContext( this.context );
    // The other type is byte 0, and a count short follows. Each of the next blocks must be a
    // string pair, added as name and value; a ReportException is logged and that pair skipped.
    so.setOtherType( certainOrder[ret[0]] );
    ret[0]++;
    int size = readShortAt( certainOrder, ret );
    for( int i = 0; i < size; i++ ) {
      String[] sod = (String[])readNext();
      try {
        so.add( sod[0], sod[1] );
      } catch( ReportException e1 ) {
        BaseUtils.error( e1 );
      }
    }
    // store SpecifiedOrder at container
    if( currentContainer != null ) {
      if( currentContainer instanceof Group ) {
        ( (Group)currentContainer ).specifiedOrder = so;
      } else if( currentContainer instanceof CrossTabBase ) {
        if( currentGroup != null ) {
          currentGroup.specifiedOrder = so;
        }
      }
    }
    readUntil( 0x38E8 );
    return so;
  }

  private Object readStringPair( byte[] t ) {
    int[] offset = new int[1];
    String[] spec = new String[2];

    // Two length-prefixed strings in a row make up the pair.
    spec[0] = readString( t, offset );
    spec[1] = readString( t, offset );
    return spec;
  }

  /**
   * Reference bytes compared one by one with the start of a number format flag block in
   * readNumberFormat.
   */
  private static final byte[] defaultFormatMarker = { 0, 0, 1, 0, 1, 0, 1, 0, 2,
      9,
      0, 0, 0, 0, 0, 0, 0, 2, 44, 0, 0, 0, 0, 2, 46, 0, 0, 0, 0, 2, 36, 0, 0, 1, 0, 0, 0, 0, 0, 0,
      0, 17, 60, 68, 101, 102, 97, 117, 108, 116, 32, 70, 111, 114, 109, 97, 116, 62, 0 // <Default Format>
  };

  /**
   * Every complete 8-byte group after the flag block must equal these bytes for a number format
   * block to count as the default format.
   */
  private static final byte[] defaultFormatTrailer = { 0, 0, 0, 1,
      0, 0, -1, -1 };

  private void readNumberFormat( byte[] numberGroup, byte[] data, int[] offSet2, int[] offSet ) {
    // check whether this is the default number format
    boolean isDefaultFormat = true;
    // The flag block counts as default only when each of its bytes matches the marker at the same
    // index.
    for( int z = 0; z < numberGroup.length; z++ ) {
      if( numberGroup[z] != defaultFormatMarker[z] ) {
        isDefaultFormat = false;
        break;
      }
    }
    // check is trailer identical
    int loops = ( data.length - offSet2[0] ) / 8;
    for( int k = 0; k < loops; k++ ) {
      int start = k * 8 + offSet2[0];

      for( int m = 0; m < 8; m++ ) {
        if( data[m + start] != defaultFormatTrailer[m] ) {
          isDefaultFormat = false;
        }
      }
    }

    // A non-default format is always applied. A default format is applied only when
    // skipDefaultFormat is off and the element has no number format yet; a FieldElement starts
    // with one, so a default block leaves it unchanged.
    if( !isDefaultFormat || isDefaultFormat && !skipDefaultFormat && !currentElement.numberFormatSet ) {
      AbstractValueElement charElement = (AbstractValueElement)currentElement;

      boolean suppressIfZero = numberGroup[1] != 0;
      charElement.setSuppressIfZero( suppressIfZero );

      // Suppress-if-zero also sets number format type 2.
      if( suppressIfZero ) {
        charElement.setNumberFormatType( 2 );
      }
      charElement.setNegativeType( numberGroup[2] );

      charElement.setUseThousandsSeparator( numberGroup[4] != 0 );
      charElement.setUseLeadingZero( numberGroup[6] != 0 );
      charElement.setNDecimalPlaces( numberGroup[8] );
      // Rounding is the stored byte minus 11; example: 13 gives 2.
      charElement.setRounding( numberGroup[9] - 11 );
      charElement.setCurrencySymbolType( numberGroup[10] );
      charElement.setUseOneCurrencySymbolPerPage( numberGroup[12] != 0 );
      charElement.setCurrencyPosition( numberGroup[13] );

      // Three symbol strings start at 14. After them, one byte is skipped before the clipping
      // flag, four before the reverse-sign flag, and one before the zero-value string.
      offSet[0] = 14;
      charElement.setThousandsSeparatorSymbol( readString( numberGroup, offSet ) );
      charElement.setDecimalSeparatorSymbol( readString( numberGroup, offSet ) );
      charElement.setCurrencySymbol( readString( numberGroup, offSet ) );

      offSet[0]++;
      if( numberGroup.length > offSet[0] ) {
        charElement.setAllowFieldClipping( numberGroup[offSet[0]] != 0 );
      }

      offSet[0] += 4;

      charElement.setReverseSignForDisplay( false );
      if( numberGroup.length > offSet[0] ) {
        charElement.setReverseSignForDisplay( numberGroup[offSet[0]] != 0 );
      }

      offSet[0] += 1;

      // The zero string starts as the "<Default Format>" text and becomes null when it still
      // equals that text, so both that text and a missing string end as null.
      charElement.setZeroValueString( "<Default Format>" );
      if( offSet[0] < numberGroup.length ) {
        charElement.setZeroValueString( readString( numberGroup, offSet ) );
      }
      if( charElement.getZeroValueString().equals( "<Default Format>" ) ) {
        charElement.setZeroValueString( null );
      }

      // Formula references in a fixed order; the reverse-sign formula is read only when bytes
      // remain.
      charElement.setSuppressIfZeroFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setNegativeTypeFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setUseThousandsSeparatorFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setUseLeadingZeroFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setNDecimalPlacesFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setRoundingFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setCurrencySymbolTypeFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setUseOneCurrencySymbolPerPageFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setCurrencyPositionFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setThousandsSeparatorSymbolFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setDecimalSeparatorSymbolFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setCurrencySymbolFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      charElement.setAllowFieldClippingFormula( (FormulaField)readFieldRef( data, offSet2 ) );

      charElement.setReverseSignForDisplayFormula( null );
      if( data.length > offSet2[0] ) {
        charElement.setReverseSignForDisplayFormula( (FormulaField)readFieldRef( data, offSet2 ) );
      }

      // Marked as set, so a later default-format block does not override this format.
      currentElement.numberFormatSet = true;
    }
    // Cleared after every number format block, applied or not, so a 14577 block affects only the
    // next number format.
    skipDefaultFormat = false;
  }

}
