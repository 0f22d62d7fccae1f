package com.inet.report.renderer.doc.controller;

/**
 * A operation without any content.
 */
public class MarkerOp implements DocumentKindProvider
{

    private final int id;

    /**
     * The marker with the given ID
     *
     * @param id the id
     */
    public MarkerOp( int id )
    {
        this.id = id;
    }

    @Override
    public WriterKind getKind()
    {
        return WriterKind.Marker;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Equal only for the exact same class and id, so list lookups such as lastIndexOf find a
        // marker by its id.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        MarkerOp other = (MarkerOp)obj;
        return id == other.id;
    }

    @Override
    public int hashCode()
    {
        // The id itself, consistent with equals.
        return id;
    }

}
