package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A PDF object that is written either inline or as a numbered indirect object. A non-null
 * cachedBytes marks that an object number has been assigned.
 */
public abstract class IndirectStreamObject implements PdfWritable {
	private com.inet.report.renderer.pdf.model.PdfDocument                   document;
	
	private int                                 objectNumber;
	
	private byte[]                              cachedBytes;
	
	private com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind mode;
	
	public enum IndirectKind {
		DIRECT, INDIRECT_FOOT, INDIRECT
	}
	
	/**
	 * Base for all objects that can be written as indirect objects
	 * 
	 * @param document document that holds and manages this object
	 * @param mode how this object gets written
	 */
	protected IndirectStreamObject(com.inet.report.renderer.pdf.model.PdfDocument document, com.inet.report.renderer.pdf.model.IndirectStreamObject.IndirectKind mode) {
		this.document = document;
		this.mode = mode;
		// Registration happens inside the base constructor, before any subclass field is assigned.
		switch( mode ) {
			case INDIRECT:
				document.getObjectRegistry().registerIndirect( this );
				break;
			case INDIRECT_FOOT:
				document.getObjectRegistry().registerIndirectFoot( this );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Gets whether this object is an indirect object.
	 * 
	 * @return true if this object is an indirect object
	 */
	public boolean isIndirect() {
		return mode != IndirectKind.DIRECT;
	}
	
	/**
	 * @return the document that holds this object
	 */
	public com.inet.report.renderer.pdf.model.PdfDocument getDocument() {
		return document;
	}
	
	/**
	 * Writes this object as an indirect object. The object number must have been set before.
	 * 
	 * @param stream stream to write to
	 * @return number of bytes written
	 */
	public final int writeIndirect(MemoryStream stream) {
		// This checks for an assigned number, not for the mode, so any object that has a number
		// can be written indirectly.
		if( cachedBytes == null ) {
			throw new IllegalStateException( "Object of type " + getClass().getName() + " cannot be written indirectly because it is a direct object!" );
		}
		int start = stream.getLength();
		stream.writeIntAsString( objectNumber );
		stream.write( PdfConstants.OBJ_START );
		writeBody( stream );
		stream.write( PdfConstants.OBJ_END );
		return stream.getLength() - start;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void writeContent(MemoryStream stream) {
		// either write the body directly or the reference to the indirect object
		if( cachedBytes == null ) {
			writeBody( stream );
		} else {
			stream.write( cachedBytes );
		}
	}
	
	/**
	 * Writes the reference to this indirect object. The object number must have been set before.
	 * 
	 * @param stream the stream to write to
	 */
	public void writeRaw(MemoryStream stream) {
		if( cachedBytes == null ) {
			throw new IllegalStateException( "Not an indirect object" );
		}
		stream.write( cachedBytes );
	}
	
	protected abstract void writeBody(MemoryStream dest);
	
	/**
	 * @return cachedBytes
	 */
	public final byte[] getCachedBytes() {
		return cachedBytes;
	}
	
	/**
	 * @return objectNumber
	 */
	public final int getObjectNumber() {
		return objectNumber;
	}
	
	/**
	 * Sets the object number and therefore also its cached bytes.
	 * 
	 * @param objectNumber the new object number
	 */
	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
		// Caches the reference, e.g. number 12 gives "12 0 R ". The generation is always 0.
		MemoryStream cacheBuffer = new MemoryStream( 15 );
		cacheBuffer.writeIntAsString( objectNumber );
		cacheBuffer.write( PdfConstants.REF_SPACED );
		cachedBytes = cacheBuffer.toByteArray();
	}
	
	/**
	 * Gets all known references of this object.
	 * <p>
	 * Note: the default implementation is empty
	 * 
	 * @param context the set to store all references in
	 */
	public void collectReferences(Set<IndirectStreamObject> context) {
	}
	
	/**
	 * Convenient method to add references of an object
	 * 
	 * @see #collectReferences(Set)
	 * @param targetList set with already collected objects
	 * @param reference object to collect references from
	 */
	public static void addReference(Set<com.inet.report.renderer.pdf.model.IndirectStreamObject> targetList, @Nullable com.inet.report.renderer.pdf.model.IndirectStreamObject reference) {
		// Indirect objects are added before recursing, so cycles through them end. Direct objects
		// are not added, but their references are still collected.
		if( reference != null ) {
			if( !targetList.contains( reference ) ) {
				if( reference.isIndirect() ) {
					targetList.add( reference );
				}
				reference.collectReferences( targetList );
			}
		}
	}
	
	/**
	 * Convenient method to add references of multiple objects
	 * 
	 * @see #collectReferences(Set)
	 * @param targetList set with already collected objects
	 * @param references objects to collect references from
	 */
	public static void addReferences(Set<com.inet.report.renderer.pdf.model.IndirectStreamObject> targetList, @Nullable Collection<?> references) {
		if( references == null ) {
			return;
		}
		// A null collection and elements that are not IndirectStreamObject are skipped.
		for( Object reference : references ) {
			if( reference instanceof com.inet.report.renderer.pdf.model.IndirectStreamObject ) {
				if( !targetList.contains( reference ) ) {
					com.inet.report.renderer.pdf.model.IndirectStreamObject indirectStreamObject = (com.inet.report.renderer.pdf.model.IndirectStreamObject)reference;
					if( indirectStreamObject.isIndirect() ) {
						targetList.add( indirectStreamObject );
					}
					indirectStreamObject.collectReferences( targetList );
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses that need the content size; the default ignores it.
	 */
	public void onDimensions(int contentWidth, int contentHeight) {
		// Do nothing
	}
}
