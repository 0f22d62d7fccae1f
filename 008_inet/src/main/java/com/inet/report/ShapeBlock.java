/*
 * Collects pictures and picture groups for one drawing and serializes them as nested Escher
 * records into a PdfBuffer. Callers add entries with addPicture or addPictureGroup, may place a
 * picture with updatePicture by its insertion index, then call write. write emits a container
 * header, the drawing record with the entry count and last shape id, and one shape container per
 * entry. Each picture's trailing client record goes to a side buffer that is appended after its
 * shape container, and length fields are back-patched once sizes are known. Column widths given at
 * construction turn cell fractions into 1024ths of a column.
 */
package com.inet.report;

import com.inet.report.util.PdfBuffer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class ShapeBlock implements Serializable {

  /**
   * One shape entry: its ids, its properties kept in ascending property id order, and the anchor
   * cells, offsets and fractions written into its client anchor.
   */
  private class Picture {
    private int blipId;

    private int pictureNumber;

    private int shapeGroupId;

    private int anchorType = 0x02;

    /**
     * Anchor values; startRowFraction is filled from the end-column fraction in setAnchor and is
     * written right after endCol.
     */
    private int startCol, startRow, startColFraction, startColOffset, startRowFraction, startRowOffset, endCol, endRow;

    Vector properties;

    private boolean isGroup = false;

    private Picture( int blipId, int pictureNumber, int shapeGroupId ) {
      this( blipId, pictureNumber, shapeGroupId, false );
    }

    private Picture( int blipId, int pictureNumber, int shapeGroupId, boolean isGroup ) {
      this.blipId = blipId;
      this.pictureNumber = pictureNumber;
      this.shapeGroupId = shapeGroupId;
      this.isGroup = isGroup;
    }

    /**
     * Shifts negative offsets and fractions onto the previous row or column, then converts
     * fractions from width units into 1024ths of that column's width. A negative startColOffset
     * steps startRow back and adds 256, clamped at 0; when startRow is already 0 the stored offset
     * is left unchanged.
     */
    private void setAnchor( int startCol, int endCol, int startRow, int endRow, int startColOffset,
                            int startRowOffset, int startColFraction, int endColFraction ) {
      // a negative offset is taken from the previous cell
      if( startColOffset < 0 ) {
        if( startRow > 0 ) {
          startRow--;
          this.startColOffset = startColOffset + 256;
          if( this.startColOffset < 0 ) {
            this.startColOffset = 0;
          }
        }
      } else {
        this.startColOffset = startColOffset;
      }
      // A negative startRowOffset decrements endRow instead, and only while endRow stays above
      // startRow.
      if( startRowOffset < 0 ) {
        if( endRow > startRow ) {
          endRow--;
          this.startRowOffset = startRowOffset + 256;
          if( this.startRowOffset < 0 ) {
            this.startRowOffset = 0;
          }
        }
      } else {
        this.startRowOffset = startRowOffset;
      }
      // a negative fraction of the start cell is taken from the previous column
      int colWidth = getColumnWidth( startCol );
      // Example: a fraction of -100 where the previous column is 948 wide moves startCol back one
      // and makes the fraction 848.
      if( startColFraction < 0 && startCol > 0 ) {
        startCol--;
        colWidth = getColumnWidth( startCol );
        startColFraction += colWidth;
      }
      if( startColFraction > 0 ) {
        // Rounds to the nearest 1024th: 848 of 948 gives (868352 + 474) / 948 = 916. A zero or
        // negative fraction leaves the field at its old value.
        this.startColFraction = ( 1024 * startColFraction + colWidth / 2 )
                / colWidth;
      }
      // a negative fraction of the end cell is taken from the previous column
      int endColWidth = getColumnWidth( endCol );
      if( endColFraction < 0 && endCol > startCol ) {
        endCol--;
        endColWidth = getColumnWidth( endCol );
        endColFraction += endColWidth;
      }
      if( endColFraction > 0 ) {
        // The end fraction is converted the same way but stored in the startRowFraction field,
        // which writeTo emits after endCol.
        startRowFraction = ( 1024 * endColFraction + endColWidth / 2 )
                / endColWidth;
      }
      this.startCol = startCol;
      this.startRow = startRow;
      this.endCol = endCol;
      this.endRow = endRow;
    }

    /**
     * Inserts before the first entry with a larger id. The list stays sorted ascending, and equal
     * ids keep their insertion order.
     */
    @SuppressWarnings( "unchecked")
    private void addProperty( DrawingProperty property ) {
      if( properties == null ) {
        properties = new Vector();
      }
      boolean inserted = false;
      int propId = property.getPropId();
      for( int i = 0; i < properties.size(); i++ ) {
        if( propId < ((DrawingProperty)properties.elementAt( i )).getPropId() ) {
          properties.insertElementAt( property, i );
          inserted = true;
          break;
        }
      }
      if( !inserted ) {
        properties.addElement( property );
      }
    }

    /**
     * Writes the shape id and flags. Groups stop there and return false. Pictures also write the
     * OPT record with every property, the client anchor and the client data into buffer, plus the
     * trailing client record into out, and return true. Pictures always have properties because
     * addPicture adds two.
     */
    private boolean writeTo( PdfBuffer buffer, PdfBuffer out ) {
      // FSp
      buffer.writeInt( shapeGroupId ); // shape id
      buffer.writeInt( isGroup ? 5 : 0xa00 );

      // number of properties
      int propCount = ( properties != null ) ? properties.size() : 0;

      if( isGroup ) {
        // nothing to do here
        return false;
      }
      // Remembers where the OPT record starts so its length at i + 4 can be patched afterwards, as
      // the bytes written minus the 8-byte header.
      int i = buffer.size();
      new EscherRecord( EscherRecord.Record.OPT, propCount, 0 ).writeTo( buffer );
      PdfBuffer complexBuffer = null;
      // write the properties, complex data goes to a separate buffer
      for( int j = 0; j < properties.size(); j++ ) {
        DrawingProperty prop = (DrawingProperty)properties.elementAt( j );
        // Complex properties put their extra data into one buffer created on first need, which is
        // appended after all fixed property entries.
        if( prop.isComplex() && complexBuffer == null ) {
          complexBuffer = new PdfBuffer();
        }
        prop.writeTo( buffer, complexBuffer );
      }
      // write complex properties
      if( complexBuffer != null ) {
        complexBuffer.writeTo( buffer );
      }
      // update OPT length
      buffer.writeIntAt( buffer.size() - i - 8, i + 4 );

      // clientAnchor
      new EscherRecord( EscherRecord.Record.ClientAnchor, 0x12 ).writeTo( buffer );
      buffer.writeShort( anchorType );
      buffer.writeShort( startCol );
      buffer.writeShort( startColFraction );
      buffer.writeShort( startRow );
      buffer.writeShort( startColOffset );
      buffer.writeShort( endCol );
      buffer.writeShort( startRowFraction );
      buffer.writeShort( endRow );
      buffer.writeShort( startRowOffset );
      // clientData
      new EscherRecord( EscherRecord.Record.ClientData, 0 ).writeTo( buffer );

      // client record that follows the drawing (type 0x5d, length 0x26)
      out.writeShort( 0x5d );
      out.writeShort( 0x26 );
      out.writeShort( 0x15 );
      out.writeShort( 0x12 );
      out.writeShort( 0x08 );
      out.writeShort( blipId );
      out.writeShort( 0x6001 );
      for( i = 0; i < 12; i++ ) {
        out.write( 0 );
      }

      out.writeShort( 0x07 );
      out.writeShort( 0x02 );
      out.writeShort( 0xffff );
      out.writeShort( 0x08 );
      out.writeShort( 0x02 );
      out.writeShort( 0x01 );
      out.writeShort( 0x00 );
      out.writeShort( 0x00 );
      return true;
    }
  }

  /**
   * Only stored and returned for callers; stays -1 until set.
   */
  private int pictureIndex = -1;

  private int drawingGroupId;

  private Vector pictures;

  private int[] columnWidths;

  private int pictureCount;

  /**
   * Shape id of the latest addPicture, written as the drawing's maximum shape id; groups never
   * change it, and it stays -1 with no pictures.
   */
  private int lastShapeId = -1;

  ShapeBlock( int drawingGroupId, int[] columnWidths ) {
    this.drawingGroupId = drawingGroupId;
    this.columnWidths = columnWidths;
    pictures = new Vector();
  }

  /**
   * Each picture first gets PIB and PIBNAME properties from pictureNumber + 1, then any extra
   * properties, all sorted by id. For example, pictureNumber 0 in drawing 3 is named picture1_3.
   */
  @SuppressWarnings( "unchecked")
  void addPicture( int blipId, int pictureNumber, int shapeGroupId, ArrayList properties ) {
    Picture pic = new Picture( blipId, pictureNumber, shapeGroupId );
    pictures.add( pic );
    lastShapeId = shapeGroupId;
    pictureCount++;
    Object val = null;
    int pibId = pic.pictureNumber + 1;
    pic.addProperty( new DrawingProperty( DrawingProperty.DrawingPropsEnum.PIB, pibId, val ) );
    byte[] name = XlsDrawingWriter.toUtf16Bytes( "picture" + pibId + "_" + drawingGroupId );
    pic.addProperty( new DrawingProperty( DrawingProperty.DrawingPropsEnum.PIBNAME, name.length, name ) );
    if( properties != null ) {
      for( int i = 0; i < properties.size(); i++ ) {
        pic.addProperty( (DrawingProperty)properties.get( i ) );
      }
    }
  }

  /**
   * Adds a group entry with blip 0 and number -1; it counts toward pictureCount but does not
   * update lastShapeId.
   */
  void addPictureGroup( int shapeGroupId ) {
    Picture pic = new Picture( 0, -1, shapeGroupId, true );
    pictures.add( pic );
    pictureCount++;
  }

  /**
   * picture is the position in insertion order, with groups counted too.
   */
  void updatePicture( int picture, int startCol, int endCol, int startRow, int endRow, int startColOffset,
                      int startRowOffset, int startColFraction, int endColFraction ) {
    ((Picture)pictures.elementAt( picture )).setAnchor( startCol, endCol, startRow, endRow, startColOffset,
                                                        startRowOffset, startColFraction, endColFraction );
  }

  void write( PdfBuffer buffer ) {
    // diff and len are zero placeholders in length fields that are patched later.
    int diff = 0;
    int cPos = buffer.size();
    int len = 0;
    // dgContainer
    buffer.writeShort( 0xec );
    buffer.writeShort( diff );

    int bLen = buffer.size();
    new EscherRecord( EscherRecord.Record.DgContainer, len ).writeTo( buffer );
    // part DgContainer
    new EscherRecord( EscherRecord.Record.Dg, drawingGroupId + 1, 8 ).writeTo( buffer );
    // maxShape + maxShapeId
    buffer.writeInt( pictureCount );
    buffer.writeInt( lastShapeId );

    // spgrContainer
    int spgcPos = buffer.size();
    int spgcLen = len;
    new EscherRecord( EscherRecord.Record.SpGrContainer, spgcLen ).writeTo( buffer );

    PdfBuffer tempBuffer = new PdfBuffer();
    boolean clientAnchor = false;
    // After a picture, the next shape container is preceded by an extra 4-byte header whose 16-bit
    // length is patched to span it; spgcLen counts these headers and the appended client records.
    for( int i = 0, size = pictures.size(); i < size; i++ ) {
      if( clientAnchor ) {
        cPos = buffer.size();
        // insert dummy spContainer
        buffer.writeShort( 0xec );
        buffer.writeShort( diff );
        spgcLen += 4;
      }
      int scPos = buffer.size();
      Picture pic = (Picture)pictures.elementAt( i );
      // spContainer
      new EscherRecord( EscherRecord.Record.SpContainer, len ).writeTo( buffer );
      // fsp
      // for PIB the instance is 0x4b
      int instance = 0x4b;
      if( pic.isGroup ) {
        new EscherRecord( EscherRecord.Record.SpGr, 0x10 ).writeTo( buffer );
        for( int j = 0; j < 16; j++ ) {
          buffer.write( 0 );
        }
        instance = 0x00;
      }
      new EscherRecord( EscherRecord.Record.Sp, instance, 8 ).writeTo( buffer );
      clientAnchor = pic.writeTo( buffer, tempBuffer );
      // update spContainer length
      buffer.writeIntAt( buffer.size() - scPos - 8, scPos + 4 );
      if( clientAnchor ) {
        // set length of inserted dummy spContainer
        int tLen2 = buffer.size() - cPos - 4;
        buffer.writeShortAt( tLen2, cPos + 2 );
      }
      spgcLen += tempBuffer.size();
      tempBuffer.writeTo( buffer );
      tempBuffer.reset();
    }
    // update container length
    int tlen = buffer.size() - bLen - 8 - spgcLen;
    buffer.writeIntAt( tlen, bLen + 4 );

    buffer.writeIntAt( tlen - spgcPos + bLen, spgcPos + 4 );
  }

  /**
   * @return Returns the pictureIndex.
   */
  int getPictureIndex() {
    return pictureIndex;
  }

  /**
   * @param pictureIndex
   *            The pictureIndex to set.
   */
  void setPictureIndex( int pictureIndex ) {
    this.pictureIndex = pictureIndex;
  }

  /**
   * @return Returns the drawingGroupId.
   */
  int getDrawingGroupId() {
    return drawingGroupId;
  }

  private int getColumnWidth( int col ) {
    // columns without a given width use a default width
    return ( ( col < columnWidths.length ) ? columnWidths[col] : 948 );
  }

  /**
   * Counts group entries as well, matching pictureCount.
   */
  int getPictureCount() {
    return pictures.size();
  }

}
