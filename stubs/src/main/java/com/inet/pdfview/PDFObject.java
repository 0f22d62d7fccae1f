/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * A PDF object: a view on a PDFBox {@link COSBase} that remembers the reference it was reached
 * through.
 */
public class PDFObject {

    /** an indirect reference that could not be resolved */
    public static final int INDIRECT = 0;

    /** a boolean */
    public static final int BOOLEAN = 1;

    /** a number */
    public static final int NUMBER = 2;

    /** a string */
    public static final int STRING = 3;

    /** a name */
    public static final int NAME = 4;

    /** an array */
    public static final int ARRAY = 5;

    /** a dictionary */
    public static final int DICTIONARY = 6;

    /** a stream */
    public static final int STREAM = 7;

    /** the null object */
    public static final int NULL = 8;

    private final COSBase base;

    private final COSObjectKey key;

    private final PDFFile owner;

    /**
     * @param value the object or a reference to it
     * @param owner the file the object belongs to, may be null
     */
    public PDFObject( COSBase value, PDFFile owner ) {
        COSObjectKey k = null;
        COSBase v = value;
        if( v instanceof COSObject ) {
            k = ( (COSObject)v ).getKey();
            v = ( (COSObject)v ).getObject();
        }
        if( k == null && v != null ) {
            k = v.getKey();
        }
        this.base = v == null ? COSNull.NULL : v;
        this.key = k;
        this.owner = owner;
    }

    /**
     * @return the PDFBox object
     */
    public COSBase getCOSObject() {
        return base;
    }

    /**
     * @return the file this object belongs to
     */
    public PDFFile getOwner() {
        return owner;
    }

    /**
     * @return the object type, one of the constants of this class
     */
    public int getType() {
        if( base instanceof COSBoolean ) {
            return BOOLEAN;
        }
        if( base instanceof COSNumber ) {
            return NUMBER;
        }
        if( base instanceof COSString ) {
            return STRING;
        }
        if( base instanceof COSName ) {
            return NAME;
        }
        if( base instanceof COSArray ) {
            return ARRAY;
        }
        if( base instanceof COSStream ) {
            return STREAM;
        }
        if( base instanceof COSDictionary ) {
            return DICTIONARY;
        }
        return NULL;
    }

    /**
     * @return the reference this object was reached through, null for a direct object
     */
    public PDFXref getRefValue() {
        return key == null ? null : new PDFXref( (int)key.getNumber(), key.getGeneration() );
    }

    /**
     * @return the document catalog of the owner, or null
     */
    public PDFObject getRoot() {
        return owner == null ? null : owner.getRoot();
    }

    /**
     * Look up a dictionary entry.
     *
     * @param name the key
     * @return the value or null if this is no dictionary or the key is missing
     * @throws PDFParseException never from PDFBox data, declared for the callers
     */
    public PDFObject getDictRef( String name ) throws PDFParseException {
        if( !( base instanceof COSDictionary ) ) {
            return null;
        }
        COSBase value = ( (COSDictionary)base ).getItem( COSName.getPDFName( name ) );
        if( value == null || value instanceof COSNull || ( value instanceof COSObject && ( (COSObject)value ).getObject() == null ) ) {
            return null;
        }
        return new PDFObject( value, owner );
    }

    /**
     * @return all entries of a dictionary, null for other types
     * @throws PDFParseException declared for the callers
     */
    public Map<String, PDFObject> getDictionary() throws PDFParseException {
        if( !( base instanceof COSDictionary ) ) {
            return null;
        }
        Map<String, PDFObject> result = new LinkedHashMap<>();
        for( Map.Entry<COSName, COSBase> entry : ( (COSDictionary)base ).entrySet() ) {
            result.put( entry.getKey().getName(), new PDFObject( entry.getValue(), owner ) );
        }
        return result;
    }

    /**
     * @return the entries of an array; a single object gives itself as a one element array
     * @throws PDFParseException declared for the callers
     */
    public PDFObject[] getArray() throws PDFParseException {
        if( base instanceof COSArray ) {
            COSArray array = (COSArray)base;
            PDFObject[] result = new PDFObject[array.size()];
            for( int i = 0; i < result.length; i++ ) {
                result[i] = new PDFObject( array.get( i ), owner );
            }
            return result;
        }
        return new PDFObject[] { this };
    }

    /**
     * @param index the array index
     * @return the array entry
     * @throws PDFParseException if this is no array or the index is out of range
     */
    public PDFObject getAt( int index ) throws PDFParseException {
        if( !( base instanceof COSArray ) || index < 0 || index >= ( (COSArray)base ).size() ) {
            throw new PDFParseException( "No array entry " + index + " in " + base );
        }
        return new PDFObject( ( (COSArray)base ).get( index ), owner );
    }

    /**
     * @return the text of a string or name, null for other types
     * @throws PDFParseException declared for the callers
     */
    public String getStringValue() throws PDFParseException {
        if( base instanceof COSString ) {
            return ( (COSString)base ).getString();
        }
        if( base instanceof COSName ) {
            return ( (COSName)base ).getName();
        }
        return null;
    }

    /**
     * @return the value of a number, 0 for other types
     * @throws PDFParseException declared for the callers
     */
    public float getFloatValue() throws PDFParseException {
        return base instanceof COSNumber ? ( (COSNumber)base ).floatValue() : 0f;
    }

    /**
     * @return the value of a number, 0 for other types
     * @throws PDFParseException declared for the callers
     */
    public double getDoubleValue() throws PDFParseException {
        return getFloatValue();
    }

    /**
     * @return the value of a number, 0 for other types
     * @throws PDFParseException declared for the callers
     */
    public int getIntValue() throws PDFParseException {
        return base instanceof COSNumber ? ( (COSNumber)base ).intValue() : 0;
    }

    /**
     * @return the value of a boolean, false for other types
     */
    public boolean getBooleanValue() {
        return base instanceof COSBoolean && ( (COSBoolean)base ).getValue();
    }

    /**
     * Get the decoded data of a stream. PDFBox decrypts on loading, so the reference and the
     * decrypter are not needed.
     *
     * @param ref the reference used for decryption
     * @param decrypter the decrypter
     * @param decode true to apply the stream filters
     * @return the data, or null if this is no stream
     * @throws PDFParseException if the stream cannot be read
     */
    public byte[] getStream( PDFXref ref, PDFDecrypter decrypter, boolean decode ) throws PDFParseException {
        if( !( base instanceof COSStream ) ) {
            return null;
        }
        COSStream stream = (COSStream)base;
        try( InputStream in = decode ? stream.createInputStream() : stream.createRawInputStream() ) {
            return in.readAllBytes();
        } catch( IOException e ) {
            throw new PDFParseException( "Cannot read stream: " + e.getMessage(), e );
        }
    }

    @Override
    public String toString() {
        return String.valueOf( base );
    }
}
