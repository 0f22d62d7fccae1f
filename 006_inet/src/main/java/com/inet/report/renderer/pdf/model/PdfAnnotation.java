package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.AppearanceDictionary;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An annotation associates an object such as a note, sound, or movie with a location on a page of a PDF document, or provides
 * a way to interact with the user by means of the mouse and keyboard.
 */
public abstract class PdfAnnotation extends PdfContentObject implements FormulaFeatures
{
    private double left;

    private double bottom;

    private double right;

    private double top;

    private List<AppearanceDictionary> appearances;

    /**
     * Written as /AS only while every appearance has a field name.
     */
    private String appearanceState = "Off";

    // print flag
    private int flags = 4;

    private Rectangle2D bounds;

    /**
     * @param document not null
     * @param objectType  {@link ObjectType} indirect or direct
     * @param left of the annotation area
     * @param bottom of the annotation area
     * @param right of the annotation area
     * @param top of the annotation area
     */
    protected PdfAnnotation( PdfDocument document, ObjectType objectType, double left, double bottom, double right, double top )
    {
        super( document, objectType );
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        // /Rect is written in left, bottom, right, top order, with three decimals each.
        sb.writeASCII( "/Type/Annot/Rect[" );
        sb.writeDoubleAsString( left, 3, true );
        sb.write( ' ' );
        sb.writeDoubleAsString( bottom, 3, true );
        sb.write( ' ' );
        sb.writeDoubleAsString( right, 3, true );
        sb.write( ' ' );
        sb.writeDoubleAsString( top, 3, true );
        sb.writeASCII( "]\n" );

        if( appearances != null && appearances.size() != 0 )
        {
            sb.writeASCII( "/AP<<" );
            for( AppearanceDictionary d : appearances )
            {
                d.writeTo( sb );
                // An appearance without a field name clears appearanceState for good. /AS is then
                // dropped on this write and on every later write of this object.
                if( d.getFieldName() == null && appearanceState != null )
                {
                    appearanceState = null;
                }
            }
            sb.write( '\n' );
            sb.writeASCII( ">>" );

            if( appearanceState != null )
            {
                sb.writeASCII( "/AS/" + appearanceState );
            }
        }

        // The default of 4 is the PDF Print bit. Passing 0 to setFlags omits /F entirely.
        if( flags != 0 )
        {
            sb.writeASCII( "/F " );
            sb.writeIntAsString( flags );
        }
    }

    /**
     * @return the first appearance or null if there is none
     */
    public AppearanceDictionary getAppearance()
    {
        return appearances != null && appearances.size() != 0 ? appearances.get( 0 ) : null;
    }

    /**
     * Add an appearance to this annotation.
     * @param d the appearance
     */
    public void addAppearance( AppearanceDictionary d )
    {
        if( appearances == null )
        {
            appearances = new ArrayList<>();
        }
        appearances.add( d );
    }

    /**
     * Inline writing pdf entries between << and >> to byte array.
     * @param out not null
     */
    public void writeInline( MemoryStream out )
    {
        // Writes only the entries. The caller supplies the surrounding << and >>.
        writeEntries( out );
    }

    /**
     * A necessary information for forms fields at least no children forms fields - to get a points rectangle information.
     * @return the bounds
     */
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    /**
     * Set bounds Necessary for forms fields at least no children forms fields.
     * @param bounds the bounds
     */
    public void setBounds( Rectangle2D bounds )
    {
        this.bounds = bounds;
    }

    public void setFlags( int flags )
    {
        this.flags = flags;
    }

}
