package com.inet.report.renderer.pdf.model;

import static com.inet.report.renderer.pdf.model.PdfConstants.ObjEnd;
import static com.inet.report.renderer.pdf.model.PdfConstants.ObjStart;
import static com.inet.report.renderer.pdf.model.PdfConstants.RefSpaced;

import com.inet.shared.utils.MemoryStream;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Base class for all object types.
 */
public abstract class PdfObject implements Writable {

  /**
   * Positioning of a object in the surrounding document.
   */
  public static enum ObjectKind {
    /**
     * Written in the structure where it belongs.
     */
    DIRECT,
    /**
     * Indirect object that is registered to be written at the foot of the document.
     * 
     * @see PdfObjectFactory#addFootIndirect(PdfObject)
     */
    INDIRECT_FOOT,
    /**
     * Indirect object that is registered as body object of the document.
     * 
     * @see PdfObjectFactory#addIndirect(PdfObject)
     */
    INDIRECT;
  }

  /**
   * The target document.
   */
  private PdfDocument owner;

  /**
   * The object number.
   */
  private int objectNumber;

  /**
   * The positioning mode of the object.
   */
  private ObjectKind objectMode;

  /**
   * The stored object bytes.
   */
  private byte[] indirectBytes;

  /**
   * Registration runs inside this constructor, before any subclass field is initialized, so the
   * registry must not rely on subclass state. INDIRECT and INDIRECT_FOOT objects get their number
   * here; DIRECT objects get one only if setObjectNumber is called later.
   */
  protected PdfObject( PdfDocument document, ObjectKind objectMode ) {
    this.owner = document;
    this.objectMode = objectMode;
    switch( objectMode ) {
      case INDIRECT:
        document.getIdRegistry().addIndirect( this );
        break;
      case INDIRECT_FOOT:
        document.getIdRegistry().addFootIndirect( this );
        break;
      default:
        break;
    }
  }

  /**
   * Check i the object is an indirect object.
   * 
   * @return true if a indirect reference is needed.
   */
  public boolean isIndirect() {
    return objectMode != ObjectKind.DIRECT;
  }

  /**
   * Get the document that own this object.
   * 
   * @return the parent document
   */
  public PdfDocument getDocument() {
    return owner;
  }

  /**
   * Write this object as indirect object.
   * 
   * @param buffer where to write
   * @return the size of written bytes
   */
  public final int writeIndirectObject( MemoryStream buffer ) {
    // indirectBytes is set only by setObjectNumber, so an object without a number cannot be
    // written here, whatever its kind.
    if( indirectBytes == null ) {
      throw new IllegalStateException( "Object of type " + getClass().getName() + " cannot be written indirectly because it is a direct object!" );
    }
    int startLenght = buffer.getLength();
    buffer.writeIntAsString( objectNumber );
    buffer.write( ObjStart );
    writeBody( buffer );
    buffer.write( ObjEnd );
    // Example: object 12 with a 30-byte body takes 2 + 7 + 30 + 8 = 47 bytes, counting " 0 obj\n"
    // and "\nendobj\n".
    return buffer.getLength() - startLenght;
  }

  /**
   * Write this object to a stream: its body if it has no object number, else its reference.
   * 
   * @param stream where to write
   */
  @Override
  public final void writeTo( MemoryStream stream ) {
    // Once numbered, an object always writes its reference through this method, never its body.
    if( indirectBytes == null ) {
      writeBody( stream );
    } else {
      stream.write( indirectBytes );
    }
  }

  /**
   * Write the stored bytes to a stream.
   * 
   * @param stream where to write
   */
  public void writeStoredBytes( MemoryStream stream ) {
    if( indirectBytes == null ) {
      throw new IllegalStateException( "Not an indirect object" );
    }
    stream.write( indirectBytes );
  }

  /**
   * Write the body of this object.
   * 
   * @param stream where to write
   */
  protected abstract void writeBody( MemoryStream stream );

  public final byte[] getIndirectBytes() {
    return indirectBytes;
  }

  public final int getObjectNumber() {
    return objectNumber;
  }

  /**
   * Set the object number used in the contain document.
   * 
   * @param objectNumber the number
   */
  public void setObjectNumber( int objectNumber ) {
    this.objectNumber = objectNumber;
    // Holds e.g. "12 0 R ": at most ten digits plus five bytes. The bytes are built once and
    // reused on every writeTo.
    MemoryStream buffer = new MemoryStream( 15 );
    buffer.writeIntAsString( objectNumber );
    buffer.write( RefSpaced );
    this.indirectBytes = buffer.toByteArray();
  }

  /**
   * Collect objects that this links directly to.
   * 
   * @param used collections of the references
   */
  public void collectReferences( Set<PdfObject> used ) {
  }

  /**
   * Collect i reference and its references from this object and add it to a list.
   * 
   * @param used collections of the references
   * @param reference the object reference
   * @see #collectReferences(Set)
   */
  public static void collectReference( Set<PdfObject> used, @Nullable PdfObject reference ) {
    // The used set stops repeated visits and cycles. Only indirect objects enter it, so a direct
    // object reached by several paths is traversed each time.
    if( reference != null && !used.contains( reference ) ) {
      if( reference.isIndirect() ) {
        used.add( reference );
      }
      reference.collectReferences( used );
    }

  }

  /**
   * Collect a list of i references and add it to a list with {@link #collectReference(Set, PdfObject)}.
   * 
   * @param used collections of the references
   * @param collection the object reference
   * @see #collectReference(Set, PdfObject)
   */
  public static void collectCollectionReferences( Set<PdfObject> used, @Nullable Collection<?> collection ) {
    if( collection == null ) {
      return;
    }
    for( Object item : collection ) {
      // Items that are not PdfObject are skipped. The rest follow the same rule as
      // collectReference.
      if( item instanceof PdfObject ) {
        PdfObject reference = (PdfObject)item;
        if( !used.contains( reference ) ) {
          if( reference.isIndirect() ) {
            used.add( reference );
          }
          reference.collectReferences( used );
        }
      }
    }
  }

  /**
   * Notification of the page size.
   * 
   * @param mediaWidth width of the media in the pdf document
   * @param mediaHeight height of the media in the pdf document
   */
  public void onPageSize( int mediaWidth, int mediaHeight ) {
    // do nothing
  }
}
