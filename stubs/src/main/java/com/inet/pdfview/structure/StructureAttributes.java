/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;

/**
 * Values of one attribute owner (/O) collected from the /A entries of a structure element.
 */
class StructureAttributes {

    private final COSDictionary values = new COSDictionary();

    /**
     * Collect the attributes of the given owner.
     *
     * @param element the structure element dictionary, may be null
     * @param owner the attribute owner, e.g. Layout or Table
     */
    StructureAttributes( COSDictionary element, String owner ) {
        if( element == null ) {
            return;
        }
        COSBase a = element.getDictionaryObject( COSName.A );
        if( a instanceof COSDictionary ) {
            add( (COSDictionary)a, owner );
        } else if( a instanceof COSArray ) {
            for( COSBase entry : (COSArray)a ) {
                if( entry instanceof COSObject ) {
                    entry = ( (COSObject)entry ).getObject();
                }
                if( entry instanceof COSDictionary ) {
                    add( (COSDictionary)entry, owner );
                }
            }
        }
    }

    private void add( COSDictionary attributes, String owner ) {
        if( owner.equals( attributes.getNameAsString( COSName.O ) ) ) {
            values.addAll( attributes );
        }
    }

    COSBase get( String key ) {
        return values.getDictionaryObject( COSName.getPDFName( key ) );
    }

    Double getNumber( String key ) {
        COSBase value = get( key );
        return value instanceof COSNumber ? Double.valueOf( ( (COSNumber)value ).floatValue() ) : null;
    }

    Integer getInteger( String key ) {
        COSBase value = get( key );
        return value instanceof COSNumber ? Integer.valueOf( ( (COSNumber)value ).intValue() ) : null;
    }

    double[] getNumberArray( String key ) {
        COSBase value = get( key );
        if( value instanceof COSNumber ) {
            return new double[] { ( (COSNumber)value ).floatValue() };
        }
        if( !( value instanceof COSArray ) ) {
            return null;
        }
        COSArray array = (COSArray)value;
        double[] result = new double[array.size()];
        for( int i = 0; i < result.length; i++ ) {
            COSBase entry = array.getObject( i );
            result[i] = entry instanceof COSNumber ? ( (COSNumber)entry ).floatValue() : 0;
        }
        return result;
    }

    float[] toColor( COSBase value ) {
        if( !( value instanceof COSArray ) ) {
            return null;
        }
        COSArray array = (COSArray)value;
        float[] result = new float[array.size()];
        for( int i = 0; i < result.length; i++ ) {
            COSBase entry = array.getObject( i );
            if( !( entry instanceof COSNumber ) ) {
                return null;
            }
            result[i] = ( (COSNumber)entry ).floatValue();
        }
        return result;
    }
}
