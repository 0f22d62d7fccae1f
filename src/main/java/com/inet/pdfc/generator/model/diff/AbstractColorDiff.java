/*
 * Records a color difference between an expected and an actual java.awt.Paint for the font and
 * line color subclasses. For each paint, the constructor either keeps it as a Serializable or
 * stores a text description from ShapeDiffComparator.describePaint. getMessage then builds the
 * localized message from that text, from the live paint, or from the descriptor strings kept by
 * the base class.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.postcompare.ShapeDiffComparator;
import com.inet.pdfc.i18n.Msg;

import java.awt.Paint;
import java.io.Serializable;

/**
 * Diff between 2 colors
 */
@JsonData
public abstract class AbstractColorDiff extends AttributeDifference<Paint>
{
    /**
     * All six fields are transient, so they are empty after Java deserialization; only the
     * descriptors held by AttributeDifference survive.
     */
    private transient Paint old;

    private transient Paint new_;

    private transient String oldStr;

    private transient String newStr;

    private transient Serializable oldSer;

    private transient Serializable newSer;

    /**
     * A new AbstractColorDiff
     *
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public AbstractColorDiff( AttributeDifference.TYPE instanceType, Paint oldDesc, Paint newDesc, String messageKey )
    {
        super( instanceType, oldDesc, newDesc, messageKey );
        old = oldDesc;
        new_ = newDesc;

        // Exactly one of oldSer and oldStr is set; a null paint fails the instanceof test and goes
        // to describePaint.
        if( old instanceof Serializable )
        {
            oldSer = (Serializable)oldDesc;
        }
        else
        {
            oldStr = ShapeDiffComparator.describePaint( oldDesc );
        }

        if( new_ instanceof Serializable )
        {
            newSer = (Serializable)newDesc;
        }
        else
        {
            newStr = ShapeDiffComparator.describePaint( newDesc );
        }
    }

    /**
     * The base constructor calls this to fill the descriptors, so it relies only on the static
     * describePaint and not on this class's fields, which are not yet assigned at that point.
     */
    @Override
    protected String formatValue( Paint value )
    {
        return ShapeDiffComparator.describePaint( value );
    }

    @Override
    public Paint getNewValue()
    {
        return new_;
    }

    @Override
    public Paint getOldValue()
    {
        return old;
    }

    @Override
    public String getMessage()
    {
        String oldMsg = oldStr;
        if( oldMsg == null )
        {
            // After deserialization the transient fields are empty, so the message falls back to
            // the stored descriptor.
            oldMsg = old != null ? ShapeDiffComparator.describePaint( old ) : getOldValueDescriptor();
        }

        String newMsg = newStr;
        if( newMsg == null )
        {
            newMsg = new_ != null ? ShapeDiffComparator.describePaint( new_ ) : getNewValueDescriptor();
        }
        return Msg.getMsg( getMessageKey(), oldMsg, newMsg );
    }
}
