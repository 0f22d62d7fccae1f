package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class is the base class for all PDF types. The subclasses may overwrite the write method to
 * write the object.
 *
 */
public abstract class PDFObject implements PDFWritableDirect {

    /**
     * Decides at construction whether and where the object is registered for indirect output.
     */
    public static enum Type {
        /**
         * Defines an object as a direct object. If a Type is set to direct it is never written as
         * an indirect object.
         */
        DIRECT,

        /**
         * Mark the object as part of an indirect object list written at the end of the PDF file.
         */
        INDIRECT_FOOT,

        /**
         * Mark the object as part of an indirect object list located in the <b>middle</b> of the
         * PDF file.
         */
        INDIRECT
    }

    private PDFContext context;

    /**
     * Zero until setObjectID is called; direct objects keep 0.
     */
    private int objectID_INT;
    /**
     * Holds the ready-made reference bytes "id 0 R"; null means the object is direct and is
     * written inline.
     */
    private byte[] objectID;

    private Type type;

    /**
     * Constructor.
     *
     * @param context the PDFContext
     * @param type how the object is written
     */
    protected PDFObject(PDFContext context, Type type) {
        this.context = context;
        this.type = type;
        switch (type) {
            case INDIRECT:
                // Registration assigns the object id right away, so subclasses have an id before
                // their own constructor body runs.
                context.getObjectFactory().registerIndirect(this);
                break;
            case INDIRECT_FOOT:
                context.getObjectFactory().registerIndirectFoot(this);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether this object is written as an indirect object. Indirect objects are
     * referenced by their id:
     *
     * <pre>objectID 0 R</pre>
     *
     * @return true if it is a indirect object.
     */
    public boolean isIndirect() {
        return this.type != Type.DIRECT;
    }

    /**
     * Get the PDF context.
     *
     * @return the PDFContext
     */
    public PDFContext getContext() {
        return context;
    }

    /**
     * Writes this object as an indirect object including the object header and footer.
     *
     * @param clickPageStream The MemoryStream to write to.
     * @return the amount of bytes for the indirectly written object.
     */
    public final int writeIndirect(final MemoryStream clickPageStream) {
        // Only objects with an id can be written with an object header.
        if (objectID == null) {
            throw new IllegalStateException("Object of type " + this.getClass().getName() + " cannot be written indirectly because it is a direct object!");
        } else {
            int len = clickPageStream.getLength();

            // id
            clickPageStream.writeIntAsString(objectID_INT);

            // <objectRoot>
            clickPageStream.write(Constants.OBJ_BEG);

            // write
            writeInternal(clickPageStream);

            // </objectRoot>
            clickPageStream.write(Constants.OBJ_END);

            // Byte count of the whole object, used by callers for offset bookkeeping.
            return clickPageStream.getLength() - len;
        }
    }

    /**
     * This method writes the object, or its reference if it is an indirect object.
     *
     * @param clickPageStream The MemoryStream to write to.
     */
    @Override
    public final void writeDirect(final MemoryStream clickPageStream) {
        if (objectID == null) {
            writeInternal(clickPageStream);
        } else {
            // An indirect object is written as its reference, its content is written separately
            // through writeIndirect.
            clickPageStream.write(objectID);
        }
    }

    /**
     * Write an indirect reference.
     *
     * @param clickPageStream the stream to write to
     */
    public void writeReference(final MemoryStream clickPageStream) {
        if (objectID == null) {
            throw new IllegalStateException("Not an indirect object");
        }
        clickPageStream.write(objectID);
    }

    /**
     * This method has to be overwritten by extending classes, to write the object.
     *
     * @param clickPageStream The MemoryStream to write to.
     */
    protected abstract void writeInternal(final MemoryStream clickPageStream);

    /**
     * Gets the object id of an indirect object.
     *
     * @return the object id. Or null if object is direct.
     */
    public final byte[] getObjectID() {
        return objectID;
    }

    /**
     * Gets the interger of the object id of an indirect object.
     *
     * @return the object id integer value. Or 0 if no id was set.
     */
    public final int getObjectIDInt() {
        return objectID_INT;
    }

    /**
     * Sets the object id of the object. Only objects to be written as indirect need an ID.
     *
     * @param objectID_INT the new id
     */
    public void setObjectID(int objectID_INT) {
        this.objectID_INT = objectID_INT;
        MemoryStream m = new MemoryStream(15);
        m.writeIntAsString(objectID_INT);
        m.write(Constants.NULLRS);
        // Caches the reference bytes so every reference reuses them.
        objectID = m.toByteArray();
    }

    /**
     * Adds the indirect objects contained in this object to the given set. Does nothing by default.
     *
     * @param objects the set to add the contained objects to
     */
    public void findContainingObjects(Set<PDFObject> objects) {
    }

    /**
     * Adds the given object to the set if it is indirect and then collects its contained objects.
     * Objects already in the set are skipped.
     *
     * @param objects the set of found indirect objects
     * @param o the object to check, can be null
     */
    public static void findContainingObjects(Set<PDFObject> objects, @Nullable PDFObject o) {
        // The contains check stops cycles between objects from recursing forever; direct objects
        // are walked but not added.
        if (o != null && !objects.contains(o)) {
            if (o.isIndirect()) {
                objects.add(o);
            }
            o.findContainingObjects(objects);
        }
    }

    /**
     * Adds all indirect PDFObjects of the collection to the set and then collects their contained
     * objects. Elements which are no PDFObjects or already in the set are skipped.
     *
     * @param objects the set of found indirect objects
     * @param elements the objects to check, can be null
     */
    public static void findContainingObjects(Set<PDFObject> objects, @Nullable Collection<?> elements) {
        if (elements == null) {
            return;
        }
        for (Object e : elements) {
            // Non-PDFObject elements are ignored silently.
            if (e instanceof PDFObject && !objects.contains(e)) {
                PDFObject eO = (PDFObject)e;
                if (eO.isIndirect()) {
                    objects.add(eO);
                }
                eO.findContainingObjects(objects);
            }
        }
    }

    /**
     * Sets the output offset of data chunks. Does nothing by default.
     *
     * @param previousLength the previous length
     * @param outputOffsetToCheck the current position in the output
     */
    public void setOutputDataChunkOffset(int previousLength, int outputOffsetToCheck) {
        // to be implemented for top level objects only
    }

}
