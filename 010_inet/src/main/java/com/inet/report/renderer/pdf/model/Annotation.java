/*
 * Builds the dictionary entries shared by every PDF annotation: the /Rect rectangle, an optional
 * /AP block made of the registered appearance dictionaries with an /AS state, and the /F flags
 * value. Subclasses pass the object kind and corner coordinates to the constructor. Appearances
 * must be added through addAppearance before writeContent runs, because writing reads that list
 * and can permanently clear the appearance state.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.AnnotationDict;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of all annotations
 */
public abstract class Annotation extends DictionaryObject implements Writable2 {

    private double rectX;

    private double rectY;

    private double rectX2;

    private double rectY2;

    private List<AnnotationDict> appearances;

    /**
     * Written as /AS only when appearances exist; writeContent sets it to null for good once any
     * appearance has no on-state name.
     */
    private String appearanceState = "Off";//AS

    /**
     * The default 4 is written as /F 4, and a value of 0 leaves out the /F entry entirely.
     */
    private int flags = 4;

    private Rectangle2D bounds;

    protected Annotation( PdfDocument document2, ObjectKind kind, double x1, double y1, double x2, double y2 ) {
        super( document2, kind );
        this.rectX = x1;
        this.rectY = y1;
        this.rectX2 = x2;
        this.rectY2 = y2;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        //required content
        ms.writeASCII( "/Type/Annot/Rect[" );
        ms.writeDoubleAsString( rectX, 3, true );
        // Byte 32 is an ASCII space that separates the four coordinates inside the array.
        ms.write( 32 );
        ms.writeDoubleAsString( rectY, 3, true );
        ms.write( 32 );
        ms.writeDoubleAsString( rectX2, 3, true );
        ms.write( 32 );
        ms.writeDoubleAsString( rectY2, 3, true );
        ms.writeASCII( "]\n" );

        // Without at least one appearance, neither /AP nor /AS is written.
        if( appearances != null && appearances.size() != 0 ) {
            ms.writeASCII( "/AP<<" );
            for( AnnotationDict appearance : appearances ) {
                appearance.writeTo( ms );
                // One appearance without an on-state name is enough to drop /AS; because the field
                // itself is nulled, later writes of this annotation also leave out /AS.
                if( appearance.getOnStateName() == null && appearanceState != null ) {
                    appearanceState = null; //kann sein, muss aber nicht
                }
            }
            ms.write( '\n' );
            ms.writeASCII( ">>" );
            if( appearanceState != null ) {
                ms.writeASCII( "/AS/" + appearanceState );
            }
        }

        if( flags != 0 ) {
            ms.writeASCII( "/F " );
            ms.writeIntAsString( flags );
        }
    }

    /**
     * @return the first registered appearance
     */
    public AnnotationDict getAppearance() {
        // Returns null when nothing was added, so callers must check the result.
        return appearances != null && appearances.size() != 0 ? appearances.get( 0 ) : null;
    }

    /**
     * @param annotationDict add another appearance
     */
    public void addAppearance( AnnotationDict annotationDict ) {
        if( appearances == null ) {
            appearances = new ArrayList<>();
        }
        appearances.add( annotationDict );
    }

    /**
     * Exposes the protected writeContent so that writing through Writable2 produces the same
     * entries.
     */
    public void writeTo2( MemoryStream ms ) {
        writeContent( ms );
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    /**
     * Stored only; writeContent uses the rect coordinates from the constructor, not these bounds.
     */
    public void setBounds( Rectangle2D bounds ) {
        this.bounds = bounds;
    }

    /**
     * setting the appearance flag
     * @param flags appearance flag
     */
    public void setFlags( int flags ) {
        this.flags = flags;
    }

}
