/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * The layout attributes (owner /Layout) of a structure element.
 */
public class StructureLayoutAttributes {

    private final StructureAttributes attributes;

    /**
     * @param element the structure element dictionary, may be null
     */
    public StructureLayoutAttributes( COSDictionary element ) {
        attributes = new StructureAttributes( element, "Layout" );
    }

    /**
     * @param attribute the attribute
     * @return the four numbers of a rectangle or null
     */
    public double[] getRectangle( StructureLayoutAttribute attribute ) {
        double[] value = attributes.getNumberArray( attribute.getKey() );
        return value != null && value.length == 4 ? value : null;
    }

    /**
     * @param attribute the attribute
     * @return the number or null
     */
    public Double getNumber( StructureLayoutAttribute attribute ) {
        return attributes.getNumber( attribute.getKey() );
    }

    /**
     * @param attribute the attribute
     * @return the integer or null
     */
    public Integer getInteger( StructureLayoutAttribute attribute ) {
        return attributes.getInteger( attribute.getKey() );
    }

    /**
     * @param attribute the attribute
     * @return the numbers (a single number gives one entry) or null
     */
    public double[] getNumberArray( StructureLayoutAttribute attribute ) {
        return attributes.getNumberArray( attribute.getKey() );
    }

    /**
     * @param attribute the attribute
     * @return the RGB components or null
     */
    public float[] getColor( StructureLayoutAttribute attribute ) {
        return attributes.toColor( attributes.get( attribute.getKey() ) );
    }

    /**
     * @param attribute the attribute
     * @return per side the RGB components (one color gives four equal sides) or null
     */
    public float[][] getColorArray( StructureLayoutAttribute attribute ) {
        COSBase value = attributes.get( attribute.getKey() );
        float[] single = attributes.toColor( value );
        if( single != null ) {
            return new float[][] { single, single, single, single };
        }
        if( !( value instanceof COSArray ) ) {
            return null;
        }
        COSArray array = (COSArray)value;
        float[][] result = new float[array.size()][];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = attributes.toColor( array.getObject( i ) );
        }
        return result;
    }

    /**
     * @param attribute the attribute
     * @return the names (one name gives four equal sides) or null
     */
    public String[] getNameArray( StructureLayoutAttribute attribute ) {
        COSBase value = attributes.get( attribute.getKey() );
        if( value instanceof COSName ) {
            String name = ( (COSName)value ).getName();
            return new String[] { name, name, name, name };
        }
        if( !( value instanceof COSArray ) ) {
            return null;
        }
        COSArray array = (COSArray)value;
        String[] result = new String[array.size()];
        for( int i = 0; i < result.length; i++ ) {
            COSBase entry = array.getObject( i );
            result[i] = entry instanceof COSName ? ( (COSName)entry ).getName() : null;
        }
        return result;
    }
}
