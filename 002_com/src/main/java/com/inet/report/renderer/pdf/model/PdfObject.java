package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * An object with an object number is written as a reference. Without one, its body is written
 * inline. referenceBytes is non-null exactly when setObjectNumber has run.
 */
public abstract class PdfObject implements PdfStreamWriter
{

    public enum WriteMode
    {
        DIRECT, INDIRECT_FOOT, INDIRECT
    }

    private byte[] referenceBytes;

    private int objectNumber;

    private PdfDocument document;

    private WriteMode writeMode;

    /**
     * INDIRECT and INDIRECT_FOOT objects register with the factory and get their number here,
     * during super construction, before subclass fields are set. DIRECT registers nothing.
     */
    protected PdfObject( PdfDocument document, WriteMode writeMode )
    {
        this.document = document;
        this.writeMode = writeMode;
        switch( writeMode )
        {
            case INDIRECT:
                document.getObjectFactory().addIndirect( this );
                break;
            case INDIRECT_FOOT:
                document.getObjectFactory().addFoot( this );
                break;
        }
    }

    /**
     * Decided by write mode alone. A DIRECT object may still hold a number assigned elsewhere.
     */
    public boolean isIndirect()
    {
        return writeMode != WriteMode.DIRECT;
    }

    public PdfDocument getDocument()
    {
        return document;
    }

    /**
     * @param out Stream where PDF fragment for object should get written to
     * @return Length in bytes of written PDF fragment
     */
    public final int writeIndirect( MemoryStream out )
    {
        if( referenceBytes == null )
        {
            throw new IllegalStateException( "Object of type " + getClass().getName() + " cannot be written indirectly because it is a direct object!" );
        }

        // Returns the byte count so callers can track offsets. Object 7 with body "<< >>" writes
        // "7 0 obj\n<< >>\nendobj\n", which is 21 bytes.
        int previousLength = out.getLength();
        out.writeIntAsString( getObjectNumber() );
        out.write( PdfConstants.objStartBytes );
        writeBody( out );
        out.write( PdfConstants.objEndBytes );
        int wroteCount = out.getLength() - previousLength;
        return wroteCount;
    }

    @Override
    public final void writeTo( MemoryStream out )
    {
        if( referenceBytes == null )
        {
            writeBody( out );
        }
        else
        {
            out.write( referenceBytes );
        }
    }

    /**
     * Writes the reference bytes of this object.
     *
     * @param out Stream where PDF fragment for object should get written to
     * @throws IllegalStateException if no object number has been assigned to this object
     */
    public void writeReference( MemoryStream out )
    {
        if( referenceBytes == null )
        {
            throw new IllegalStateException( "Not an indirect object" );
        }
        out.write( referenceBytes );
    }

    /**
     * Write the object body in PDF.
     * <p>
     * For indirect objects object number and object keywords are written to stream for you.
     *
     * @param out Stream where PDF fragment for object should get written to
     */
    protected abstract void writeBody( MemoryStream out );

    public final byte[] getReferenceBytes()
    {
        return referenceBytes;
    }

    public final int getObjectNumber()
    {
        return objectNumber;
    }

    public void setObjectNumber( int objectNumber )
    {
        this.objectNumber = objectNumber;
        // Generation is always 0. Object 12 yields "12 0 R " with a trailing space.
        MemoryStream refOut = new MemoryStream( 15 );
        refOut.writeIntAsString( this.objectNumber );
        refOut.write( PdfConstants.refSuffixBytes );
        referenceBytes = refOut.toByteArray();
    }

    public void collectReferences( Set<PdfObject> outReferences )
    {
    }

    public static void collectReference( Set<PdfObject> outReferences, @Nullable PdfObject obj )
    {
        // Skipping seen objects stops cycles and repeats. Direct objects are walked but not added,
        // so indirect objects nested in them are still found.
        if( obj == null || outReferences.contains( obj ) )
        {
            return;
        }
        if( obj.isIndirect() )
        {
            outReferences.add( obj );
        }
        obj.collectReferences( outReferences );
    }

    public static void collectReferences( Set<PdfObject> outReferences, @Nullable Collection<?> objects )
    {
        if( objects == null )
        {
            return;
        }
        for( Object obj : objects )
        {
            // Elements that are not PdfObject are ignored.
            if( obj instanceof PdfObject && !outReferences.contains( obj ) )
            {
                PdfObject p = (PdfObject)obj;
                if( p.isIndirect() )
                {
                    outReferences.add( p );
                }
                p.collectReferences( outReferences );
            }
        }
    }

    public void onSizeChanged( int pageWidth, int pageHeight )
    {
    }
}
