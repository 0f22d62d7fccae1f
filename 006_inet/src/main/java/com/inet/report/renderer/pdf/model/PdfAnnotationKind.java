package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Abstract superclass of all PDF objects.
 * <p>
 * Objects are either indirect objects, which are written separately and
 * referenced by other objects, or direct objects, which are written into the
 * object containing them.
 * <p>
 * To support serialization, indirect objects must be assigned a file-local
 * object number, which is done by calling {@link #setObjectNumber(int)} with
 * this instance before {@link #writeIndirect(MemoryStream)} may be called on
 * it. The writing object must call {@link #collectReferences(Set)} on all
 * objects encountered while writing so the PDF object numbers can be
 * generated.
 * <p>
 * Objects created as indirect objects are registered with the object registry
 * of the document by the constructor to ensure that they will be written out.
 */
public abstract class PdfAnnotationKind implements PdfWritable {

    /**
     * Object type definitions for PdfObject<br>
     *
     */
    public enum ObjectType {

        /**
         * Type for direct objects, they are written directly in the pointing
         * dictionary
         */
        DIRECT,
        /**
         * Type for indirect objects, they are written at the end of the
         * document
         */
        INDIRECT_FOOT,
        /**
         * Type for indirect objects, they are written a any point through the
         * document
         */
        INDIRECT
    }

    private PdfDocument document;
    private int objectNumber;
    private byte[] referenceBytes;

    private ObjectType objectType;

    /**
     * Indirect objects register themselves here, so merely constructing one queues it for output.
     */
    protected PdfAnnotationKind(PdfDocument doc, ObjectType objectType) {
        this.document = doc;
        this.objectType = objectType;

        switch (objectType) {
            case INDIRECT:
                doc.getObjectRegistry().registerObject(this);
                break;
            case INDIRECT_FOOT:
                doc.getObjectRegistry().registerFootObject(this);
                break;
            default:
        }
    }

    /**
     * The object is indirect object of the pdf.
     * <p>
     * Indirect means here, also referenceable by other pdf object.
     *
     * @return true if the object is an indirect object
     */
    public boolean isIndirect() {
        return objectType != ObjectType.DIRECT;
    }

    public PdfDocument getDocument() {
        return document;
    }

    /**
     * Write this object into the file.
     * <p>
     * If no object number was set, an IllegalStateException will be thrown.
     *
     * @param target the MemoryStream
     * @return the byte count written
     * @throws IllegalStateException if no object number was set
     */
    public final int writeIndirect(MemoryStream target) {
        // The reference bytes exist only after setObjectNumber, so this checks for an assigned
        // number, not for the object type.
        if (referenceBytes == null) {
            throw new IllegalStateException("Object of type " + this.getClass().getName()
                    + " cannot be written indirectly because it is a direct object!");
        }
        int start = target.getLength();
        target.writeIntAsString(objectNumber);
        target.write(PdfSyntax.OBJ_START);
        writeContent(target);
        target.write(PdfSyntax.OBJ_END);
        // Bytes written for "N 0 obj\n", the content and "\nendobj\n".
        return target.getLength() - start;
    }

    /**
     * Depending on whether an object number was set, the whole object or just
     * the reference bytes are written.
     * <p>
     * Objects without object number are written completely with every call,
     * objects with object number are only written as a reference.
     *
     * @param target the MemoryStream
     */
    @Override
    public final void writeTo(MemoryStream target) {
        // Once a number is set, this writes only the reference, even for an object created as
        // DIRECT.
        if (referenceBytes == null) {
            writeContent(target); //direct object, write content
        } else {
            target.write(referenceBytes); // indirect object meaning it is written separately, write reference
        }
    }

    /**
     * If the object is indirect, writes a reference to it into the given
     * stream. Causes an exception otherwise.
     *
     * @param target The stream to write the reference to.
     */
    public void writeReference(MemoryStream target) {
        if (referenceBytes == null) {
            throw new IllegalStateException("Not an indirect object");
        }
        target.write(referenceBytes);
    }

    /**
     * Write the complete content of the object (dictionary, name, array etc) to
     * the given stream.
     *
     * @param target the target stream
     */
    protected abstract void writeContent(MemoryStream target);

    /**
     * If the object has been assigned a file-local identifier, return the
     * bytes of corresponding reference otherwise return <code>null</code>.
     *
     * @return This object's reference bytes.
     */
    public final byte[] getReferenceBytes() {
        return referenceBytes;
    }

    /**
     * Returns the object's assigned file-local identifier, or 0 if none was
     * assigned.
     *
     * @return This object's object-number.
     */
    public final int getObjectNumber() {
        return objectNumber;
    }

    /**
     * Set the object's file-local identifier, which is the number used to write
     * the object in the file. Also creates a reference byte-array for later
     * re-use.
     * <p>
     * Indirect objects need to be assigned a number before
     * {@link #writeIndirect(MemoryStream)} may be called on them.
     *
     * @param objectNumber the objectNumber
     */
    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
        //create reference bytes
        MemoryStream tmp = new MemoryStream(15);
        tmp.writeIntAsString(objectNumber);
        tmp.write(PdfSyntax.REF_SUFFIX);
        // For example, number 12 gives "12 0 R ", with a trailing space.
        this.referenceBytes = tmp.toByteArray();
    }

    /**
     * Generate the object identifier for every object referenced by this object,
     * whether it is written directly as a subobject or indirectly as a separate
     * object, so they can be referenced.
     * <p>
     * If the object is indirect, it will be included in the set.
     * <p>
     * Implementors: Please override to collect referenced objects.
     *
     * @param indirectObjects All objects to be written and referenced must be
     * collected here.
     */
    public void collectReferences(Set<PdfAnnotationKind> indirectObjects) {
    }

    /**
     * Collects the given object's reference into the given set if it is
     * indirect already and calls {@link #collectReferences(Set)} on it.
     *
     * @param indirectObjects The set of objects referenced.
     * @param obj The object to probe for indirectness and references.
     */
    public static void collectReference(Set<PdfAnnotationKind> indirectObjects, @Nullable PdfAnnotationKind obj) {
        // Already-collected objects return here, which ends recursion on cycles through indirect
        // objects. Direct objects are never added, so they are walked on every visit.
        if (obj == null || indirectObjects.contains(obj)) {
            return;
        }
        // Direct objects are not added, but their children are still walked.
        if (obj.isIndirect()) {
            indirectObjects.add(obj);
        }
        obj.collectReferences(indirectObjects);
    }

    /**
     * Collects a reference to each element of the given collection into the set
     * if the object in the collection is a {@link PdfAnnotationKind} and indirect
     * already, and then calls {@link #collectReferences(Set)} on it.
     *
     * @param indirectObjects The set of objects referenced.
     * @param references The collection of objects to probe for indirectness and
     * references.
     */
    public static void collectReferences(Set<PdfAnnotationKind> indirectObjects, @Nullable Collection<?> references) {
        if (references == null) {
            return;
        }
        for (Object o : references) {
            // Non-object elements and objects already collected are skipped.
            if (o instanceof PdfAnnotationKind && !indirectObjects.contains(o)) {
                PdfAnnotationKind ann = (PdfAnnotationKind) o;
                if (ann.isIndirect()) {
                    indirectObjects.add((PdfAnnotationKind) o);
                }
                ann.collectReferences(indirectObjects);
            }
        }
    }

    /**
     * Set the size of the related pdf object, default implementation does
     * nothing.
     * @param w width of the object
     * @param h height of the object
     */
    public void setSize(int w, int h) {
    }

}
