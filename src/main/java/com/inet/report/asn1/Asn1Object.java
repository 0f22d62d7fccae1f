/*
 * Node of an ASN.1 tree that produces its own DER bytes. Primitive nodes get their tag byte from
 * getEncoded, and DerWriter then appends length and value to the returned stream. Constructed
 * nodes collect children through the parent constructor and encode them all on the first
 * getEncoded call. After that the result is cached and the children are released, so every child
 * must be added before the parent is encoded.
 */
package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.util.Vector;

/**
 * Class representing object (node) in ASN.1 structure
 */
public class Asn1Object {

    static final String[] classNames = { "UNIVERSAL", "APPLICATION", "CONTENT", "PRIVATE" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * Names indexed by universal tag number; slots not listed stay null.
     */
    private static String[] tagNames = new String[100];

    static final int[] tagSizes;
    private int tagClass;
    private boolean constructed;
    private int tagNumber;
    private MemoryStream content;
    private Vector children;
    private boolean encoded;

    static {
        tagNames[1] = "BOOLEAN"; //$NON-NLS-1$
        tagNames[2] = "INTEGER"; //$NON-NLS-1$
        tagNames[3] = "BIT STRING"; //$NON-NLS-1$
        tagNames[4] = "OCTET STRING"; //$NON-NLS-1$
        tagNames[5] = "NULL"; //$NON-NLS-1$
        tagNames[6] = "OBJECT IDENTIFIER"; //$NON-NLS-1$
        tagNames[9] = "REAL"; //$NON-NLS-1$
        tagNames[10] = "ENUMERATED"; //$NON-NLS-1$
        tagNames[12] = "UTF8STRING"; //$NON-NLS-1$
        tagNames[16] = "SEQUENCE"; //$NON-NLS-1$
        tagNames[17] = "SET"; //$NON-NLS-1$
        tagNames[18] = "NUMERICAL STRING"; //$NON-NLS-1$
        tagNames[19] = "PRINTABLE STRING"; //$NON-NLS-1$
        tagNames[22] = "IA5 STRING"; //$NON-NLS-1$
        tagNames[26] = "VISIBLE STRING"; //$NON-NLS-1$
        tagNames[23] = "UTC TIME"; //$NON-NLS-1$

        tagSizes = new int[] { 11, 17, 17, 13, 19, 19 };
    }

    Asn1Object(int tagClass, boolean constructed, int tagNumber) {
        this.tagClass = tagClass;
        this.constructed = constructed;
        this.tagNumber = tagNumber;
    }

    /**
     * Only constructed nodes get a children vector, so a primitive node cannot serve as a parent.
     */
    Asn1Object(int tagClass, boolean constructed, int tagNumber, Asn1Object parent) {
        this(tagClass, constructed, tagNumber);
        content = new MemoryStream();
        if (constructed) {
            children = new Vector();
        }
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Leaves content unset; fromBytes fills it in and marks the node as encoded.
     */
    Asn1Object(Asn1Object parent) {
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Returns encoded object as burrer
     * 
     * @return MemoryStream
     */
    MemoryStream getEncoded() {
        // For a constructed node the first child's stream collects the encodings of all the
        // others, so that child's stream grows.
        if (!encoded) {
            if (constructed) {
                MemoryStream lastBuff = null;
                MemoryStream buff;
                for (int i = 0; i < children.size(); i++) {
                    Asn1Object obj = (Asn1Object)children.elementAt(i);
                    buff = obj.getEncoded();
                    if (i == 0) {
                        lastBuff = buff;
                    } else {
                        buff.writeTo(lastBuff);
                    }
                }
                if (tagClass != 0) {
                    // Folds the class into bits 6 and 7; class 2 with number 0 gives 0x80, written
                    // as 0xA0 with the constructed bit.
                    tagNumber += tagClass << 6;
                }
                content.write(0x20 | tagNumber);
                int len = lastBuff == null ? 0 : lastBuff.size();
                DerWriter.writeLength(len, content);
                if (len != 0) {
                    lastBuff.writeTo(content);
                }
                // Children are released once encoded; later calls return the cached content.
                children = null;
            } else {
                content.write(tagNumber);
            }
            encoded = true;
        }
        return content;
    }

    /**
     * Adds child
     * 
     * @param child
     *        Asn1Object
     */
    private void addChild(Asn1Object child) {
        children.addElement(child);
    }

    /**
     * Create object from already encoded bytes
     * 
     * @param parent
     *        parent object
     * @param data
     *        encoded bytes
     */
    static Asn1Object fromBytes(Asn1Object parent, byte[] data) {
        // data must already be complete DER (tag, length and value), since getEncoded returns it
        // unchanged.
        Asn1Object o = new Asn1Object(parent);
        MemoryStream pData = new MemoryStream(data.length);
        pData.write(data);
        o.content = pData;
        o.encoded = true;
        return o;
    }

}
